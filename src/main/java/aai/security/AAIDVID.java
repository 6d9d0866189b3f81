/*
 * Gathers a device and app profile as a JSON string and starts two device-token clients, reporting
 * their setup outcome to listeners. buildDeviceInfo reads build properties, CPU core count, screen
 * size, storage, timing, install times, network addresses, Android ID and app version, placing
 * each under a key spelled out through decodeCharCodes. getAliFGToken and getDVToken each parse a
 * JSON request whose "a" flag gates initialization and keep the listener in a field. They report
 * failures with the elapsed setup milliseconds. The remove methods null those fields.
 */
package aai.security;

import ai.advance.event.DeviceUtils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

import com.datavisor.vangogh.face.DVTokenClient;

import face.security.device.api.FaceSecDevice;

import callback.DVTokenCallback;
import callback.FaceSecInitCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import cpu.CpuFileFilter;

public class AAIDVID {

    /**
     * Turns a space-separated list of decimal character codes into text, one char per code; for
     * example "72 105" gives "Hi". A non-numeric item or an empty input makes parseInt throw
     * NumberFormatException.
     */
    public static String decodeCharCodes(String charCodesStr) {
        StringBuilder resultStringBuilder = new StringBuilder();
        String[] charCodes = charCodesStr.split(" ");
        for (String charCode : charCodes) {
            int code = Integer.parseInt(charCode);
            resultStringBuilder.append((char) code);
        }
        return resultStringBuilder.toString();
    }

