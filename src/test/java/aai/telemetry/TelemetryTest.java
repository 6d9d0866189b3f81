/*
 * Tests the analytics tracker end to end against the shared stub server. Each test starts a
 * session, records events that are stored as files under the MIXED_EVENT type, and waits until
 * uploads remove those files and the decoded request bodies show the expected records. Other tests
 * cover uploads that fail and are retried, crash reporting through the default uncaught handler,
 * and loading an emoji font from a content provider through TrackingTask. The tracker singleton
 * and the server are shared, so helpers find a test's upload by its content instead of by
 * position.
 */
package aai.telemetry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.advance.sdk.SdkBase;
import app.liveness.AnalyticsManager;
import callback.ErrorCallback;
import constants.EventType;
import core.LivenessUtils;
import storage.FileStore;
import stubserver.StubServer;
import stubserver.TelemetryRoutes;
import support.DeviceInfo;
import support.Util;
import track.Session;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private StubServer server;
    private AnalyticsManager tracker;

    @Before
    public void setUp() throws Exception {
        server = StubServer.shared();
        // Each test starts from the base URL, because
        // failedUploadKeepsFilesAndSessionFinishSendsThem points it at a failing path.
        LivenessUtils.setServerUrl(server.url());
        SdkBase.initGuardianSDK(RuntimeEnvironment.getApplication());
        tracker = AnalyticsManager.getInstance();
        // Deleting leftover event files makes the counts from left() start at zero for this test.
        for (File file : files()) file.delete();
    }

    @Test
    public void sessionAndBatchedUpload() throws Exception {
        SessionInfo missing = info("s1");
        missing.customerId = null;
        // A session without a customer id is refused with null, so only the second call actually
        // starts s1.
        assertNull(tracker.sessionStart(missing));
        Session session = tracker.sessionStart(info("s1"));
        assertEquals("s1", session.sessionId);

        List<String> names = trackFifteen("a");
        // The first-time timestamp is available straight after tracking, before any upload.
        assertNotNull(tracker.getFirstTimeEventTimestamp("a_first"));
        // Stored files are deleted only after a successful upload, so both conditions are needed:
        // no a_ files left, and one request carrying all three names. That single request shows
        // all the events went up in one batch.
        waitFor(() -> left("a_") == 0 && upload("/telemetry/events", names) != null);
        List<String> records = upload("/telemetry/events", names);
        String withParams = find(records, "\"a_params\"");
        // The upload merges session fields into each record: the session id from sessionStart,
        // plus deviceId and customerId from SessionInfo.
        assertTrue(withParams.contains("\"k\":\"v\"") && withParams.contains("\"session_id\":\"s1\""));
        assertTrue(withParams.contains("\"deviceId\":\"dev-42\"") && withParams.contains("\"customerId\":\"cust-7\""));
        assertTrue(find(records, "exception_handled").contains("boom"));
        // trackFirstTimeShown was called twice but leaves one record, while all 12 plain track
        // calls are kept.
        assertEquals(1, records.stream().filter(r -> r.contains("\"a_first\"")).count());
        assertEquals(12, records.stream().filter(r -> r.contains("\"a_same\"")).count());
    }

    @Test
    public void failedUploadKeepsFilesAndSessionFinishSendsThem() throws Exception {
        // Uploads now go to a path the stub server answers with failure, yet the request is still
        // recorded under /down.
        LivenessUtils.setServerUrl(server.url() + "/down");
        tracker.sessionStart(info("s2"));
        List<String> names = trackFifteen("b");
        // After the failed attempt, 14 b_ files remain: the 12 b_same, one b_params and the single
        // b_first.
        waitFor(() -> !server.received("/down/telemetry/events").isEmpty() && left("b_") == 14);
        assertEquals(14, left("b_"));

        LivenessUtils.setServerUrl(server.url());
        // sessionFinish sends the remaining files once the URL is restored, and waitFor sees them
        // deleted and received.
        tracker.sessionFinish();
        waitFor(() -> left("b_") == 0 && upload("/telemetry/events", names) != null);
    }

    @Test
    public void crashIsUploadedAndPreviousHandlerCalled() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = (t, e) -> seen.add(e);
        // The previous handler is installed before sessionStart so the tracker finds it as the
        // handler to chain to and later restore.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            tracker.sessionStart(info("s3"));
            // Starting the same session twice must not chain the handler twice. The single entry
            // in seen and the single crash upload both depend on this.
            tracker.sessionStart(info("s3"));
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("crash-marker");
            });
            thread.start();
            // Java runs the uncaught handler on the dying thread before it terminates, so once
            // join returns the crash has already been handled and uploaded.
            thread.join();
            assertEquals(1, seen.size());
            assertEquals("crash-marker", seen.get(0).getMessage());
            String crash = find(upload("/telemetry/events", List.of("sdk_crashed", "s3")), "sdk_crashed");
            assertTrue(crash.contains("crash-marker") && crash.contains("\"deviceId\":\"dev-42\""));
            // Exactly one upload contains the marker, so the crash was not sent a second time.
            assertEquals(1, server.received("/telemetry/events").stream()
                    .filter(r -> String.valueOf(TelemetryRoutes.decode(r.body)).contains("crash-marker")).count());

            tracker.restoreUncaughtHandler();
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            // Restoring the original handler keeps this test's handler from catching crashes in
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void fontProviderLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no provider registered, TrackingTask reports a RuntimeException and still shuts its
        // executor down.
        Result without = load(context);
        assertTrue(without.error instanceof RuntimeException && without.executor.isShutdown());

        ProviderInfo provider = new ProviderInfo();
        provider.authority = "test.emoji.font";
        provider.packageName = context.getPackageName();
        provider.name = FontProvider.class.getName();
        // Robolectric creates and registers the provider under its authority so the
        // ContentResolver can reach it.
        Robolectric.buildContentProvider(FontProvider.class).create(provider);
        ResolveInfo resolve = new ResolveInfo();
        resolve.providerInfo = provider;
        // Registering the resolve info makes queryIntentContentProviders return this provider, so
        // Util.loadProvider finds its authority.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Util.LOAD_EMOJI_FONT), resolve);
        Result with = load(context);
        // The bytes are exactly what FontProvider.openFile wrote for this authority, so they came
        // through the provider.
        assertEquals("font of test.emoji.font", new String(with.font));
        assertNull(with.error);
        assertTrue(with.executor.isShutdown());
    }

    private static Result load(Context context) throws InterruptedException {
        Result result = new Result();
        // With zero core threads and a one-second keep-alive, the executor runs its work on a
        // temporary thread.
        result.executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        new TrackingTask(new DeviceInfo(context, false), result, result.executor, 2).run();
        // The returned Result is read after at most five seconds; the callers check isShutdown,
        // not whether the wait timed out.
        result.executor.awaitTermination(5, TimeUnit.SECONDS);
        return result;
    }

    /**
     * Receives the load outcome from the executor thread; the fields are volatile so the test
     * thread sees those writes.
     */
    static class Result implements ErrorCallback {
        ThreadPoolExecutor executor;
        volatile byte[] font;
        volatile Throwable error;

        public void onLoaded(byte[] font) { this.font = font; }

        public void onFailed(Throwable error) { this.error = error; }
    }

    public static class FontProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open rewrites a cache file with text that names the requested authority, so
                // the reader can tell which provider answered.
                File file = new File(getContext().getCacheDir(), "font");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(("font of " + uri.getAuthority()).getBytes());
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // openFile cannot throw checked exceptions, so I/O failures are wrapped.
                throw new IllegalStateException(e);
            }
        }

        /**
         * The remaining abstract ContentProvider methods are given minimal bodies; only openFile
         * is exercised.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private static SessionInfo info(String sessionId) {
        SessionInfo info = new SessionInfo();
        // deviceId and customerId are the values the upload assertions later look for in each
        // record.
        info.deviceId = "dev-42";
        info.customerId = "cust-7";
        info.sdkChannel = "android";
        info.buildVersion = "2.0";
        info.sessionId = sessionId;
        return info;
    }

    /** 12 same-named track(name), track(name, params), trackFirstTimeShown twice and warning: 15 events. */
    private List<String> trackFifteen(String prefix) {
        List<String> names = new ArrayList<>();
        names.add(prefix + "_same");
        // Twelve identical calls show that same-named events are all kept, not merged.
        for (int i = 0; i < 12; i++) tracker.track(prefix + "_same");
        tracker.track(prefix + "_params", Collections.singletonMap("k", "v"));
        tracker.trackFirstTimeShown(prefix + "_first");
        tracker.trackFirstTimeShown(prefix + "_first");
        // The warning's record is named exception_handled and carries the exception message, not
        // the prefix. That is why names lists only the three prefixed names.
        tracker.warning(new IllegalArgumentException("boom"));
        names.add(prefix + "_params");
        names.add(prefix + "_first");
        return names;
    }

    private List<File> files() {
        File[] files = FileStore.listFiles(EventType.MIXED_EVENT, tracker.getApplicationContext());
        // listFiles may return null when there is nothing stored, which is treated as no files.
        return files == null ? Collections.emptyList() : List.of(files);
    }

    /** Stored event files whose name starts with prefix. */
    private long left(String prefix) {
        // Counts by file-name prefix, so events from other prefixes or tests are not counted.
        return files().stream().filter(f -> f.getName().startsWith(prefix)).count();
    }

    /** The records of the one upload on this path holding every given quoted text, or null. */
    private List<String> upload(String path, List<String> texts) {
        for (StubServer.Request request : server.received(path)) {
            // decode can return null for a body it cannot read; such requests are skipped.
            List<String> records = TelemetryRoutes.decode(request.body);
            // Quoting each text keeps a name from matching inside a longer one; for example
            // a_first would not match a_first_extra.
            if (records != null && texts.stream().allMatch(t -> find(records, "\"" + t + "\"") != null)) {
                return records;
            }
        }
        return null;
    }

    private static String find(List<String> records, String text) {
        // Returns the first record containing the text, or null when none does.
        return records.stream().filter(r -> r.contains(text)).findFirst().orElse(null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more so a timeout
        // fails the test instead of passing quietly.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
