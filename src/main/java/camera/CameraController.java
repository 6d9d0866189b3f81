package camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Owns the open camera and the handler of the thread its steps run on. The camera is read and
 * replaced under {@link #cameraLock}.
 */
public class CameraController extends CameraHolder {

    public final Object cameraLock = new Object();
    public Camera camera;
    public final Handler handler;

    public CameraController(Handler handler) {
        this.handler = handler;
    }

    /** Drops the camera steps still waiting on the handler. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
