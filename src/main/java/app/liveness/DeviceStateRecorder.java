/*
 * Both the begin and the end info go through addState, so the same battery and screen snapshot
 * appears at each end of a recording.
 */
package app.liveness;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the accelerometer, and adds the battery level, charging state and screen brightness
 * to its begin and end info.
 */
public class DeviceStateRecorder extends SensorEventRecorder {
    private final Context context;

    public DeviceStateRecorder(Context context, long startTime) {
        super(context, Sensor.TYPE_ACCELEROMETER, "device_state", startTime);
        this.context = context;
    }

    @Override
    public JSONObject beginInfo() {
        return addState(super.beginInfo());
    }

    @Override
    public JSONObject endInfo() {
        return addState(super.endInfo());
    }

    private JSONObject addState(JSONObject info) {
        // A null receiver only reads the sticky battery broadcast, without registering; when none
        // exists the result is null and the battery fields are left out.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        try {
            if (battery != null) {
                // The raw level, not scaled to a percentage; -1 means unknown.
                info.put("battery", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
                // Any nonzero plug type counts as charging.
                info.put("charging", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
            }
            // Added even without a battery intent; -1 when the setting is missing.
            info.put("brightness", Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1));
        } catch (JSONException ignored) {
        }
        return info;
    }
}
