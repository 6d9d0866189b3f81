/*
 * Gathers runtime telemetry for one detection session and turns it into named event payloads and a
 * final JSON report. The constructor sets up an EventReporter, atomic counters, a MetricsCollector
 * and frame stats. It then builds the SDK info, queues a MonitorAction with code 2 and registers
 * for activity lifecycle callbacks. During the session, callers feed onFrameStarted, onFrame,
 * onResult and the increase methods, while startMonitoring starts the sensor and device recorders.
 * buildReport folds pending logs, frame stats and recorder end info into the reporter and returns
 * its JSON. Every payload is a name, a params map and a forceFlush flag; the public static methods
 * expose the private builders to other classes.
 */
package app.liveness;

import core.LivenessUtils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import ai.advance.event.EventBuilder;
import ai.advance.event.EventReporter;
import camera.CameraInfo;
import deviceinfo.Options;
import errors.ErrorInfo;
import cpu.CpuFileFilter;
import metrics.MetricsBuilder;
import track.Event;
import tracking.EventPayload;
import tracking.UploadConfig;
import util.Stat;
import util.Strings;

/**
 * appContext and reportException are inherited from MonitorBase; every failure path in this class
 * goes to reportException rather than propagating, so callers never see these exceptions.
 */
public class PerfMonitor extends MonitorBase implements Application.ActivityLifecycleCallbacks {
    /**
     * 启动时间
     */
    long startTime = 0;
    /**
     * Guards the appends to eventArray in recordEvent and the queueing of MonitorAction code 0 in
     * reportFrames, so the two cannot interleave.
     */
    final Object lock = new Object();
    /**
     * Copy-on-write so handlePicture can append while addPendingLogs iterates; each entry is a
     * parsed log object stamped with milliseconds elapsed since startTime.
     */
    private final CopyOnWriteArrayList<JSONObject> pendingLogs;
    private final UploadConfig config;
    private final EventReporter eventReporter;
    /**
     * Per picture label, the quality value of the last kept picture; handlePicture keeps a new one
     * only when its value is strictly higher. A plain HashMap with no locking.
     */
    private final Map<String, Float> lastValues;
    final FrameHashStats frameReporter;
    private JSONObject sdkInfo;
    /**
     * Stays null until startRecorders runs, which is why onFinish and stopRecorders check for null
     * before iterating.
     */
    private List<SensorRecorder> tasks;
    /**
     * Set before stopping so stopRecorders writes end info at most once, even if buildReport is
     * called again.
     */
    private boolean recordersStopped;
    /**
     * One {code, cost} entry per result from recordEvent; buildStatusPayload sends this same array
     * object, not a snapshot of it.
     */
    JSONArray eventArray;
    /**
     * The linear-acceleration recorder, also held in tasks; it is kept separately because its
     * listener is a MonitorAction with code 1.
     */
    PageRecorder pageRecorder;
    /**
     * The five counters are atomic so concurrent increments are not lost; buildStatusPayload reads
     * them when the payload is built.
     */
    final AtomicInteger frameCount;
    final AtomicInteger tapCount;
    final AtomicInteger requestCount;
    final AtomicInteger stuckCount;
    final AtomicInteger lagCount;
    final MetricsCollector metricsCollector;
    /**
     * Plain int fields with no synchronization, unlike the atomic counters; startCount is the
     * denominator of the ratio in buildFramePayload.
     */
    int foregroundCount;
    int startCount;
    /**
     * Its class name is the filter in trackActivity, so lifecycle events from other activity
     * classes are ignored.
     */
    Activity activity;

    /**
     * Counters, metricsCollector and frameReporter are created before initSdkInfo and the first
     * queued job, and callbacks are registered last, so every field exists before the monitor is
     * exposed.
     */
    public PerfMonitor(Activity activity, UploadConfig config) {
        // Passes the application context up; registerCallbacks later casts this context to
        // Application.
        super(activity.getApplicationContext());
        this.activity = activity;
        this.config = config;
        pendingLogs = new CopyOnWriteArrayList<>();
        eventArray = new JSONArray();
        lastValues = new HashMap<>();
        // Anonymous subclass that supplies the model, param and native library versions at the
        // time the reporter asks for them.
        eventReporter = new EventReporter(appContext, LivenessUtils.decryptString("O9USUNURUVERfN1UF5URWlETO9USUNURUVERfN1UF5URWlET"), LivenessSdk.getSDKVersion()) {
            @Override
            public String getNativeModelVersion() {
                return LivenessUtils.getModelVersion();
            }

            @Override
            public String getParamVersion() {
                return LivenessUtils.getParamVersion();
            }

            @Override
            public String getSoVersion() {
                return LivenessSdk.getNativeVersion();
            }
        };
        frameCount = new AtomicInteger(0);
        tapCount = new AtomicInteger(0);
        requestCount = new AtomicInteger(0);
        stuckCount = new AtomicInteger(0);
        lagCount = new AtomicInteger(0);
        metricsCollector = new MetricsCollector();
        frameReporter = new FrameHashStats();
        // If building fails, sdkInfo stays null; buildReport catches the resulting failure when it
        // reads from sdkInfo.
        initSdkInfo();
        track(new MonitorAction(this, 2));
        registerCallbacks();

    }

