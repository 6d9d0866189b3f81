/*
 * Each create call builds new JSON with the time it runs: the event holds name, version and time,
 * plus an info object whose DEVICE entry holds the options' JSON.
 */
package ai.advance.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import core.LivenessUtils;
import deviceinfo.Options;

/**
 * Builds an SDK event: name, version and, under {@link EventReporter#INFO}, the device facts
 * of {@link #options} under {@link #DEVICE}.
 */
public class EventBuilder {
    /**
     * Decrypted once at class load and shared by every event.
     */
    public static final String DEVICE = LivenessUtils.decryptString("slWY0VGZslWY0VGZ");

    protected final Context context;
    private final String name;
    private final String version;
    public Options options;

    public EventBuilder(Context context, String name, String version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    /**
     * Set options before calling this, since options.toJson() throws a NullPointerException when
     * options is null.
     */
    public JSONObject create() throws JSONException {
        JSONObject info = new JSONObject();
        info.put(DEVICE, options.toJson());
        JSONObject event = new JSONObject();
        event.put("name", name);
        event.put("version", version);
        event.put("time", System.currentTimeMillis());
        event.put(EventReporter.INFO, info);
        return event;
    }
}
