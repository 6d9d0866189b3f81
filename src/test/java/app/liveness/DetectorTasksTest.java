/*
 * Robolectric tests that drive a LivenessDetector, a CameraHolder and a DetectionSession through
 * small task objects, where the last integer argument picks what each task does. BoundRunnable
 * kinds move the detector between states. StateRunnable relays values to the detector's listener.
 * RunnableTask with a timestamp checks or stamps timing. CallableTask, ActionTask, PairTask,
 * RequestTask and SupplierTask build EventData. Listener callbacks are appended to the heard list
 * in call order, so one comparison checks both which callbacks fired and in what order.
 */
package app.liveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import aai.liveness.http.entity.ResultEntity;
import camera.CameraHolder;
import frame.ActionType;
import frame.FrameData;
import frame.FrameStatus;
import track.EventData;

@RunWith(RobolectricTestRunner.class)
public class DetectorTasksTest {

    /**
     * State changes are stored as "from>to" strings, while frames, statuses, results and action
     * types are stored as the objects themselves. The expected list can therefore mix both kinds.
     */
    private final List<Object> heard = new ArrayList<>();
    private final CameraHolder camera = new CameraHolder();
    /**
     * The detector shares the camera field, so cameraTasksSelectTheCamera can start detection and
     * then read the same CameraHolder. JUnit builds a new test instance per test, so heard, camera
     * and detector start fresh each time.
     */
    private final LivenessDetector detector = new LivenessDetector(camera, new LivenessDetector.Listener() {
        public void onStateChanged(DetectionState from, DetectionState to) { heard.add(from + ">" + to); }
        public void onFrame(FrameData frame, FrameStatus status) { heard.add(frame); heard.add(status); }
        public void onAction(ActionResult result, ActionType type) { heard.add(result); heard.add(type); }
    });

    @Test
    public void tasksDriveTheDetectorAndItsListener() {
        // Kind 0 starts detection (IDLE to DETECTING) and kind 1 pauses it. Further down, kind 2
        // resumes and kind 3 releases. Each transition starts from the state the previous task
        // left, so this order matters.
        new BoundRunnable(detector, 0).run();
        new BoundRunnable(detector, 1).run();
        assertEquals(DetectionState.PAUSED, detector.state);
        new BoundRunnable(detector, 2).run();
        FrameData frame = new FrameData(new byte[]{1, 2}, 2, 1, 5, 42L);
        // Kind 1 hands the frame and status to onFrame, and kind 2 hands the result and type to
        // onAction. Kind 0 reports the given transition and leaves the detector in its target
        // state, as the following assert shows.
        new StateRunnable(detector, frame, FrameStatus.TOO_DARK, 1).run();
        new StateRunnable(detector, ActionResult.PASSED, ActionType.BLINK, 2).run();
        new StateRunnable(detector, DetectionState.DETECTING, DetectionState.PAUSED, 0).run();
        assertEquals(DetectionState.PAUSED, detector.state);
        new BoundRunnable(detector, 3).run();
        assertEquals(DetectionState.RELEASED, detector.state);
        // List.equals compares element by element with equals, so the frame entry matches because
        // it is the same FrameData that was passed in.
        assertEquals(List.of("IDLE>DETECTING", "DETECTING>PAUSED", "PAUSED>DETECTING", frame, FrameStatus.TOO_DARK,
                ActionResult.PASSED, ActionType.BLINK, "DETECTING>PAUSED", "PAUSED>RELEASED"), heard);
    }

    @Test
    public void timerEndsDetectionOnceTimeoutPassed() {
        // Detection is started first because the timing checks are measured from
        // detector.startTime.
        new BoundRunnable(detector, 0).run();
        long timeout = ConfigHolder.getConfig().detectionTimeout;
        // The bound is inclusive. With an example startTime of 1000 and timeout of 500, a tick at
        // 1499 keeps DETECTING and a tick at 1500 moves to TIMEOUT.
        new RunnableTask(detector, detector.startTime + timeout - 1, 1).run();
        assertEquals(DetectionState.DETECTING, detector.state);
        new RunnableTask(detector, detector.startTime + timeout, 1).run();
        assertEquals(DetectionState.TIMEOUT, detector.state);
        // A later tick after the timeout adds no second transition, which the two-entry heard list
        // confirms.
        new RunnableTask(detector, detector.startTime + 2 * timeout, 1).run();
        assertEquals(List.of("IDLE>DETECTING", "DETECTING>TIMEOUT"), heard);
    }