    /**
     * Order matters: state jobs are queued and the frame save is scheduled before tasks stop. A
     * DelayedTask with code 4 runs on the main thread 500 ms later, and the upload service starts
     * with the config before the base class finishes.
     */
    @Override
    public void onFinish() {
        trackAppState();
        frameReporter.scheduleSave();
        // tasks is null when startMonitoring was never called, so stopping is skipped in that
        // case.
        if (tasks != null && !tasks.isEmpty()) {
            for (SensorRecorder task : tasks) {
                task.stop();
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(4, this), 500);
        if (appContext != null) {
            // The service gets the application context and the upload config converted to params
            // by UploadConfig.toParams.
            ReportService.start(appContext.getApplicationContext(), UploadConfig.toParams(config));
        }
        super.onFinish();
    }

    /**
     * Wraps the whole sdkInfo JSON under one key; the event name and the key come from the same
     * string, and the payload is not force-flushed.
     */
    private EventPayload buildSdkInfo() {
        String name = String.valueOf(LivenessUtils.decryptString("vZmbp91azlmcvZmcp91czlmc"));
        HashMap<String, Object> params = new HashMap<>();
        params.put(LivenessUtils.decryptString("vZmbp91azlmcvZmcp91czlmc"), sdkInfo);
        EventPayload payload = new EventPayload();
        payload.name = name;
        payload.params = params;
        payload.forceFlush = false;
        return payload;
    }

    /**
     * Silently does nothing on null data or null path; handlePicture passes the picture label as
     * the path.
     */
    private void saveBytes(byte[] data, String path) {
        if (data == null || path == null) return;
        LivenessUtils.writeBytes(data, path);
    }

    /**
     * Snapshots the counters into a single status event. Unlike most builders here it sets
     * forceFlush, so this event is marked for immediate sending.
     */
    private EventPayload buildStatusPayload() {
        String name = String.valueOf(LivenessUtils.decryptString("==wcslWY0VGZfV2YuFWby9mZyVGcxxwcslWY0VGZfV2YuFWcy9mZyVGc"));
        HashMap<String, Object> params = new HashMap<>();
        params.put(LivenessUtils.decryptString("==Adz92YxxAdz92Y"), eventArray);
        params.put(LivenessUtils.decryptString("=MXZtlGdfRXahd3XkFWZyhGdfxWZk9WbxMXZtlGdfRXchd3XkFWZyhGdfxWZk9Wc"), stuckCount.get());
        params.put(LivenessUtils.decryptString("==wcl1Wa09FdpF2dfRWYlJHa091czV2YvJHclJHcxxwcl1Wc09FdpF2dfRWYlJHc091czV2YvJHclJHc"), tapCount.get());
        params.put(LivenessUtils.decryptString("=Qnb192YfVWbhJnZfRWZ0NWZ0VGZxQnc192YfVWchJnZfRWZ0NWZ0VGZ"), requestCount.get());
        params.put(LivenessUtils.decryptString("==AduV3bj9VZtFmcm91czV2YvJHclJHcxxAduV3cj9VZtFmcm91czV2YvJHclJHc"), frameCount.get());
        params.put(LivenessUtils.decryptString("05WdvN2Xl1WYyZ2XrNWYixGbhN2XhJXZtF2Y05WdvN2Xl1WYyZ2XrNWYixGchN2XhJXZtF2Y"), startCount);
        params.put(LivenessUtils.decryptString("=Qnb192YfVWbhJnZfFmcl1WYj9FZyF2YzlGZxQnc192YfVWchJnZfFmcl1WYj9FZyF2YzlGZ"), foregroundCount);
        params.put(LivenessUtils.decryptString("05WdvN2Xl1WYyZ2XzNXZj9mcwVmcw9FZyF2YzlGZ05WdvN2Xl1WYyZ2XzNXZj9mcwVmcw9FZyF2YzlGZ"), lagCount);
        EventPayload payload = new EventPayload();
        payload.name = name;
        payload.params = params;
        payload.forceFlush = true;
        return payload;
    }

    /**
     * A named event carrying an empty params map.
     */
    private static EventPayload buildEmptyPayload() {
        String name = String.valueOf(LivenessUtils.decryptString("kVmcld2ZpJHdfJ3bz5WZz9lbvlGdhJXZsV2YjF2X0NXYm9VZ29WbkVmcld2ZpJHdfJ3cz5WZz9lcvlGdhJXZsV2YjF2X0NXYm9VZ29Wc"));
        HashMap<String, Object> params = new HashMap<>();
        EventPayload payload = new EventPayload();
        payload.name = name;
        payload.params = params;
        payload.forceFlush = false;
        return payload;
    }

    /**
     * The EventBuilder gets device Options built with false; any exception is reported and leaves
     * sdkInfo null.
     */
    private void initSdkInfo() {
        try {
            EventBuilder builder = new EventBuilder(appContext, LivenessUtils.decryptString("PZkTJ91STlkUfN1UF5URWlETPZkTJ91STlkUfN1UF5URWlET"), LivenessUtils.decryptString("w4SMw4SM"));
            builder.options = new Options(appContext, false);
            sdkInfo = builder.create();
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Static bridges to the private builders; the monitor is passed explicitly where the builder
     * needs instance state such as counters or metrics.
     */
    public static EventPayload frameOf(PerfMonitor monitor, JSONObject obj) {
        return monitor.buildFramePayload(obj);
    }

    public static EventPayload sdkInfoOf(PerfMonitor monitor) {
        return monitor.buildSdkInfo();
    }

    public static EventPayload pictureOf(PictureEvent event, Float value) {
        return picturePayload(event, value);
    }

    public static EventPayload messageOf(String text, MessageStage stage) {
        return messagePayload(text, stage);
    }

    public static EventPayload activityOf(Activity activity, String tag) {
        return activityPayload(tag, activity);
    }

    /**
     * Queues a CallableTask with code 3 for the given monitor.
     */
    public static void reportStop(PerfMonitor monitor) {
        monitor.trackInterrupt();
    }

    public static EventPayload statusOf(PerfMonitor monitor) {
        return monitor.buildStatusPayload();
    }

    public static EventPayload emptyOf() {
        return buildEmptyPayload();
    }

    public static EventPayload errorOf(ErrorInfo code, ErrorInfo detail) {
        return errorPayload(code, detail);
    }

    public static EventPayload deviceInfoOf() {
        return buildDeviceInfo();
    }

    /**
     * Removes this monitor from the application's lifecycle callbacks; failures are reported, not
     * thrown.
     */
    public static void unregisterOf(PerfMonitor monitor) {
        monitor.unregisterCallbacks();
    }

    public static EventPayload failureOf(PictureEvent event) {
        return failurePayload(event);
    }

    public static EventPayload payloadOf(PerfMonitor monitor, String value) {
        return monitor.parsePayload(value);
    }

    /**
     * Reads the current CameraInfo into a JSON object and copies its keys into params. The first
     * failure skips every field after it, so a null info or an unknown lens value yields an event
     * with empty params.
     */
    private static EventPayload buildDeviceInfo() {
        String name = String.valueOf(LivenessUtils.decryptString("=M3ZpZmbvN2XwBXYxM3ZpZmcvN2XwBXY"));
        HashMap<String, Object> params = new HashMap<>();
        CameraInfo info = CameraInfoProvider.get();
        JSONObject object = new JSONObject();
        try {
            // A lensFacing of 0 leaves the facing key out. 1 maps to FRONT and 2 to BACK; for
            // example, 3 throws, and the catch below ends filling before cameraId is written.
            if (info.lensFacing != 0) {
                String key = LivenessUtils.decryptString("==QZwlHVhJXZtF2YxxQZwlHVhJXZtF2Y");
                String facing;
                if (info.lensFacing == 1) {
                    facing = "FRONT";
                } else if (info.lensFacing == 2) {
                    facing = "BACK";
                } else {
                    throw new IllegalStateException();
                }
                object.put(key, facing);
            }
            object.put(LivenessUtils.decryptString("==AZJlnclVXcxxAZJlnclVXc"), info.cameraId);
            object.put(LivenessUtils.decryptString("=QWSlJXd0Fmbnl2cxQWSlJXd0Fmcnl2c"), info.orientation);
            object.put(LivenessUtils.decryptString("u9WazVHbjN2T0NWZ0VGZu9WczVHcjN2T0NWZ0VGZ"), info.rotation);
            object.put(LivenessUtils.decryptString("klkclNXdklkclNXd"), info.level);
            // The preview size is written only when present, as the string from describe().
            if (info.previewSize != null) {
                object.put(LivenessUtils.decryptString("==wZpZmbvNUZnFWbJRXakVXYxxwZpZmcvNUZnFWcJRXckVXY"), info.previewSize.describe());
            }
            object.put(LivenessUtils.decryptString("=UmepNVZyVHdjlGU0xWdzVmcxUmepNVZyVHdjlGU0xWdzVmc"), info.previewFormat);
            object.put(LivenessUtils.decryptString("==Ad19WZtlGVu9Wa0NWYxxAd19WZtlGVu9Wc0NWY"), info.focusMode);
            object.put(LivenessUtils.decryptString("0V3bl1WaUJXYl5EduFGdzlGZ0V3cl1WcUJXYl5EduFGdzlGZ"), info.flashMode);
            object.put(LivenessUtils.decryptString("==Ad19WZtlGV05WZsl2cxxAd19WZtlGV05WZsl2c"), info.exposure);
            object.put(LivenessUtils.decryptString("zRmbvNWZT9WZklmVkJ3bjVmU4FWbzRmcvNWZT9WZklmVkJ3cjVmU4FWc"), info.zoom);
            object.put(LivenessUtils.decryptString("lBXeUN3cl5WZ2lGblBXeUN3cl5WZ2lGc"), info.fps);
            object.put(LivenessUtils.decryptString("zRmbvNWZTxGbp1UZyFGclJHczRmcvNWZTxGcp1UZyFGclJHc"), info.sceneMode);
        } catch (Exception ignored) {
        }
        // Flattens the JSON object into the params map; a key whose value cannot be read maps to
        // null instead of being dropped.
        try {
            HashMap<String, Object> values = new HashMap<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = null;
                try {
                    value = object.get(key);
                } catch (Exception ignored) {
                }
                values.put(key, value);
            }
            params.putAll(values);
        } catch (Exception ignored) {
        }
        EventPayload payload = new EventPayload();
        payload.name = name;
        payload.params = params;
        payload.forceFlush = false;
        return payload;
    }

    /**
     * Queues TrackJob code 10 without the upload config, unlike trackError and trackSupportCheck.
     */
    public void trackMessage(String text, MessageStage stage) {
        AnalyticsManager.getInstance().track(new TrackJob(10, text, stage));
    }

    /**
     * Raw frame data goes to frameReporter only when the RPT_FRAME flag is on; the frame time is
     * recorded and frameCount grows for every frame.
     */
    public void onFrame(DetectionFrame frame) {
        if (LivenessUtils.isEnabled(ReportFlag.RPT_FRAME.name())) {
            frameReporter.recordFrame(frame.frameData);
        }
        metricsCollector.record(frame.frameTime);
        frameCount.incrementAndGet();
    }

    /**
     * Picks the result code in order. Success gives SUCCESS. Otherwise errorCode -1 gives one
     * fixed code; otherwise an unsupported ABI gives a code that embeds Build.CPU_ABI; anything
     * else falls to the last code. For example, success false, errorCode 5 and a supported ABI
     * reach the last branch.
     */
    private static EventPayload buildSupportCheckPayload(int costMillis, boolean success, int errorCode) {
        String name = String.valueOf(EventName.device_support_check_finished);
        HashMap<String, Object> params = new HashMap<>();
        params.put("cost_in_milli_seconds", costMillis);
        String code;
        if (success) {
            code = "SUCCESS";
        } else if (errorCode == -1) {
            code = LivenessUtils.decryptString("S9kUSV0XFx0ROF0XBJVRNF0QS9kUSV0XFx0ROF0XBJVRNF0Q");
        } else if (!LivenessUtils.isAbiSupported()) {
            code = LivenessUtils.decryptString("oUETCF0UJR0XJ5kSoUETCF0UJR0XJ5kS") + Build.CPU_ABI
                    + LivenessUtils.decryptString("==QKxxQK");
        } else {
            code = LivenessUtils.decryptString("=I1TSJVRf9kROl0XBJVRNF0QxI1TSJVRf9kROl0XBJVRNF0Q");
        }
        params.put("code", code);
        EventPayload payload = new EventPayload();
        payload.name = name;
        payload.params = params;
        payload.forceFlush = false;
        return payload;
    }

    /**
     * TrackJob code 8 takes detail before code, the reverse of this method's parameter order, and
     * is queued with the upload config.
     */
    public void trackError(ErrorInfo code, ErrorInfo detail) {
        AnalyticsManager.getInstance().track(new TrackJob(8, detail, code), config);
    }

    /**
     * Appends one entry per result under lock. putOpt leaves a key out when its value is null, so
     * a result with a null cost gives an entry holding only the code.
     */
    public void recordEvent(PictureEvent event) {
        try {
            synchronized (lock) {
                JSONObject entry = new JSONObject();
                String codeKey = LivenessUtils.decryptString("==wYxxwY");
                Integer code = event.resultCode;
                try {
                    entry.putOpt(codeKey, code);
                } catch (Exception ignored) {
                }
                String costKey = LivenessUtils.decryptString("==QbxxQc");
                Integer cost = event.costMillis;
                try {
                    entry.putOpt(costKey, cost);
                } catch (Exception ignored) {
                }
                eventArray.put(entry);
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Stores the stage object itself, whereas the picture builders store stage.name().
     */
    private static EventPayload messagePayload(String text, MessageStage stage) {
        String name = String.valueOf(LivenessUtils.decryptString("==AZldmbhh2YfdWam52bj9VZzBXasxWZxxAZldmchh2YfdWcm52cj9VZzBXcsxWZ"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("message", text);
        params.put("stage", stage);
        EventPayload payload = new EventPayload();
        payload.name = name;
        payload.params = params;
        payload.forceFlush = false;
        return payload;
    }

    private static EventPayload errorPayload(ErrorInfo code, ErrorInfo detail) {
        String name = String.valueOf(LivenessUtils.decryptString("kV2ZuFGaj9VZk92Yft2YhJGbsF2YflWdkV2ZuFGcj9VZk92Yft2YhJGcsF2YflWd"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put(LivenessUtils.decryptString("=UGZvNEdzFGbxUGZvNEdzFGc"), detail);
        EventPayload payload = new EventPayload();
        payload.name = name;
        payload.params = params;
        payload.forceFlush = false;
        return payload;
    }

    /**
     * Parses value as a JSON object and flattens its keys into params. Malformed or null input is
     * reported, and null is returned instead of a payload.
     */
    private EventPayload parsePayload(String value) {
        try {
            String name = String.valueOf(LivenessUtils.decryptString("=M3ZpZmbvN2XlZXa0FmbxM3ZpZmcvN2XlZXc0Fmc"));
            HashMap<String, Object> params = new HashMap<>();
            JSONObject object = new JSONObject(value);
            try {
                HashMap<String, Object> values = new HashMap<>();
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object item = null;
                    try {
                        item = object.get(key);
                    } catch (Exception ignored) {
                    }
                    values.put(key, item);
                }
                params.putAll(values);
            } catch (Exception ignored) {
            }
            EventPayload payload = new EventPayload();
            payload.name = name;
            payload.params = params;
            payload.forceFlush = false;
            return payload;
        } catch (Exception e) {
            reportException(e);
            return null;
        }
    }

    /**
     * Pairs the lifecycle tag under label with the activity's fully qualified class name.
     */
    private static EventPayload activityPayload(String tag, Activity activity) {
        String name = String.valueOf(LivenessUtils.decryptString("==QZsNWej9VZmlGbflHdpZXa0NWYxxQZsNWej9VZmlGcflHdpZXc0NWY"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("label", tag);
        params.put(LivenessUtils.decryptString("==QZtFmbflHdpZXa0NWYxxQZtFmcflHdpZXc0NWY"), activity.getClass().getName());
        EventPayload payload = new EventPayload();
        payload.name = name;
        payload.params = params;
        payload.forceFlush = false;
        return payload;
    }

    /**
     * Carries the label, the given value (the previously stored quality in handlePicture), the
     * event's current quality and the stage name. event.quality and event.stage must be non-null.
     */
    private static EventPayload picturePayload(PictureEvent event, Float value) {
        String name = String.valueOf(LivenessUtils.decryptString("==AZldmbhh2YfV2Zh1WafRnblZXZfxWZk9WbxxAZldmchh2YfV2Zh1WcfRnclZXZfxWZk9Wc"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("label", event.label);
        params.put(LivenessUtils.decryptString("lJ3bjN3Xkx2blJ3cjN3Xkx2c"), value);
        params.put(LivenessUtils.decryptString("lJ3bjN3X3VmblJ3cjN3X3Vmc"), event.quality.value);
        params.put("stage", event.stage.name());
        EventPayload payload = new EventPayload();
        payload.name = name;
        payload.params = params;
        payload.forceFlush = false;
        return payload;
    }

    /**
     * Same event name and keys as picturePayload, with -1 in the slot that holds the previous
     * value.
     */
    private static EventPayload failurePayload(PictureEvent event) {
        String name = String.valueOf(LivenessUtils.decryptString("==AZldmbhh2YfV2Zh1WafRnblZXZfxWZk9WbxxAZldmchh2YfV2Zh1WcfRnclZXZfxWZk9Wc"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("label", event.label);
        params.put(LivenessUtils.decryptString("lJ3bjN3Xkx2blJ3cjN3Xkx2c"), -1);
        params.put(LivenessUtils.decryptString("lJ3bjN3X3VmblJ3cjN3X3Vmc"), event.quality.value);
        params.put("stage", event.stage.name());
        EventPayload payload = new EventPayload();
        payload.name = name;
        payload.params = params;
        payload.forceFlush = false;
        return payload;
    }

    @SuppressWarnings("unchecked")
    private EventPayload buildFramePayload(JSONObject object) {
        String name = LivenessUtils.decryptString("zNWayRXZt9VZtlGduVnczNWcyRXZt9VZtlGduVnc");
        MetricsBuilder builder = new MetricsBuilder();
        builder.name = String.valueOf(name);
        builder.params = new HashMap<>();
        ConcurrentHashMap<String, Stat> stats = metricsCollector.stageStats();
        // The cast binds the call to AbstractMap.keySet, which returns a plain Set rather than
        // ConcurrentHashMap's key set view type.
        for (String stage : ((AbstractMap<String, Stat>) stats).keySet()) {
            // A stage key seen during iteration may have no value by the time get runs, so null
            // stats are skipped.
            Stat stat = stats.get(stage);
            if (stat != null) {
                // Locale.ENGLISH keeps lowercasing independent of the device locale, such as the
                // Turkish dotless i, so keys stay stable across devices.
                String key = stage.toLowerCase(Locale.ENGLISH)
                        + LivenessUtils.decryptString("0N3bj91Z2F2XldWY0N3X0N3cj91Z2F2XldWY0N3X");
                builder.put(Math.round(stat.value()), key);
            }
        }
        String costKey = LivenessUtils.decryptString("=Q3cvN2XnZXYfN3clJHct92YxQ3cvN2XnZXYfN3clJHct92Y");
        builder.put(Math.round(metricsCollector.costStat().value()), costKey);
        String totalKey = LivenessUtils.decryptString("==AbhZnclRnbp91Z2F2XrNWYixGbhN2XhJXZtF2YxxAchZnclRncp91Z2F2XrNWYixGchN2XhJXZtF2Y");
        builder.put(Math.round(metricsCollector.totalStat().value()), totalKey);
        int requests = requestCount.get();
        String ratioKey = LivenessUtils.decryptString("lRXYy9Fdz9GbfVWbhJnZlRXYy9Fdz9GcfVWchJnZ");
        int frames = this.startCount;
        // Ratio of started frames that produced no result, (startCount - requestCount) /
        // startCount. For example, 100 frames started with 20 results gives 80 / 100 = 0.8. The
        // cast to float before dividing keeps this from becoming integer division, which would
        // yield 0. With no frame started the ratio is 0, as JSON takes no NaN or infinity.
        builder.put(frames == 0 ? 0f : (float) (frames - requests) / frames, ratioKey);
        // One try covers all device fields: a failure skips the fields after it, but the payload
        // is still returned with what was added.
        try {
            String cpuKey = LivenessUtils.decryptString("yVmYtVnbfVmcvN2X1B3YyVmYtVncfVmcvN2X1B3Y");
            int cpuCount = 0;
            try {
                // Counts entries in the CPU sysfs directory that pass CpuFileFilter. If listFiles
                // returns null, the dereference throws and the count stays 0.
                cpuCount = new File("/sys/devices/system/cpu/").listFiles(new CpuFileFilter()).length;
            } catch (Exception ignored) {
            }
            builder.put(cpuCount, cpuKey);
            String memoryKey = LivenessUtils.decryptString("=UmepN3XsFGdvR3X5J3btVWbxUmepN3XsFGdvR3X5J3ctVWc");
            // -1 marks total memory as unavailable when the system service call fails.
            long totalMemory = -1L;
            try {
                ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // totalMem is in bytes, so dividing by 1024 gives KiB; for example, 4294967296
                // bytes becomes 4194304.
                totalMemory = memoryInfo.totalMem / 1024L;
            } catch (Exception ignored) {
            }
            builder.put(totalMemory, memoryKey);
            String sdkKey = LivenessUtils.decryptString("==gbvl2cyVmdfN3bxxgcvl2cyVmdfN3c");
            builder.put(Build.VERSION.SDK_INT, sdkKey);
            String brandKey = LivenessUtils.decryptString("=UHcDRmbBRmbhJnYxUHcDRmcBRmchJnY");
            builder.put(Build.BRAND + LivenessUtils.decryptString("==QLxxQL") + Build.HARDWARE, brandKey);
            String abiKey = LivenessUtils.decryptString("pJWYpJWY");
            builder.put(Build.CPU_ABI, abiKey);
            // With a null object the removal is skipped, but keys() then throws. The outer catch
            // swallows it and the payload goes out without frame fields.
            if (LivenessUtils.isEnabled(ReportFlag.RPT_FRAME.name())) {
                if (object != null) {
                    object.remove(LivenessUtils.decryptString("5FmcyF2X0Bnc5FmcyF2X0Bnc"));
                }
                // builder.params was set to a HashMap above, so this cast holds.
                HashMap<String, Object> params = (HashMap<String, Object>) builder.params;
                HashMap<String, Object> values = new HashMap<>();
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object item = null;
                    try {
                        item = object.get(key);
                    } catch (Exception ignored) {
                    }
                    values.put(key, item);
                }
                params.putAll(values);
            }
        } catch (Exception ignored) {
        }
        builder.flush = true;
        EventPayload payload = new EventPayload();
        payload.name = (String) builder.name;
        payload.params = (HashMap<String, Object>) builder.params;
        payload.forceFlush = builder.flush;
        return payload;
    }

    /**
     * The lambda defers building until the analytics manager invokes it; its arguments are
     * reordered to the builder's (cost, success, code) signature.
     */
    public void trackSupportCheck(boolean success, int errorCode, int costMillis) {
        AnalyticsManager.getInstance().track(() -> buildSupportCheckPayload(costMillis, success, errorCode), config);
    }

    /**
     * requestCount rises before anything else, so the no-result ratio counts this result even if
     * later steps fail; the result is then recorded in the metrics, in eventArray and for picture
     * handling.
     */
    public void onResult(DetectionFrame frame) {
        PictureEvent event = frame.getResult();
        requestCount.incrementAndGet();
        metricsCollector.record(event.stage, event.costMillis);
        recordEvent(event);
        handlePicture(frame, event);
    }

    /**
     * Compares class names, so only activities of the monitored activity's class produce events,
     * including other instances of that class.
     */
    private void trackActivity(Activity activity, String tag) {
        if (TextUtils.equals(activity.getClass().getName(), this.activity.getClass().getName())) {
            AnalyticsManager.getInstance().track(new TrackJob(7, tag, activity));
        }
    }

    /**
     * Does nothing when the event has no extra. Otherwise it stores the embedded log with a
     * relative timestamp, then saves the picture when it is the first for its label or beats the
     * stored quality.
     */
    private void handlePicture(DetectionFrame frame, PictureEvent event) {
        JSONObject extra = event.extra;
        if (extra != null) {
            String log = extra.optString(LivenessUtils.decryptString("n9Gbn9Gc"));
            if (Strings.isValid(log)) {
                try {
                    JSONObject entry = new JSONObject(log);
                    // Milliseconds since startTime; if startMonitoring never ran, startTime is 0
                    // and this is the absolute epoch time.
                    entry.put(LivenessUtils.decryptString("==AdxxAd"), System.currentTimeMillis() - startTime);
                    pendingLogs.add(entry);
                } catch (Exception e) {
                    reportException(e);
                }
            }
            if (event.savePicture && !TextUtils.isEmpty(event.label)) {
                // Example: stored 0.6 and new 0.7 queue TrackJob 11 with 0.6, save the bytes and
                // store 0.7; a new 0.6 returns without saving.
                if (lastValues.containsKey(event.label)) {
                    Float last = lastValues.get(event.label);
                    // only keep a new picture when its value beats the stored one
                    if (last == null || event.quality == null || !(last < event.quality.value)) {
                        return;
                    }
                    AnalyticsManager.getInstance().track(new TrackJob(11, event, last));
                    saveBytes(frame.getImageBytes(ImageType.LOG_PICTURE), event.label);
                } else {
                    // The first picture for a label has no previous value, so it is queued as a
                    // PictureJob with code 1 instead.
                    AnalyticsManager.getInstance().track(new PictureJob(event, 1));
                    saveBytes(frame.getImageBytes(ImageType.LOG_PICTURE), event.label);
                }
                // The saved picture's quality becomes the bar for later pictures with this label.
                lastValues.put(event.label, event.quality.value);
            }
        }
    }

    private void track(Event job) {
        AnalyticsManager.getInstance().track(job);
    }

    /**
     * All recorders share the same start timestamp. The reporter gets that start time and each
     * task's begin info, and only PageRecorders are actively started here. A second timestamp
     * after the loop records when setup finished.
     */
    private void startRecorders() {
        long now = System.currentTimeMillis();
        startTime = now;
        tasks = new ArrayList<>();
        tasks.add(new SensorEventRecorder(appContext, Sensor.TYPE_LIGHT, LivenessUtils.decryptString("=QHanlGbxQHcnlGc"), now));
        tasks.add(new SensorEventRecorder(appContext, Sensor.TYPE_PRESSURE, LivenessUtils.decryptString("=Umc1N3clJHcxUmc1N3clJHc"), now));
        tasks.add(new SensorEventRecorder(appContext, Sensor.TYPE_PROXIMITY, LivenessUtils.decryptString("5RXatlGevJHc5RXctlGevJHc"), now));
        tasks.add(new SensorEventRecorder(appContext, Sensor.TYPE_RELATIVE_HUMIDITY, LivenessUtils.decryptString("=kHdpRWatVHaxkHdpRWctVHc"), now));
        tasks.add(new DeviceStateRecorder(appContext, now));
        pageRecorder = new PageRecorder(appContext, Sensor.TYPE_LINEAR_ACCELERATION, LivenessUtils.decryptString("u9Wa0FmclxWZjNWYu9Wc0FmclxWZjNWY"), now);
        // This recorder alone gets a listener: MonitorAction code 1 bound to this monitor.
        pageRecorder.setListener(new MonitorAction(this, 1));
        tasks.add(pageRecorder);
        tasks.add(new PageRecorder(appContext, Sensor.TYPE_GYROSCOPE, LivenessUtils.decryptString("lB3bjN3byl3ZlB3cjN3cyl3Z"), now));
        eventReporter.addEventInfo(LivenessUtils.decryptString("==ActFGdzVWbpR3XoN2bwV2Xy92cuV2cxxActFGdzVWcpR3XoN2cwV2Xy92cuV2c"), startTime);
        for (SensorRecorder task : tasks) {
            // Keys are a fixed prefix plus the task's name, so each recorder's begin info gets its
            // own key when names differ.
            eventReporter.addEventInfo(LivenessUtils.decryptString("f9mZul2Xy92cuV2cf9mZul2Xy92cuV2c") + task.name, task.beginInfo());
            if (task instanceof PageRecorder) {
                ((PageRecorder) task).startRecording();
            }
        }
        eventReporter.addEventInfo(LivenessUtils.decryptString("==ActFGdzVWbpR3XkVGdyFGdz91clVHbhZ3Xy92cuV2cxxActFGdzVWcpR3XkVGdyFGdz91clVHchZ3Xy92cuV2c"),
                System.currentTimeMillis());
    }

    /**
     * The flag is set before the loop, so a failure partway through is reported once and never
     * retried. PageRecorders are stopped before their end info is read.
     */
    private void stopRecorders() {
        if (!recordersStopped) {
            recordersStopped = true;
            try {
                List<SensorRecorder> recorders = this.tasks;
                if (recorders != null) {
                    for (SensorRecorder task : recorders) {
                        if (task instanceof PageRecorder) {
                            ((PageRecorder) task).stopRecording();
                        }
                        eventReporter.addEventInfo(LivenessUtils.decryptString("=81clVHbhZ3Xy92cuV2cx81clVHchZ3Xy92cuV2c") + task.name, task.endInfo());
                    }
                }
            } catch (Exception e) {
                reportException(e);
            }
        }
    }

    /**
     * Frame stats are added to the reporter only when RPT_FRAME is on; failures are reported.
     */
    private void addFrameStats() {
        try {
            if (LivenessUtils.isEnabled(ReportFlag.RPT_FRAME.name())) {
                eventReporter.addEventInfo(LivenessUtils.decryptString("==AdsV3clJ3X0BncxxAdsV3clJ3X0Bnc"), frameReporter.toJson());
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Queues CallableTask code 4, then TrackJob code 6 carrying this monitor and the runtime info
     * string read at this moment.
     */
    private void trackAppState() {
        track(new CallableTask(4));
        String state = LivenessUtils.getRuntimeInfo();
        track(new TrackJob(6, this, state));
    }

    /**
     * The cast works only when the context is the Application; otherwise the ClassCastException is
     * reported and no lifecycle events are tracked.
     */
    private void registerCallbacks() {
        try {
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Copies the pending logs into one JSONArray under a single key; an empty list adds nothing.
     */
    private void addPendingLogs() {
        try {
            if (pendingLogs != null && !pendingLogs.isEmpty()) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < pendingLogs.size(); i++) {
                    array.put(pendingLogs.get(i));
                }
                try {
                    eventReporter.addEventInfo(LivenessUtils.decryptString("==wZvx2Xu9Wa0NWYfR2MxxwZvx2Xu9Wc0NWYfR2M"), array);
                } catch (Exception e) {
                    reportException(e);
                }
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Queues CallableTask code 3.
     */
    private void trackInterrupt() {
        track(new CallableTask(3));
    }

    private void unregisterCallbacks() {
        try {
            ((Application) appContext).unregisterActivityLifecycleCallbacks(this);
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Plain increment with no synchronization.
     */
    public void increaseForegroundCount() {
        foregroundCount++;
    }

    /**
     * Queues TrackJob code 9 with frame JSON, or with null when RPT_FRAME is off. MonitorAction
     * code 0 is queued under the same lock that recordEvent holds.
     */
    public void reportFrames() {
        JSONObject frames = LivenessUtils.isEnabled(ReportFlag.RPT_FRAME.name()) ? frameReporter.toJson() : null;
        track(new TrackJob(9, this, frames));
        synchronized (lock) {
            track(new MonitorAction(this, 0));
        }
    }

    /**
     * Pending logs and frame stats must be added before create so they are part of the built
     * report. Recorders are stopped afterwards, then one nested object from sdkInfo is copied into
     * the report. A null sdkInfo or a missing key is caught, and the report is still returned.
     */
    public JSONObject buildReport() {
        addPendingLogs();
        addFrameStats();
        JSONObject report = eventReporter.create();
        stopRecorders();
        try {
            report.getJSONObject(LivenessUtils.decryptString("==wbm5Waxxwcm5Wc"))
                    .putOpt(LivenessUtils.decryptString("==wazlmcxxwczlmc"),
                            sdkInfo.getJSONObject(LivenessUtils.decryptString("==wbm5Waxxwcm5Wc"))
                                    .getJSONObject(LivenessUtils.decryptString("slWY0VGZslWY0VGZ")));
        } catch (Throwable e) {
            reportException(e);
        }
        return report;
    }

    /**
     * startCount has no lock, unlike the atomic counters; metricsCollector is told about the start
     * as well.
     */
    public void onFrameStarted() {
        startCount++;
        metricsCollector.onFrameStarted();
    }

    public void increaseLagCount() {
        lagCount.incrementAndGet();
    }

    /**
     * Queues an event by name alone, with no payload builder.
     */
    public void trackCheckEvent() {
        AnalyticsManager.getInstance()
                .track(LivenessUtils.decryptString("==AZlV2YjV3cfd3bsZ2Xu9Wa0NWZ0VGZxxAZlV2YjV3cfd3csZ2Xu9Wc0NWZ0VGZ"));
    }

    public void trackStateEvent() {
        AnalyticsManager.getInstance()
                .track(LivenessUtils.decryptString("==AZlRnchR3cfRXaul2XlZXa0FmbxxAZlRnchR3cfRXcul2XlZXc0Fmc"));
    }

    public void increaseStuckCount() {
        stuckCount.incrementAndGet();
    }

    /**
     * Each lifecycle callback forwards a fixed tag to trackActivity, which filters by activity
     * class.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        trackActivity(activity, LivenessUtils.decryptString("=QWZ0FWZyNUe0lmdpR3YB52bxQWZ0FWZyNUe0lmdpR3YB52c"));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        trackActivity(activity, LivenessUtils.decryptString("==AZll3byR3clRUe0lmdpR3YB52bxxAZll3cyR3clRUe0lmdpR3YB52c"));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        trackActivity(activity, LivenessUtils.decryptString("==AZlNXdhBVe0lmdpR3YB52bxxAZlNXdhBVe0lmdpR3YB52c"));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        trackActivity(activity, LivenessUtils.decryptString("=QWZtV3clJVe0lmdpR3YB52bxQWZtV3clJVe0lmdpR3YB52c"));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        trackActivity(activity,
                LivenessUtils.decryptString("lRXY0NVZj5WY0NnbJVmdhNVe0lmdpR3YB52blRXY0NVZj5WY0NncJVmdhNVe0lmdpR3YB52c"));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        trackActivity(activity, LivenessUtils.decryptString("=QWZ0JXY0NVe0lmdpR3YB52bxQWZ0JXY0NVe0lmdpR3YB52c"));
    }

    @Override
    public void onActivityStopped(Activity activity) {
        trackActivity(activity, LivenessUtils.decryptString("=QWZwB3b0NVe0lmdpR3YB52bxQWZwB3c0NVe0lmdpR3YB52c"));
    }

    /**
     * startRecorders sets startTime before any later result stamps logs with it; the frame limit
     * comes from LivenessUtils.getFrameConfig.
     */
    public void startMonitoring() {
        startRecorders();
        frameReporter.setLimit(LivenessUtils.getFrameConfig());
        AnalyticsManager.getInstance()
                .track(LivenessUtils.decryptString("=QWZ0JXY0N3XyV2ay92dfJ3b0NWZ0VGZxQWZ0JXY0N3XyV2cy92dfJ3c0NWZ0VGZ"));
    }

    public void increaseTapCount() {
        tapCount.incrementAndGet();
    }

    /**
     * Same as calling reportFrames.
     */
    public void report() {
        reportFrames();
    }
}
