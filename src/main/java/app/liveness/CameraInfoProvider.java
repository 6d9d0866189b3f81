package app.liveness;

import camera.CameraInfo;

/**
 * Holds the facts of the open camera; the camera code fills them in when it opens one.
 */
public class CameraInfoProvider {
    private static final CameraInfo INFO = new CameraInfo();

    public static CameraInfo get() {
        return INFO;
    }
}
