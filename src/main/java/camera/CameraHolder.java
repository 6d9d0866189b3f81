package camera;

/**
 * Holds the camera in use: the selected camera index and the listener told of open failures.
 */
public class CameraHolder {

    public interface Listener {
        void onCameraOpenFailed(Exception e);
    }

    public int current;
    public Listener listener;

    public void select(int index, int previous) {
        this.current = index;
    }
}
