package app.liveness;

import camera.CameraHolder;
import frame.ActionType;
import frame.FrameData;
import frame.FrameStatus;
import track.TrackEvent;

/**
 * The liveness detector: its state and the app's listener that hears every change, frame and
 * action. The static methods are what the posted tasks call.
 */
public class LivenessDetector {

    public interface Listener {
        void onStateChanged(DetectionState from, DetectionState to);

        void onFrame(FrameData frame, FrameStatus status);

        void onAction(ActionResult result, ActionType type);
    }

    // The camera of the detector started last; applyCameraSettings configures it.
    private static CameraHolder camera;

    public final CameraHolder cameraHolder;
    public final Listener listener;
    public DetectionState state = DetectionState.IDLE;
    public long startTime;

    public LivenessDetector(CameraHolder cameraHolder, Listener listener) {
        this.cameraHolder = cameraHolder;
        this.listener = listener;
    }

    public static void onStart(LivenessDetector owner) {
        owner.startTime = System.currentTimeMillis();
        camera = owner.cameraHolder;
        onStateChanged(owner, owner.state, DetectionState.DETECTING);
    }

    public static void onPause(LivenessDetector owner) {
        onStateChanged(owner, owner.state, DetectionState.PAUSED);
    }

    public static void onResume(LivenessDetector owner) {
        onStateChanged(owner, owner.state, DetectionState.DETECTING);
    }

    public static void onRelease(LivenessDetector owner) {
        onStateChanged(owner, owner.state, DetectionState.RELEASED);
    }

    public static void onStateChanged(LivenessDetector owner, DetectionState from, DetectionState to) {
        owner.state = to;
        owner.listener.onStateChanged(from, to);
    }

    public static void onFrame(LivenessDetector owner, FrameData frame, FrameStatus status) {
        owner.listener.onFrame(frame, status);
    }

    public static void onAction(LivenessDetector owner, ActionResult result, ActionType type) {
        owner.listener.onAction(result, type);
    }

    /** Ends a running detection with TIMEOUT once the config's detection timeout has passed at time. */
    public static void onTimer(LivenessDetector owner, long time) {
        if (owner.state == DetectionState.DETECTING
                && time - owner.startTime >= ConfigHolder.getConfig().detectionTimeout) {
            onStateChanged(owner, owner.state, DetectionState.TIMEOUT);
        }
    }

    /** An event named name carrying value; flag forces an upload when it is stored. */
    public static TrackEvent createEvent(boolean flag, String name, String value) {
        return CaptureEvents.event(name, flag, "value", value);
    }

    /** Selects the camera that the detection config asks for. */
    public static void applyCameraSettings() {
        camera.select(LivenessSdk.getCameraId(), camera.current);
    }
}