    /**
     * getRealMetrics gives the full display size in pixels, system bars included. The raw Pair
     * holds the Integer width first and the height second.
     */
    public static Pair getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        return new Pair(screenWidth, screenHeight);
    }

    /**
     * putOpt ignores a null value, so a value that could not be read leaves its key out of the
     * JSON instead of storing null. Each put sits in its own try, so one failed put does not stop
     * the ones after it.
     */
    public static String buildDeviceInfo(Context context, String dvid) {
        JSONObject json = new JSONObject();
        // Each entry is put on its own; a failing value read outside these guards ends the collection early
        try {
            String manufacturer = Build.MANUFACTURER;
            try {
                json.putOpt(decodeCharCodes("109 97 110 117 102 97 99 116 117 114 101 114"), manufacturer);
            } catch (Exception unused) {
            }
            int cpuCoreCount = 0;
            try {
                // Counts the entries in the CPU sysfs directory that CpuFileFilter accepts. If the
                // directory can't be listed, listFiles returns null and the length access throws,
                // so the count stays 0.
                cpuCoreCount = new File("/sys/devices/system/cpu/").listFiles(new CpuFileFilter()).length;
            } catch (Exception unused) {
            }
            try {
                json.putOpt(decodeCharCodes("99 112 117 67 111 114 101 78 117 109 98 101 114"), Integer.valueOf(cpuCoreCount));
            } catch (Exception unused) {
            }
            String hardware = Build.HARDWARE;
            try {
                json.putOpt(decodeCharCodes("104 97 114 100 119 97 114 101"), hardware);
            } catch (Exception unused) {
            }
            String brand = Build.BRAND;
            try {
                json.putOpt(decodeCharCodes("98 114 97 110 100"), brand);
            } catch (Exception unused) {
            }
            String cpuAbi = Build.CPU_ABI;
            try {
                json.putOpt(decodeCharCodes("99 112 117 65 66 73"), cpuAbi);
            } catch (Exception unused) {
            }
            String cpuAbi2 = Build.CPU_ABI2;
            try {
                json.putOpt(decodeCharCodes("99 112 117 65 66 73 50"), cpuAbi2);
            } catch (Exception unused) {
            }
            String model = Build.MODEL;
            try {
                json.putOpt(decodeCharCodes("109 111 100 101 108"), model);
            } catch (Exception unused) {
            }
            // getScreenSize is called once per dimension, so the display is queried twice.
            Object screenWidth = getScreenSize(context).first;
            try {
                json.putOpt(decodeCharCodes("115 99 114 101 101 110 87 105 100 116 104"), screenWidth);
            } catch (Exception unused) {
            }
            Object screenHeight = getScreenSize(context).second;
            try {
                json.putOpt(decodeCharCodes("115 99 114 101 101 110 72 101 105 103 104 116"), screenHeight);
            } catch (Exception unused) {
            }
            // This is the total size in bytes of the data partition, not its free space.
            Long totalSpace = Environment.getDataDirectory().getTotalSpace();
            try {
                json.putOpt(decodeCharCodes("100 105 115 107 84 111 116 97 108 83 105 122 101"), totalSpace);
            } catch (Exception unused) {
            }
            // Estimates boot time as the wall clock minus the time since boot. For example, a
            // clock of 1,000,000 ms and an elapsed time of 400,000,000,000 ns (400,000 ms) give
            // 600,000.
            Long bootTime = Long.valueOf(System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() / 1000000));
            try {
                json.putOpt(decodeCharCodes("98 111 111 116 84 105 109 101"), bootTime);
            } catch (Exception unused) {
            }
            // uptimeMillis does not count deep sleep, unlike the elapsed time used above, so this
            // can be smaller than the time since boot.
            Long upTime = Long.valueOf(SystemClock.uptimeMillis());
            try {
                json.putOpt(decodeCharCodes("117 112 84 105 109 101"), upTime);
            } catch (Exception unused) {
            }
            // Both install times stay 0 when the package lookup fails, so 0 stands for unknown.
            long firstInstallTime = 0L;
            long lastUpdateTime = 0L;
            try {
                lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            } catch (Exception unused) {
            }
            try {
                json.putOpt(decodeCharCodes("97 112 112 76 97 115 116 85 112 100 97 116 101 84 105 109 101"), Long.valueOf(lastUpdateTime));
            } catch (Exception unused) {
            }
            try {
                firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            } catch (Exception unused) {
            }
            try {
                json.putOpt(decodeCharCodes("97 112 112 73 110 115 116 97 108 108 84 105 109 101"), Long.valueOf(firstInstallTime));
            } catch (Exception unused) {
            }
            try {
                // This key always gets an empty string.
                json.putOpt(decodeCharCodes("105 109 101 105 65 110 100 114 111 105 100"), "");
            } catch (Exception unused) {
            }
            // The package name is stored here and again under a second key further down.
            String packageName = context.getPackageName();
            try {
                json.putOpt(decodeCharCodes("116 101 110 97 110 116 73 100"), packageName);
            } catch (Exception unused) {
            }
            try {
                json.putOpt(decodeCharCodes("108 111 99 97 108 68 101 118 105 99 101 73 100"), dvid);
            } catch (Exception unused) {
            }
            try {
                // The value is a fixed literal, not something read from the device.
                json.putOpt(decodeCharCodes("119 105 102 105 77 97 99"), "02:00:00:00:00:00");
            } catch (Exception unused) {
            }
            // These addresses come from DeviceUtils; a null result drops the key.
            String primaryAddress = DeviceUtils.getPrimaryAddress(context);
            try {
                json.putOpt(decodeCharCodes("105 112 118 54 87 105 102 105 77 97 99"), primaryAddress);
            } catch (Exception unused) {
            }
            String secondaryAddress = DeviceUtils.getSecondaryAddress(context);
            try {
                json.putOpt(decodeCharCodes("105 112 118 54 77 111 98 105 108 101 77 97 99"), secondaryAddress);
            } catch (Exception unused) {
            }
            // versionName is declared here but only filled at the end; it stays null when the
            // lookup fails, so its key is then omitted.
            String versionName = null;
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception unused) {
            }
            try {
                json.putOpt(decodeCharCodes("97 110 100 114 111 105 100 73 100"), androidId);
            } catch (Exception unused) {
            }
            String appPackageName = context.getPackageName();
            try {
                json.putOpt(decodeCharCodes("97 112 112 73 100"), appPackageName);
            } catch (Exception unused) {
            }
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception unused) {
            }
            try {
                json.putOpt(decodeCharCodes("97 112 112 86 101 114 115 105 111 110"), versionName);
            } catch (Exception unused) {
            }
        } catch (Throwable th) {
        }

        // After an early stop, whatever was put so far is still returned, and an empty object
        // gives "{}".
        return json.toString();
    }

    /**
     * These hold the listener and callback of the latest get call; each new call replaces them,
     * and the remove methods clear them.
     */
    public DVTokenListener dvTokenListener;
    public DVTokenCallback dvTokenCallback;
    public AliFGTokenListener aliFGTokenListener;

    /**
     * 获取AliFG Token
     */
    public void getAliFGToken(String requestParam, Context context, AliFGTokenListener tokenListener) {
        long tokenSDKInitStartTime = System.currentTimeMillis();
        aliFGTokenListener = tokenListener;
        FaceSecDevice faceSecDevice = FaceSecDevice.getInstance();
        // With no FaceSecDevice instance, failure is reported with the elapsed milliseconds cast
        // to int.
        if (faceSecDevice == null) {
            if (aliFGTokenListener != null) {
                aliFGTokenListener.onInitClientFailed("ali_fg_no_client", (int) (System.currentTimeMillis() - tokenSDKInitStartTime));
            }
        } else {
            try {
                JSONObject objReqParam = new JSONObject(requestParam);
                // getBoolean throws JSONException when "a" is missing or not a boolean. The catch
                // below rethrows it through sneakyThrow, so callers get it even though this method
                // declares no exception.
                boolean isOpen = objReqParam.getBoolean("a");
                if (isOpen) {
                    String appKey = objReqParam.optString("k");
                    // The appKey comes from "k", and optString yields "" when that key is absent.
                    // This method reports no success to the listener; the init result goes to the
                    // FaceSecInitCallback.
                    faceSecDevice.initWithOptions(context, appKey, null, new FaceSecInitCallback());
                } else {
                    if (aliFGTokenListener != null) {
                        aliFGTokenListener.onInitClientFailed("ali_fg_not_open", (int) (System.currentTimeMillis() - tokenSDKInitStartTime));
                    }
                }
            } catch (Throwable th) {
                // sneakyThrow never returns; its return type only lets this line compile as a
                // throw.
                throw sneakyThrow(th);
            }
        }
    }

    /**
     * 获取DV Token
     */
    public void getDVToken(String requestParam, Context context, DVTokenListener tokenListener) throws JSONException {
        long tokenSDKInitStartTime = System.currentTimeMillis();
        this.dvTokenListener = tokenListener;
        // The callback is created before any check and gets this instance and the start time, so
        // it is replaced even when setup then fails.
        this.dvTokenCallback = new DVTokenCallback(this, tokenSDKInitStartTime);
        DVTokenClient dvTokenClient = DVTokenClient.getInstance(context);
        if (dvTokenClient == null) {
            if (dvTokenListener != null) {
                dvTokenListener.onInitClientFailed("no_client", (int) (System.currentTimeMillis() - tokenSDKInitStartTime));
            }
        } else if (TextUtils.isEmpty(requestParam)) {
            if (dvTokenListener != null) {
                dvTokenListener.onInitClientFailed("dfp_info_empty", (int) (System.currentTimeMillis() - tokenSDKInitStartTime));
            }
        } else {
            JSONObject objReqParam = new JSONObject(requestParam);
            // A missing or non-boolean "a" throws the JSONException this method declares.
            boolean isOpen = objReqParam.getBoolean("a");
            if (isOpen) {
                // "d" sets a custom domain and "b" and "c" are passed to initToken; each becomes
                // "" when absent.
                dvTokenClient.setDVCustomDomain(objReqParam.optString("d"));
                dvTokenClient.initToken(objReqParam.optString("b"), objReqParam.optString("c"), null, this.dvTokenCallback);
                if (dvTokenListener != null) {
                    // Success here only means initToken was called; the token itself is left to
                    // dvTokenCallback.
                    dvTokenListener.onInitClientSucceed((int) (System.currentTimeMillis() - tokenSDKInitStartTime));
                }
            } else {
                if (dvTokenListener != null) {
                    dvTokenListener.onInitClientFailed("not_open", (int) (System.currentTimeMillis() - tokenSDKInitStartTime));
                }
            }
        }
    }

    /**
     * 移除AliFG监听
     */
    public void removeAliFGTokenListener() {
        aliFGTokenListener = null;
    }

    /**
     * 移除DV监听
     */
    public void removeDVTokenListener() {
        dvTokenListener = null;
        dvTokenCallback = null;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged.
        throw (T) thrown;
    }

}