    @Test
    public void eachKindBuildsItsEvent() {
        // CallableTask kind 0 builds capture_start and kind 1 copies the config's detectionTimeout
        // into params. Kinds 2 and 3 produce events with the same names as
        // PerfMonitor.deviceInfoOf and emptyOf.
        assertEquals("capture_start", new CallableTask(0).getResult().name);
        EventData init = new CallableTask(1).getResult();
        assertEquals(ConfigHolder.getConfig().detectionTimeout, init.params.get("detectionTimeout"));
        assertEquals(PerfMonitor.emptyOf().name, new CallableTask(3).getResult().name);
        assertEquals(PerfMonitor.deviceInfoOf().name, new CallableTask(2).getResult().name);

        DetectionSession session = new DetectionSession(1000L, ActionType.BLINK, ActionType.NOD_HEAD);
        // RunnableTask kind 0 stamps 1750 on a session that started at 1000. The step event for
        // action index 1 (NOD_HEAD, the second action) therefore reports 1750 − 1000 = 750
        // elapsed.
        new RunnableTask(session, 1750L, 0).run();
        EventData step = new ActionTask(session, 1, 0).getResult();
        assertEquals("NOD_HEAD", step.params.get("action"));
        assertEquals(750L, step.params.get("elapsed"));
        // For this two-action session, kind 1 builds liveness_finish with steps 2 and total 2.
        EventData finish = new ActionTask(session, 2, 1).getResult();
        assertEquals(List.of("liveness_finish", 2, 2), List.of(finish.name, finish.params.get("steps"), finish.params.get("total")));

        FrameData frame = new FrameData(new byte[4], 2, 2, 9, 7L);
        // PairTask kind 0 takes the index from the frame's fourth constructor argument (9) and the
        // status by name. Kind 1 reports the action result by name, kind 2 reads success and bizId
        // from a ResultEntity plus the cost, and kind 3 stores the pair as one key/value param.
        EventData frameEvent = new PairTask(Pair.create(frame, FrameStatus.NO_FACE), 0).getResult();
        assertEquals(List.of(9, "NO_FACE"), List.of(frameEvent.params.get("index"), frameEvent.params.get("status")));
        EventData action = new PairTask(Pair.create(ActionType.SHAKE_HEAD, ActionResult.FAILED), 1).getResult();
        assertEquals("FAILED", action.params.get("result"));
        ResultEntity entity = new ResultEntity();
        entity.success = true;
        entity.bizId = "biz-3";
        EventData result = new PairTask(Pair.create(entity, 1200L), 2).getResult();
        assertEquals(List.of(true, "biz-3", 1200L), List.of(result.params.get("success"), result.params.get("bizId"), result.params.get("cost")));
        assertEquals("v", new PairTask(Pair.create("k", "v"), 3).getResult().params.get("k"));

        // RequestTask kind 0 always names the event capture_result and uses the third argument as
        // the reason. Kind 1 takes the event name from the second argument, the value from the
        // third and forceFlush from the fourth.
        EventData captured = new RequestTask(0, "reason", "blurred", true).getResult();
        assertEquals(List.of("capture_result", true, "blurred"), List.of(captured.name, captured.params.get("success"), captured.params.get("reason")));
        EventData named = new RequestTask(1, "upload_done", "ok", true).getResult();
        assertEquals(List.of("upload_done", "ok"), List.of(named.name, named.params.get("value")));
        assertTrue(named.forceFlush);
        assertFalse(new RequestTask(1, "upload_done", "ok", false).getResult().forceFlush);

        // SupplierTask kind 0 puts both strings in key and value params. Kind 1 uses the first
        // string as the event name and the second as its text.
        EventData param = new SupplierTask(0, "resolution", "600").getResult();
        assertEquals(List.of("resolution", "600"), List.of(param.params.get("key"), param.params.get("value")));
        EventData text = new SupplierTask(1, "hint", "blink now").getResult();
        assertEquals(List.of("hint", "blink now"), List.of(text.name, text.params.get("text")));
    }

    @Test
    public void cameraTasksSelectTheCamera() {
        // ActionTask kind 0 on a CameraHolder sets its current id to the given number.
        new ActionTask(camera, 3, 0).run();
        assertEquals(3, camera.current);

        // Id 0 faces back and id 1 faces front, so LivenessSdk.getCameraId has registered cameras
        // to choose from.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        new BoundRunnable(detector, 0).run();
        // 7 matches no registered camera, so a changed value proves that CallableTask kind 0, run
        // after detection started, reset the holder to LivenessSdk.getCameraId().
        camera.current = 7;
        new CallableTask(0).run();
        assertNotEquals(7, camera.current);
        assertEquals(LivenessSdk.getCameraId(), camera.current);
    }

    /**
     * Registers the facing direction with Robolectric's ShadowCamera under the given id, which is
     * what the camera lookups in these tests read.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }
}
