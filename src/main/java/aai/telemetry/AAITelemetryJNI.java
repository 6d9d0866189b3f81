/*
 * Declares the native entry points and loads their library once, in the static initializer.
 * libraryLoaded records whether the load succeeded. trackSync checks it before calling
 * O0OO0oOo0o00000; when the load failed, the payload stays null and no event file is saved.
 */
package aai.telemetry;

import support.Util;

public class AAITelemetryJNI {
    static {
        try {
            // Only UnsatisfiedLinkError is caught, so class initialization still completes when
            // the library is missing or cannot link.
            System.loadLibrary("aai_core_v1.4.5");
            libraryLoaded = true;
        }catch (UnsatisfiedLinkError ex) {
            libraryLoaded = false;
            Util.log("Liveness JNI library load failed:" + ex.getMessage());
        }
    }
     public static native byte[] O0();

     public static native void O00000(String keyStr, String bizKey);

     public static native void O00000000(String keyStr, String bizStr);

     public static native byte[] O0OO0oOo0o0(String tag, String key, byte[] data, byte[] extra, long time);

     public static native byte[] O0OO0oOo0o00000(String data, long timestamp);

     public static native byte[] O0OO0oOo0o0o(byte[][] chunks);

     public static native String O0OO0oOo0o0o0(String inputData);

     public static native byte[] O0OO0oOo0o0oooo(String id, String url, String value, long time, String source);

     public static native byte[] O0OO0oOo0o0ooooo(String packageName, String telemetryPath, String handle, String ktxVersion, String appVersion, String sdkVersion, long timeMs);

     public static native byte[] O0o();

     public static native void O0ooE(String secureKey);

     public static native String oOo00oo0(String in_buf, String in_b);

     public static native String oOo00oo0o(String in_buf, String in_b);

     public static native void ooooooooo(String deviceId, String codeName, String customerId, String packageName, String buildVersion, String hostName, String sdkChannel, int cpuCount, double totalMemory, int sdkInt, boolean canPass, String platform, String region, String language, String disk, String deviceValue, String deviceValueCopy, String identifier, String versionCode, String runtimeInfo, String sdkVersion, String coreVersion);

 /**
  * There is no initializer here, so the value set in the static block is kept rather than reset.
  */
 public static boolean libraryLoaded ;
}
