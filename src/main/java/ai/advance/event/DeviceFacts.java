package ai.advance.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Device facts sent with the liveness requests.
 */
public class DeviceFacts {

    /** The device name: manufacturer and model. */
    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The active network's type name (e.g. WIFI), or NONE without a network. */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info == null ? "NONE" : info.getTypeName();
        } catch (Exception e) {
            return "NONE";
        }
    }
}
