package hardware;

import android.hardware.Camera;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceUtils {

    /** The device facts sent with the init info. */
    public static JSONObject collectInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("brand", Build.BRAND).put("model", Build.MODEL).put("manufacturer", Build.MANUFACTURER)
                    .put("abis", new JSONArray(Build.SUPPORTED_ABIS)).put("cameraCount", Camera.getNumberOfCameras());
        } catch (Exception ignore) {
        }
        return info;
    }

    /** The id of the first camera facing that way, or -1. */
    public static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return id;
        }
        return -1;
    }
}
