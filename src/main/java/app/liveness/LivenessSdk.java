/*
 * Static entry points of the liveness SDK, built on the base SDK class. init starts the base SDK
 * and records device info. Once native code is loaded and a context exists, it gathers region,
 * CPU, memory and app facts and uploads them. getCameraId chooses the camera from the current
 * config. isDeviceSupportLiveness probes that camera's info and records an error code when the
 * probe fails. The other methods forward the license, plugin platform and device type, and report
 * fixed version strings.
 */
package app.liveness;

import core.LivenessUtils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import config.DetectionConfig;
import config.InitRequest;
import config.LicenseInitRequest;
import config.SalesInitRequest;
import cpu.CpuFileFilter;
import device.CameraIds;
import hardware.DeviceUtils;
import log.Logger;
import model.DeviceType;

import java.io.File;

public class LivenessSdk extends ai.advance.sdk.SdkBase {

    public static int getCameraId() {
        // On an emulator the configured camera type is ignored and the default camera id is
        // returned.
        if (ai.advance.sdk.SdkBase.isEmulator) return CameraIds.getDefaultCameraId();
        DetectionConfig config = ConfigHolder.getConfig();
        switch (config.cameraType) {
            case 0:
                throw null;
            // The front camera id is looked up once and cached in CameraIds.frontCameraId. Later
            // calls reuse the cached Integer.
            case 1:
                return CameraIds.frontCameraId == null
                        ? (CameraIds.frontCameraId = DeviceUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT))
                        : CameraIds.frontCameraId.intValue();
            default:
                return CameraIds.getDefaultCameraId();
        }
    }

    public static void init(InitRequest requestInit, Application application) {
        // The application context is read from the base SDK only after this call.
        ai.advance.sdk.SdkBase.initGuardianSDK(application);
        LivenessUtils.setDeviceInfo(DeviceUtils.collectInfo());
        Context context = ai.advance.sdk.SdkBase.getApplicationContext();
        // Without loaded native code or a context, init stops after recording device info and
        // uploads nothing.
        if (!LivenessUtils.isLoaded() || context == null) {
            return;
        }

        String city;
        String country;
        // Only a sales request supplies country and city. Every other request type sends empty
        // strings for both.
        if (requestInit instanceof SalesInitRequest) {
            Logger.print(LivenessUtils.decode("uUGbil2cz9GcgMXYg42bvNHIzFGIk9Ga0VWbg42bpRXYjlGduVGa0VXYgU2cuV2YpxGIlNXdgU2chVGbwBCLlJXd0VnZgUGa0BibpBCZvhGdl1GIu9Wa0F2YpRnblhGd1FGIzlGa0BCdy9GcwV3cgIXZn52bsBybuBCbsl2dgU2dgwSZyV3YlNHI09mbgMXagQ2boRXZtBibvlGdhNWa05WZoRXdhBSeltGIjlGdhR3UuUGcil2cz9GcgMXYg42cvNHIzFGIk9Gc0VWcg42cpRXYjlGduVGc0VXYgU2cuV2YpxGIlNXdgU2chVGcwBCLlJXd0VnZgUGc0BicpBCZvhGdl1GIu9Wc0F2YpRnclhGd1FGIzlGc0BCdy9GcwV3cgIXZn52csBycuBCcsl2dgU2dgwSZyV3YlNHI09mcgMXcgQ2coRXZtBicvlGdhNWc05WZoRXdhBSeltGIjlGdhR3U"));
            SalesInitRequest sales = (SalesInitRequest) requestInit;
            country = sales.country;
            city = sales.city;
            LivenessUtils.recordEvent(LivenessUtils.decode("5V2SjlGdhR3c5V2SjlGdhR3c"));
        } else {
            city = "";
            country = "";
        }
        // A license request records its own event. A request can be neither sales nor license.
        if (requestInit instanceof LicenseInitRequest) {
            LivenessUtils.recordEvent(LivenessUtils.decode("==QZz5WZjlGbxxQZz5WZjlGc"));
        }
        String areaCode;
        // Each area number maps to a short code sent with the init info; for example, area 11
        // gives "sg". An area outside 1 to 21 throws a NullPointerException instead of uploading.
        switch (requestInit.area) {
            case 1: areaCode = "id"; break;
            case 2: areaCode = "in"; break;
            case 3: areaCode = "ph"; break;
            case 4: areaCode = "ph2"; break;
            case 5: areaCode = "vn"; break;
            case 6: areaCode = "my"; break;
            case 7: areaCode = "th"; break;
            case 8: areaCode = "bps"; break;
            case 9: areaCode = "centralData"; break;
            case 10: areaCode = "mex"; break;
            case 11: areaCode = "sg"; break;
            case 12: areaCode = "aksata"; break;
            case 13: areaCode = "pak"; break;
            case 14: areaCode = "nga"; break;
            case 15: areaCode = "lao"; break;
            case 16: areaCode = "khm"; break;
            case 17: areaCode = "mmr"; break;
            case 18: areaCode = "col"; break;
            case 19: areaCode = "can"; break;
            case 20: areaCode = "usa"; break;
            case 21: areaCode = "gbr"; break;
            default: throw null;
        }
        boolean result = false;
        int cpuCount = 0;
        String fixedCountry = LivenessUtils.decode("==QZzFWZsVmcxxQZzFWZsVmc");

        // The flag passed to uploadInitInfo is true for area 11 or when the request asks for a
        // custom URL. For example, area 5 without a custom URL sends false.
        if (requestInit.area == 11 || requestInit.useCustomUrl) {
            result = true;
        }

        String sdkVersion = getSDKVersion();
        String deviceName = ai.advance.event.DeviceFacts.getDeviceName(context);
        try {
            // Counts the entries that CpuFileFilter accepts. If the directory can't be listed,
            // listFiles returns null, and the caught exception leaves cpuCount at 0.
            cpuCount = new File("/sys/devices/system/cpu/").listFiles(new CpuFileFilter()).length;
        } catch (Exception ignore) {
        }
        long totalMem = -1L;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // MemoryInfo.totalMem is in bytes, so kilobytes are sent; for example, 4294967296
            // bytes becomes 4194304. Any failure leaves the value at -1.
            totalMem = memoryInfo.totalMem / 1024L;
        } catch (Exception ignore) {
        }
        LivenessUtils.uploadInitInfo(country, city, areaCode, fixedCountry,
                result,
                sdkVersion,
                deviceName,
                cpuCount,
                totalMem,
                Build.VERSION.SDK_INT,
                context.getPackageName(),
                context, "");
    }

    /**
     * Support means native code is loaded and camera info can be read for the configured camera. A
     * failed lookup is swallowed and shows only as false plus the DEVICE_NOT_SUPPORT error code.
     */
    public static boolean isDeviceSupportLiveness() {
        boolean supported = false;
        if (LivenessUtils.isLoaded()) {
            int cameraId = getCameraId();
            Camera.CameraInfo cameraInfo = null;
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                cameraInfo = info;
            } catch (Exception ignore) {
            }
            if (cameraInfo != null) {
                supported = true;
            }
        }
        if (!supported) {
            ErrorManager.setErrorCode(ErrorCode.DEVICE_NOT_SUPPORT);
        }
        return supported;
    }

    /**
     * Records the license event before delegating. The returned string comes straight from
     * LivenessUtils.checkLicense.
     */
    public static String setLicenseAndCheck(String licence) {
        LivenessUtils.recordEvent(LivenessUtils.decode("==QZz5WZjlGbxxQZz5WZjlGc"));
        return LivenessUtils.checkLicense(licence);
    }

    public static void setPluginPlatform(String pluginVersion) {
        // A value longer than 200 characters is dropped without notice. A null value throws on
        // length().
        if (pluginVersion.length() > 200) {
            return;
        }
        LivenessUtils.setPluginPlatform(pluginVersion);
    }

    /**
     * Both version methods return the same literal, and init sends this one with the upload.
     */
    public static String getSDKVersion() {
        return "4.1.7";
    }

    public static String getNativeVersion() {
        return "4.1.7";
    }

    @Deprecated
    public static void setDeviceType(DeviceType deviceType) {
        ai.advance.sdk.SdkBase.setDeviceType(deviceType);
    }
}
