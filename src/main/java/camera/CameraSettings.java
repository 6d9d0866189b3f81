package camera;

/**
 * One camera step, run on the camera's thread.
 */
public interface CameraSettings extends Runnable {
}
