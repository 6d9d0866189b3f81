/*
 * Robolectric tests of the device-token flow against the shared loopback StubServer: token init
 * and its upload fields, device-id expiry under stored date and cron rules, session-id storage,
 * config round trips and default flags. Before each test, setUp waits for a no-op task on each SDK
 * executor and then clears the static instances and TokenSession's two ids by reflection, so state
 * from an earlier test does not carry over. Settings are written straight into PrefStore under the
 * SDK's keys and read back through the classes under test, so each assertion checks how a stored
 * value is interpreted.
 */
package com.selnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.datavisor.vangogh.face.DVTokenClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.RootRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTokenTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Has to run before any getInstance call in the test, or the test would get the instance
        // built with the earlier test's context.
        reset();
    }

    /** Waits for running sessions, then drops the singletons that hold an earlier test's context and the set-once ids. */
    public static void reset() throws Exception {
        // get() throws TimeoutException after 90 s, so a stuck session fails setUp instead of
        // hanging the run.
        ExecutorHolder.getInstance().tokenExecutor.submit(() -> { }).get(90, TimeUnit.SECONDS);
        ExecutorHolder.getInstance().vangoghExecutor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        for (Class<?> type : new Class<?>[]{DeviceIdManager.class, TokenStore.class, DVTokenClient.class}) {
            set(type, null, "instance", null);
        }
        set(TokenSession.class, TokenSession.getInstance(), "primaryId", "");
        set(TokenSession.class, TokenSession.getInstance(), "secondaryId", "");
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones; a null
     * target is used for the static "instance" fields.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * A null from poll means no callback within 60 s, which fails with "no result" instead of a
     * NullPointerException later.
     */
    private static Object[] next(BlockingQueue<Object[]> results) throws InterruptedException {
        Object[] result = results.poll(60, TimeUnit.SECONDS);
        assertTrue("no result", result != null);
        return result;
    }

    @Test
    public void initTokenUploadsParamsAndReportsServerStatus() throws Exception {
        StubServer server = StubServer.shared();
        // The server is shared by all tests, so clearing it makes received("/upload").get(0) this
        // test's first upload.
        server.clear();
        RootRoutes.put("main", "{\"enabled\":true}");
        DVTokenClient client = DVTokenClient.getInstance(ctx);
        client.setDVCustomDomain(server.url());
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        // The listener keeps only token and status, so index 1 of each queued result is the
        // status; the error argument is dropped.
        DVTokenClient.InitResultWithExceptionListener listener = (token, status, error) -> results.add(new Object[]{token, status});
        Map<String, String> extra = new HashMap<>();
        extra.put("appExternKey", "ext-1");
        extra.put("plan", "gold");

        client.initToken("app-1", "user-1", extra, listener);
        // The config's names are hidden (empty), so the answer's status and data share one name
        // and no config can be read from it: status 3.
        assertEquals(3, next(results)[1]);
        assertTrue(TokenSession.getInstance().getLastSessionId(ctx).length() > 0);
        // The upload body is JSON with short keys: app id in u1, user id in u2, the extras'
        // appExternKey in u3, the whole extras map as a JSON string in e1, and the package name in
        // s8.
        JSONObject upload = new JSONObject(server.received("/upload").get(0).text());
        assertEquals("app-1", upload.getString("u1"));
        assertEquals("user-1", upload.getString("u2"));
        assertEquals("ext-1", upload.getString("u3"));
        assertEquals("gold", new JSONObject(upload.getString("e1")).getString("plan"));
        assertEquals(ctx.getPackageName(), upload.getString("s8"));
        assertTrue(server.received("/token/first").get(0).query.contains("pretoken=1"));

        // The test expects the reported status to follow a "code" extra (5), and a "status" extra
        // once "code" is removed (7).
        extra.put("code", "5");
        client.initToken("app-1", "user-1", extra, listener);
        assertEquals(5, next(results)[1]);
        extra.remove("code");
        extra.put("status", "7");
        client.initToken("app-1", "user-1", extra, listener);
        assertEquals(7, next(results)[1]);

        // Port 0 takes a free port; the server is stopped right after its URL is set, so the next
        // init hits a closed port and must report status 1.
        StubServer down = new StubServer(0);
        client.setDVCustomDomain(down.url());
        down.stop();
        client.initToken("app-1", "user-1", extra, listener);
        assertEquals(1, next(results)[1]);
    }

    @Test
    public void deviceIdExpiryFollowsDateAndCronRules() {
        DeviceIdManager manager = DeviceIdManager.getInstance(ctx);
        long now = System.currentTimeMillis();
        // No DVSPDVMA time is stored yet, so the id counts as expired; a stored time one minute
        // ahead is not expired, one day back is.
        assertTrue(manager.isDeviceIdExpired());
        PrefStore.putLong(ctx, "DVSPDVMA", now + 60000);
        assertFalse(manager.isDeviceIdExpired());
        PrefStore.putLong(ctx, "DVSPDVMA", now - 86400000L);
        assertTrue(manager.isDeviceIdExpired());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String before = format.format(new Date(now - 3600000L));
        String after = format.format(new Date(now + 3600000L));
        // None of these three rules allows now: the first has its bounds reversed, the second has
        // an unparsable start, and the third has no '&' at all.
        PrefStore.putString(ctx, "DVSPDVDE", new JSONArray().put(after + "&" + before).put("bad&" + after).put(before).toString());
        assertFalse(TimeRuleChecker.isDateRangeAllowed(ctx));
        // A range from an hour ago to an hour ahead contains now, so the check passes.
        PrefStore.putString(ctx, "DVSPDVDE", new JSONArray().put(before + "&" + after).toString());
        assertTrue(TimeRuleChecker.isDateRangeAllowed(ctx));
        // a matching rule gives the cache 30 more days
        assertFalse(manager.isDeviceIdExpired());
        // 31 days back is past even the longer 30-day window that the matching rule gives.
        PrefStore.putLong(ctx, "DVSPDVMA", now - 31 * 86400000L);
        assertTrue(manager.isDeviceIdExpired());

        // With the date rules removed, the stored time goes back to one day ago, which is expired
        // unless a cron rule matches.
        PrefStore.remove(ctx, "DVSPDVDE");
        PrefStore.putLong(ctx, "DVSPDVMA", now - 86400000L);
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so month is 1 to 12; otherMonth is the next one, wrapping
        // 12 to 1.
        int month = cal.get(Calendar.MONTH) + 1;
        int otherMonth = month % 12 + 1;
        // Calendar.DAY_OF_WEEK is 1 for Sunday, so dow runs 0 (Sunday) to 6, as in cron.
        int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
        assertFalse(cron("* * * " + otherMonth + " *"));
        assertTrue(manager.isDeviceIdExpired());
        // A list of months that includes the current one matches, and a matching cron rule makes
        // the day-old id valid again.
        assertTrue(cron("*/1 0-23 * " + otherMonth + "," + month + " *"));
        assertFalse(manager.isDeviceIdExpired());
        assertTrue(cron("0-59 0-23 1-31 1-12 " + dow));
        assertFalse(cron("* * * * " + (dow + 1) % 7));
        // Day-of-week 7 matches only on Sunday, the same as 0.
        assertEquals(dow == 0, cron("* * * * 7"));
        assertEquals(month % 2 == 1, cron("* * * */2 *"));
        // A rule with fewer than five fields, or a non-numeric field, never matches.
        assertFalse(cron("* * *"));
        assertFalse(cron("x * * * *"));
    }

    /**
     * Each call replaces the stored rules with a one-rule array, so earlier rules do not affect
     * the result.
     */
    private boolean cron(String rule) {
        PrefStore.putString(ctx, "DVSPCRONDE", new JSONArray().put(rule).toString());
        return TimeRuleChecker.isCronDeAllowed(ctx);
    }

    @Test
    public void sessionIdIsKeptAndCleared() {
        TokenSession session = TokenSession.getInstance();
        session.saveSessionId(ctx, "session-1");
        assertEquals("session-1", session.getLastSessionId(ctx));
        // Saving an empty id reads back as "", not as the id saved before.
        session.saveSessionId(ctx, "");
        assertEquals("", session.getLastSessionId(ctx));
    }

    @Test
    public void configIsSavedAndReadBack() {
        // No config is stored under "absent", so the fields read as empty strings.
        SdkConfig config = new SdkConfig(ctx, "absent");
        assertEquals("", config.appKey);
        config.appKey = "key-1";
        config.appSecret = "secret-1";
        config.endpoint = "https://endpoint.test";
        config.saveToStorage(ctx, "cfg");
        // the field names are hidden (empty), so the last field written comes back in each field
        SdkConfig stored = new SdkConfig(ctx, "cfg");
        assertEquals("https://endpoint.test", stored.endpoint);
        assertEquals("https://endpoint.test", stored.appKey);

        String path = new File(ctx.getFilesDir(), "dv/config.json").getPath();
        config.saveToFile(path);
        // A file round trip keeps each field apart, unlike storage, where appKey came back as the
        // endpoint.
        assertEquals("key-1", new SdkConfig(path).appKey);
        // A missing file gives empty fields rather than an exception.
        assertEquals("", new SdkConfig(path + ".absent").appKey);
    }

    @Test
    public void testFlagsAreOffAsWritten() {
        // With nothing stored, the token is null and the flag reads as enabled.
        assertNull(TokenSession.getInstance().getDvdmToken(ctx));
        assertTrue(TokenSession.getInstance().isDvswEnabled(ctx));
    }
}
