/*
 * Tests that FrameHashStats saves per-hour frame-hash counts as JSON in the app's files directory,
 * and that on load it keeps only buckets inside its hour limit. A first instance saves an empty
 * history. The test then injects a 25-hour-old bucket and a 1-hour-old bucket into that file. A
 * second instance loads the file, reports counts from the recent bucket only, and saves it back
 * without the old one. Saving and loading finish in the background, so every check polls through
 * waitFor.
 */
package app.liveness;

import static org.junit.Assert.*;

import android.app.Application;
import android.util.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.advance.sdk.SdkBase;

@RunWith(RobolectricTestRunner.class)
public class FrameHashStatsTest {

    @Test
    public void historySavedAndLoadedWithinTheHourLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkBase.initGuardianSDK(app);
        FrameHashStats off = new FrameHashStats();
        // A limit of 0 gives an all-zero summary.
        off.setLimit(0);
        assertEquals(Pair.create(0, 0), off.getCountSummary());

        FrameHashStats first = new FrameHashStats();
        first.setLimit(24);
        // The digest name is hidden, so recordFrame stops before counting the frame.
        first.recordFrame(new FrameRecord(new byte[]{1, 2, 3}, 0));
        assertEquals(Pair.create(0, 0), first.getTotalCounts());
        assertEquals(0, first.getAllHitLists().length());
        // The save happens asynchronously, so the file is polled until it exists and parses as
        // JSON.
        first.scheduleSave();
        waitFor(() -> cacheFile(app) != null && read(cacheFile(app)) != null);
        File cache = cacheFile(app);

        long now = System.currentTimeMillis();
        JSONObject history = read(cache);
        // Bucket keys are epoch-millisecond strings. 25 hours ago falls outside the 24-hour limit,
        // and 1 hour ago falls inside it.
        String old = String.valueOf(now - 25 * 3600000L);
        String recent = String.valueOf(now - 3600000L);
        history.put(old, new JSONObject().put("a", 3));
        // Each bucket maps a hash to the number of times it was seen.
        history.put(recent, new JSONObject().put("b", 2).put("c", 1));
        Files.write(cache.toPath(), history.toString().getBytes());

        FrameHashStats second = new FrameHashStats();
        second.setLimit(24);
        // The old bucket is dropped: 2 + 1 frames, 2 of them repeated.
        waitFor(() -> second.getCountSummary().equals(Pair.create(3, 2)));
        JSONObject json = second.toJson();
        assertTrue(json.toString().contains(":3,") && json.toString().contains(":2,"));

        second.scheduleSave();
        // After the second save, the file must have lost the old key and kept the recent bucket
        // with its counts unchanged.
        waitFor(() -> read(cache) != null && !read(cache).has(old) && read(cache).has(recent));
        assertEquals(2, read(cache).getJSONObject(recent).getInt("b"));
    }

    /**
     * Takes the first listed file, assuming the files directory holds only the cache, and returns
     * null while nothing has been written.
     */
    private static File cacheFile(Application app) {
        File[] files = app.getFilesDir().listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * Returns null for a missing or half-written file, so waitFor keeps polling instead of failing
     * on a parse error.
     */
    private static JSONObject read(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath())));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, then asserts once more so that a timeout
     * fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
