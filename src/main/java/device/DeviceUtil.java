package device;

import android.os.Build;

public class DeviceUtil {

    /**
     * The maker and model of this device, e.g. "Google Pixel 8".
     */
    public static String getInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
