/*
 * Tests PerfMonitor, which counts frames and results during detection, builds a status event and a
 * report, tracks messages, errors, activity pauses and support checks through AnalyticsManager,
 * and uploads on finish. setUp initialises the SDK against the stub server, waits until the init
 * answer enables RPT_FRAME, deletes stored event files and starts a tracker session. events()
 * merges events from stored files with uploads to two server paths. find and count search that
 * merged list by substring, so a check passes whether an event is still on disk or already
 * uploaded.
 */
package app.liveness;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import aai.telemetry.SessionInfo;
import ai.advance.event.EventReporter;
import ai.advance.event.RuntimeInfo;
import config.InitRequest;
import constants.EventType;
import core.LivenessUtils;
import errors.ErrorInfo;
import storage.FileStore;
import stubserver.StubServer;
import stubserver.TelemetryRoutes;
import tracking.EventPayload;
import tracking.UploadConfig;

@RunWith(RobolectricTestRunner.class)
public class PerfMonitorTest {
    /**
     * A second activity type, so pauses of an activity the monitor was not given can be told apart
     * from pauses of the monitored one.
     */
    public static class OtherActivity extends Activity {
    }

    private StubServer server;
    private AnalyticsManager tracker;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.shared();
        LivenessUtils.setServerUrl(server.url());
        app = RuntimeEnvironment.getApplication();
        LivenessSdk.init(new InitRequest(1), app);
        // Waiting for the flag ensures the init answer has been applied before any monitoring
        // starts.
        waitFor(() -> LivenessUtils.isEnabled(ReportFlag.RPT_FRAME.name()));
        tracker = AnalyticsManager.getInstance();
        // Fewer than the tracker's upload minimum, so the report upload finds this test's events.
        for (File file : files()) file.delete();
        SessionInfo info = new SessionInfo();
        info.deviceId = "dev-1";
        info.customerId = "cust-1";
        info.sdkChannel = "android";
        info.buildVersion = "1.0";
        info.sessionId = "perf-session";
        tracker.sessionStart(info);
    }

    @Test
    public void monitorCountsReportsTracksAndFinishes() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        PerfMonitor monitor = new PerfMonitor(controller.get(), new UploadConfig("perf-1"));
        monitor.startMonitoring();
        // Three frame starts and one frame with a result give a status event holding the counts 3
        // and 1, plus a result array carrying code 7 and cost 40.
        for (int i = 0; i < 3; i++) monitor.onFrameStarted();
        DetectionFrame frame = new DetectionFrame();
        frame.frameData = new FrameRecord(new byte[]{1, 2}, 0);
        frame.frameTime = 30;
        frame.result = new PictureEvent();
        frame.result.stage = MessageStage.DETECT;
        frame.result.resultCode = 7;
        frame.result.costMillis = 40;
        // The extra holds a JSON string under a key obtained from decryptString. The report's log
        // array later yields step 1 from it.
        frame.result.extra = new JSONObject().put(LivenessUtils.decryptString("n9Gbn9Gc"), "{\"step\":1}");
        monitor.onFrame(frame);
        monitor.onResult(frame);

        EventPayload status = PerfMonitor.statusOf(monitor);
        assertTrue(status.forceFlush && status.params.containsValue(3) && status.params.containsValue(1));
        String results = status.params.values().stream().filter(v -> v instanceof JSONArray).findFirst().get().toString();
        assertTrue(results.contains(":7") && results.contains(":40"));

        // Two report keys end in device_state, and each of sensor and data appears in exactly one
        // of them, which the != checks prove. The info object also holds a log array whose first
        // entry has step 1, the frame reporter's JSON, and a device object naming the app package.
        JSONObject info = monitor.buildReport().getJSONObject(EventReporter.INFO);
        List<JSONObject> state = new ArrayList<>();
        boolean log = false, frames = false, device = false;
        for (String key : iterable(info)) {
            Object value = info.get(key);
            if (key.endsWith("device_state")) state.add((JSONObject) value);
            log |= value instanceof JSONArray && ((JSONArray) value).getJSONObject(0).getInt("step") == 1;
            frames |= value.toString().equals(monitor.frameReporter.toJson().toString());
            device |= value instanceof JSONObject && app.getPackageName().equals(((JSONObject) value).optString("package"));
        }
        assertTrue(log && frames && device);
        assertEquals(2, state.size());
        assertTrue(state.get(0).has("sensor") != state.get(1).has("sensor"));
        assertTrue(state.get(0).has("data") != state.get(1).has("data"));

        // The message and error are tracked asynchronously. Pausing the monitored activity and an
        // unrelated one must produce exactly one pause event, named after Activity.
        monitor.trackMessage("hello", MessageStage.ACTION);
        monitor.trackError(ErrorInfo.NETWORK_ERROR, ErrorInfo.DETECTION_TIMEOUT);
        controller.pause();
        Robolectric.buildActivity(OtherActivity.class).setup().pause();
        waitFor(() -> find("hello") != null && count(Activity.class.getName()) == 1);
        JSONObject error = find("NETWORK_ERROR");
        assertTrue(error.toString().contains("DETECTION_TIMEOUT"));
        assertEquals("ACTION", find("hello").getString("stage"));

        // Finishing uploads to ReportService.PATH with session_id=perf-1 in the query and the
        // tracked message in the body. It also tracks an event whose runtime matches
        // RuntimeInfo.current().
        monitor.onFinish();
        waitFor(() -> server.received(ReportService.PATH).stream().anyMatch(r ->
                r.query.contains("session_id=perf-1") && TelemetryRoutes.decode(r.body).toString().contains("hello")));
        waitFor(() -> find("\"vmVersion\"") != null);
        assertEquals(RuntimeInfo.current().name(), find("\"vmVersion\"").getString("runtime"));
        // No event may contain this text, which is how JSONException messages read when a value
        // fails to convert.
        assertNull(find("cannot be converted"));
        controller.resume();
        // The main looper is idled so the resume/pause pair is handled. perf_sentinel is tracked
        // last, so once it is seen, the second pause event has been stored too.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        controller.pause();
        tracker.track("perf_sentinel");
        waitFor(() -> find("perf_sentinel") != null);
        assertEquals(2, count(Activity.class.getName()));
        assertEquals(0, count(OtherActivity.class.getName()));
    }

    @Test
    public void supportCheckCodes() throws Exception {
        PerfMonitor monitor = new PerfMonitor(Robolectric.buildActivity(Activity.class).setup().get(),
                new UploadConfig("perf-2"));
        String[] codes = new String[3];
        // errorCode runs −2, −1, 0 with costs 18, 19, 20, and only −2 is flagged as successful.
        // Each cost is unique, so find picks the event of that call, and codes[errorCode + 2]
        // stores it. −2 becomes SUCCESS, and the other two codes must differ from it and from each
        // other.
        for (int errorCode = -2; errorCode < 1; errorCode++) {
            String cost = "\"cost_in_milli_seconds\":" + (20 + errorCode);
            monitor.trackSupportCheck(errorCode == -2, errorCode, 20 + errorCode);
            waitFor(() -> find(cost) != null);
            codes[errorCode + 2] = find(cost).getString("code");
        }
        String success = codes[0], unknown = codes[1], failure = codes[2];
        assertEquals("SUCCESS", success);
        assertTrue(!unknown.equals(success) && !failure.equals(success) && !failure.equals(unknown));
        // The session id in the event comes from the UploadConfig passed to the monitor.
        assertEquals("perf-2", find("\"cost_in_milli_seconds\":20").getString("session_id"));
    }

    @Test
    public void framesReportedBeforeAnyFrameStartedKeepTheRatio() throws Exception {
        PerfMonitor monitor = new PerfMonitor(Robolectric.buildActivity(Activity.class).setup().get(),
                new UploadConfig("perf-3"));
        // reportFrames before any onFrameStarted must still report the ratio as 0. The −1 default
        // of optDouble keeps a missing key from passing.
        String ratio = LivenessUtils.decryptString("lRXYy9Fdz9GbfVWbhJnZlRXYy9Fdz9GcfVWchJnZ");
        monitor.reportFrames();
        waitFor(() -> events().stream().anyMatch(e -> e.optDouble(ratio, -1) == 0));
    }

    private static Iterable<String> iterable(JSONObject object) {
        // JSONObject.keys() returns an Iterator, so the method reference turns it into an Iterable
        // usable once in a for-each loop.
        return object::keys;
    }

    /** Every stored or uploaded event: event files first, then the uploads. */
    private List<JSONObject> events() {
        // The LinkedHashSet drops a record stored on disk and also uploaded, and keeps file
        // records ahead of uploaded ones.
        Set<String> records = new LinkedHashSet<>();
        for (File file : files()) {
            try {
                records.add(new String(Files.readAllBytes(file.toPath())));
            } catch (Exception ignored) {
            }
        }
        for (String path : new String[]{"/telemetry/events", ReportService.PATH}) {
            for (StubServer.Request request : server.received(path)) {
                List<String> decoded = TelemetryRoutes.decode(request.body);
                if (decoded != null) records.addAll(decoded);
            }
        }
        List<JSONObject> events = new ArrayList<>();
        for (String record : records) {
            try {
                // Records wrap each event under "event". Records that do not parse, or lack that
                // key, are skipped.
                events.add(new JSONObject(record).getJSONObject("event"));
            } catch (Exception ignored) {
            }
        }
        return events;
    }

    private File[] files() {
        File[] files = FileStore.listFiles(EventType.MIXED_EVENT, tracker.getApplicationContext());
        // listFiles can return null, for example when the directory does not exist, so an empty
        // array keeps callers loop-safe.
        return files == null ? new File[0] : files;
    }

    private JSONObject find(String text) {
        // Returns the first match in merged order, or null so waitFor can keep polling.
        return events().stream().filter(e -> e.toString().contains(text)).findFirst().orElse(null);
    }

    private long count(String text) {
        // Quoting the text makes it match only a whole JSON string. The name of
        // android.app.Activity therefore does not match the longer OtherActivity name.
        return events().stream().filter(e -> e.toString().contains("\"" + text + "\"")).count();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 × 50 ms, about 10 seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
