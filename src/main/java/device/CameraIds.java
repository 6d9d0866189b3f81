package device;

import android.hardware.Camera;

import hardware.DeviceUtils;

/**
 * The camera ids LivenessSdk uses; frontCameraId is cached after the first lookup.
 */
public class CameraIds {
    public static Integer frontCameraId;

    /** The first back camera, as Camera.open() picks it, or 0 when there is none. */
    public static int getDefaultCameraId() {
        int id = DeviceUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        return id == -1 ? 0 : id;
    }
}
