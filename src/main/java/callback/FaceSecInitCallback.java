package callback;

import android.util.Log;

import face.security.device.api.FaceSecDevice;

/**
 * Logs the result of the AliFG device SDK's initialisation.
 */
public class FaceSecInitCallback implements FaceSecDevice.InitCallback {
    public static final String TAG = "FaceSecInit";

    @Override
    public void onInitFinished(int code, String result) {
        Log.i(TAG, "code=" + code + " result=" + result);
    }
}
