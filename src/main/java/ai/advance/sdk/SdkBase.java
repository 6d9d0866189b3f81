package ai.advance.sdk;

import android.app.Application;
import android.content.Context;

import model.DeviceType;

/**
 * The base of the liveness SDK entry: its application context and device facts.
 */
public class SdkBase {

    public static boolean isEmulator;
    public static volatile String boundUserId;

    public static void initGuardianSDK(Application application) {
        AppContext.context = application == null ? null : application.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return AppContext.getApplicationContext();
    }

    public static void bindUser(String userId) {
        boundUserId = userId;
    }

    /** An emulator always uses the default camera. */
    public static void setDeviceType(DeviceType deviceType) {
        isEmulator = deviceType == DeviceType.EMULATOR;
    }
}
