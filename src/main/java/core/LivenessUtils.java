package core;

import android.content.Context;
import android.os.Build;

import ai.advance.event.RuntimeInfo;
import ai.advance.sdk.AppContext;
import app.liveness.GlobalParams;
import app.liveness.RequestType;
import constants.EventType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The liveness SDK's state and helpers.
 */
public class LivenessUtils {

    /** The liveness and telemetry base URL, e.g. http://127.0.0.1:8080 (the stub server in tests). */
    private static volatile String serverUrl = System.getProperty("aai.server.url", "");

    /** The server's answer to the init info: token, reportFlags, frameHours, modelVersion, paramVersion. */
    private static volatile JSONObject initConfig = new JSONObject();
    private static volatile boolean onPremiseMode;
    private static volatile JSONObject deviceInfo;
    private static final Set<String> events = new LinkedHashSet<>();

    public static void setServerUrl(String url) {
        serverUrl = url == null ? "" : url;
        EventType.MIXED_EVENT.uploadUrl = serverUrl + EventType.MIXED_EVENT.path;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /** Hidden strings stay hidden: the argument is returned as it is. */
    public static String decode(String value) {
        return value;
    }

    /** The same function as {@link #decode}. */
    public static String decryptString(String value) {
        return decode(value);
    }

    /** The base URL plus the endpoint of the RequestType of that name. */
    public static String getUrl(String name) {
        return serverUrl + RequestType.valueOf(name).path;
    }

    /** The licence-server stand-in: it refuses every licence. */
    public static String checkLicense(String licence) {
        return "LICENSE_REFUSED";
    }

    /** The SDK is loaded once initGuardianSDK has given it an application context. */
    public static boolean isLoaded() {
        return AppContext.getApplicationContext() != null;
    }

    /** The SDK features used so far; they are sent with the init info. */
    public static void recordEvent(String name) {
        synchronized (events) {
            events.add(name);
        }
    }

    public static void setDeviceInfo(JSONObject info) {
        deviceInfo = info;
    }

    public static void setTag(String tag) {
        GlobalParams.put("tag", tag);
    }

    public static void setEnabled(boolean enabled) {
        GlobalParams.put("enabled", enabled);
    }

    public static void setUserId(String userId) {
        GlobalParams.put("userId", userId);
    }

    public static void setExtra(String extra) {
        GlobalParams.put("extra", extra);
    }

    public static void setLabel(String label) {
        GlobalParams.put("label", label);
    }

    public static void setTraceId(String traceId) {
        GlobalParams.put("traceId", traceId);
    }

    public static void setPluginPlatform(String platform) {
        GlobalParams.put("pluginPlatform", platform);
    }

    /** The token the server gave in its answer to the init info, or null. */
    public static String getToken() {
        String token = initConfig.optString("token", "");
        return token.isEmpty() ? null : token;
    }

    /** Whether the server's answer to the init info switched on this report flag. */
    public static boolean isEnabled(String flag) {
        JSONArray flags = initConfig.optJSONArray("reportFlags");
        for (int i = 0; flags != null && i < flags.length(); i++) {
            if (flag.equals(flags.optString(i))) return true;
        }
        return false;
    }

    /** How many hours of frame history to keep (0 keeps none), from the server's answer. */
    public static int getFrameConfig() {
        return initConfig.optInt("frameHours", 0);
    }

    public static String getModelVersion() {
        return initConfig.optString("modelVersion", "");
    }

    public static String getParamVersion() {
        return initConfig.optString("paramVersion", "");
    }

    /** On-premise mode is the flag init sends: area 11 or a custom URL. */
    public static boolean isOnPremiseMode() {
        return onPremiseMode;
    }

    /** The liveness native library is built for the ARM ABIs. */
    public static boolean isAbiSupported() {
        List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);
        return abis.contains("arm64-v8a") || abis.contains("armeabi-v7a");
    }

    /** The runtime's name and the VM version that tells it, as JSON object text. */
    public static String getRuntimeInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("runtime", RuntimeInfo.current().name());
        info.put("vmVersion", System.getProperty("java.vm.version", ""));
        return new JSONObject(info).toString();
    }

    /** Writes data to the file at path, creating its folder; a failure is ignored. */
    public static void writeBytes(byte[] data, String path) {
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (Exception ignore) {
        }
    }

    /**
     * POSTs the init info as JSON to the INIT endpoint on a background thread and keeps the
     * server's answer. A failed upload keeps the previous answer.
     */
    public static void uploadInitInfo(String country, String city, String areaCode, String fixedCountry,
                                      boolean onPremise, String sdkVersion, String deviceName, int cpuCount,
                                      long totalMem, int sdkInt, String packageName, Context context, String extra) {
        onPremiseMode = onPremise;
        JSONObject info = new JSONObject();
        try {
            info.put("country", country).put("city", city).put("area", areaCode)
                    .put("fixedCountry", fixedCountry).put("result", onPremise).put("sdkVersion", sdkVersion)
                    .put("deviceName", deviceName).put("cpuCount", cpuCount).put("totalMem", totalMem)
                    .put("sdkInt", sdkInt).put("packageName", packageName).put("extra", extra)
                    .put("device", deviceInfo);
            synchronized (events) {
                info.put("events", new JSONArray(events));
            }
        } catch (Exception ignore) {
        }
        String url = getUrl(RequestType.INIT.name());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(info.toString().getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = connection.getInputStream()) {
                    initConfig = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                connection.disconnect();
            } catch (Exception ignore) {
            }
        }).start();
    }
}
