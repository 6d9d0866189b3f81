package face.security.device.api;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the outside AliFG device SDK (face.security.device.api), only the members the
 * project calls. initWithOptions records the app key and calls back at once: code 0 and a token
 * made of the package name and the key, or code -1 when the key is empty.
 */
public class FaceSecDevice {

    public interface InitCallback {
        void onInitFinished(int code, String result);
    }

    private static final FaceSecDevice INSTANCE = new FaceSecDevice();

    /** The app key of the last initialisation. */
    public volatile String appKey;

    public static FaceSecDevice getInstance() {
        return INSTANCE;
    }

    public void initWithOptions(Context context, String appKey, Map<String, String> options, InitCallback callback) {
        this.appKey = appKey;
        boolean ok = appKey != null && !appKey.isEmpty();
        if (callback != null) {
            callback.onInitFinished(ok ? 0 : -1, ok ? context.getPackageName() + ":" + appKey : "empty app key");
        }
    }
}
