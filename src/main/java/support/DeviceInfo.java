package support;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;

/**
 * Facts about the device a context runs on.
 */
public class DeviceInfo {
    public final Context context;
    public final boolean flag;

    public DeviceInfo(Context context, boolean flag) {
        this.context = context;
        this.flag = flag;
    }

    /**
     * Total memory in MB, or -1 when it cannot be read.
     */
    public double getTotalMemory() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return -1;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.totalMem / (1024.0 * 1024.0);
    }

    /**
     * The Android id of this device and user, null when there is none.
     */
    public String getIdentifier() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
