package ai.advance.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import core.LivenessUtils;

/**
 * Builds a report: its name, the SDK and native versions, and under {@link #INFO} the event info
 * added to this reporter.
 */
public abstract class EventReporter {
    /** The key of the info object, in this report and in an {@link EventBuilder} event. */
    public static final String INFO = LivenessUtils.decryptString("==wbm5Waxxwcm5Wc");

    protected final Context context;
    private final String name;
    private final String sdkVersion;
    private final JSONObject info = new JSONObject();

    public EventReporter(Context context, String name, String sdkVersion) {
        this.context = context;
        this.name = name;
        this.sdkVersion = sdkVersion;
    }

    public abstract String getNativeModelVersion();

    public abstract String getParamVersion();

    public abstract String getSoVersion();

    /** A later value under the same key replaces the earlier one. */
    public synchronized void addEventInfo(String key, Object value) {
        try {
            info.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public synchronized JSONObject create() {
        JSONObject report = new JSONObject();
        try {
            report.put("name", name);
            report.put("sdk_version", sdkVersion);
            report.putOpt("model_version", getNativeModelVersion());
            report.putOpt("param_version", getParamVersion());
            report.putOpt("so_version", getSoVersion());
            report.put("time", System.currentTimeMillis());
            // The info object itself, so info added after create still shows in the report.
            report.put(INFO, info);
        } catch (JSONException ignored) {
        }
        return report;
    }
}
