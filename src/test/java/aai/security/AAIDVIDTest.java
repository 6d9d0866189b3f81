/*
 * Tests AAIDVID against Robolectric and the shared stub server. One test compares the JSON device
 * info with values read straight from the platform. One drives getDVToken through its listener for
 * good, failing and cancelled requests. One checks that getAliFGToken either reports a failure or
 * sets the FaceSecDevice app key.
 */
package aai.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import callback.FaceSecInitCallback;

import com.selnera.DeviceTokenTest;
import com.selnera.ExecutorHolder;

import face.security.device.api.FaceSecDevice;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.RootRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AAIDVIDTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void deviceInfoComesFromTheDevice() throws Exception {
        // buildDeviceInfo returns a JSON string; parsing it lets each key be checked against the
        // value the platform itself reports.
        JSONObject info = new JSONObject(AAIDVID.buildDeviceInfo(ctx, "dvid-1"));
        Pair size = AAIDVID.getScreenSize(ctx);
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(size.first, info.getInt("screenWidth"));
        assertEquals(size.second, info.getInt("screenHeight"));
        // A zero or missing width would also match a broken getScreenSize, so this requires a real
        // positive size.
        assertTrue((Integer) size.first > 0);
        assertEquals("dvid-1", info.getString("localDeviceId"));
        assertEquals(ctx.getPackageName(), info.getString("tenantId"));
        // optString with a null fallback lets the test pass whether or not the emulated device has
        // an Android id, as long as both sides agree.
        assertEquals(Settings.Secure.getString(ctx.getContentResolver(), "android_id"), info.optString("androidId", null));
        assertEquals("02:00:00:00:00:00", info.getString("wifiMac"));
        assertEquals("Hi", AAIDVID.decodeCharCodes("72 105"));
        // Pins the result for a code above the 16-bit char range. The double space in the next
        // line must raise NumberFormatException rather than be skipped.
        assertEquals("A", AAIDVID.decodeCharCodes("65601"));
        assertThrows(NumberFormatException.class, () -> AAIDVID.decodeCharCodes("72  105"));
    }

    @Test
    public void dvTokenReachesTheListener() throws Exception {
        DeviceTokenTest.reset();
        StubServer server = StubServer.shared();
        // The stub server is shared across tests, so its recorded requests are cleared first; that
        // keeps server.received("/upload").get(0) pointing at this test's upload.
        server.clear();
        RootRoutes.put("main", "{\"enabled\":true}");
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        DVTokenListener listener = new DVTokenListener() {
            public void onInitClientFailed(String reason, int costTime) { events.add(new Object[]{"failed", reason}); }
            public void onInitClientSucceed(int costTime) { events.add(new Object[]{"started"}); }
            public void onTokenResult(String token, int status, int costTime) { events.add(new Object[]{"token", status}); }
        };
        AAIDVID aaidvid = new AAIDVID();
        String url = server.url();

        // The "d" field carries the stub server URL. This request has no "b" or "c", and the
        // listener first hears that the client started, then gets a token status of 8.
        aaidvid.getDVToken("{\"a\":true,\"d\":\"" + url + "\"}", ctx, listener);
        assertEquals("started", events.poll(60, TimeUnit.SECONDS)[0]);
        assertEquals(8, events.poll(60, TimeUnit.SECONDS)[1]);

        // With "b" and "c" set, the request reaches the upload step; the test expects status 3 and
        // checks that those two values are sent as u1 and u2.
        aaidvid.getDVToken("{\"a\":true,\"b\":\"app-9\",\"c\":\"user-9\",\"d\":\"" + url + "\"}", ctx, listener);
        assertEquals("started", events.poll(60, TimeUnit.SECONDS)[0]);
        // the server's answer can't be read as a config while its names are hidden
        assertEquals(3, events.poll(60, TimeUnit.SECONDS)[1]);
        JSONObject upload = new JSONObject(server.received("/upload").get(0).text());
        assertEquals("app-9", upload.getString("u1"));
        assertEquals("user-9", upload.getString("u2"));

        // poll without a timeout is used here because both failures are expected on the calling
        // thread before getDVToken returns.
        aaidvid.getDVToken("{\"a\":false}", ctx, listener);
        assertEquals("not_open", events.poll()[1]);
        aaidvid.getDVToken("", ctx, listener);
        assertEquals("dfp_info_empty", events.poll()[1]);

        // A task blocks the single token executor on the latch, so the next request's token job
        // stays queued until after the listener is removed.
        CountDownLatch hold = new CountDownLatch(1);
        ExecutorHolder.getInstance().tokenExecutor.execute(() -> {
            try { hold.await(); } catch (InterruptedException ignored) { }
        });
        aaidvid.getDVToken("{\"a\":true,\"b\":\"app-9\",\"c\":\"user-9\",\"d\":\"" + url + "\"}", ctx, listener);
        aaidvid.removeDVTokenListener();
        hold.countDown();
        DeviceTokenTest.reset();
        // The start event is still delivered synchronously, but no token event arrives within a
        // second. Removing the listener before the queued job runs means the result is not
        // reported.
        assertEquals("started", events.poll()[0]);
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void aliFGClientFollowsTheRequest() {
        List<String> failures = new ArrayList<>();
        AliFGTokenListener listener = (reason, costTime) -> failures.add(reason);
        AAIDVID aaidvid = new AAIDVID();
        // A disabled request fails at once with a reason string and touches nothing else.
        aaidvid.getAliFGToken("{\"a\":false}", ctx, listener);
        assertEquals("ali_fg_not_open", failures.get(0));

        aaidvid.getAliFGToken("{\"a\":true,\"k\":\"key-1\"}", ctx, listener);
        // An enabled request passes its "k" value to FaceSecDevice. The init callback logs code 0
        // with package name and key, and no second failure is reported.
        assertEquals("key-1", FaceSecDevice.getInstance().appKey);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(FaceSecInitCallback.TAG);
        assertEquals("code=0 result=" + ctx.getPackageName() + ":key-1", logs.get(logs.size() - 1).msg);
        assertEquals(1, failures.size());

        // Malformed JSON is not turned into a listener failure; the JSONException reaches the
        // caller.
        assertThrows(JSONException.class, () -> aaidvid.getAliFGToken("{a:", ctx, listener));
        aaidvid.removeAliFGTokenListener();
        assertNull(aaidvid.aliFGTokenListener);
    }
}
