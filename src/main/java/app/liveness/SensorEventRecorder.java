package app.liveness;

import android.content.Context;
import android.hardware.SensorEvent;

/**
 * Records every value of its sensor's events from construction on, one event per sampling gate.
 */
public class SensorEventRecorder extends SensorRecorder {

    public SensorEventRecorder(Context context, int type, String typeName, long startTime) {
        super(context, type, typeName, startTime);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (shouldSample(System.currentTimeMillis())) {
            for (float value : event.values) {
                recordSample(value);
            }
        }
    }
}
