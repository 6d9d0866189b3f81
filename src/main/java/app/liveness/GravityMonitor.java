package app.liveness;

import core.LivenessUtils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Gravity monitor that reports readiness while the last Y axis reading is at
 * least 7.
 *
 * <p>The check is given up when, more than five seconds after start, the
 * highest Y reading seen is still at most 0.01.
 */
public class GravityMonitor extends SensorRecorder {
    private float peakY;
    private float lastY;
    private long startTime;
    private boolean gaveUp;

    public GravityMonitor(Context context, long monitorStartTime) {
        super(context, Sensor.TYPE_GRAVITY, LivenessUtils.decode("==Qe0lmdhJ3ZxxQe0lmdhJ3Z"), monitorStartTime);
    }

    /**
     * Indicates whether the gravity reading allows further processing.
     *
     * @return {@code true} if the sensor is not available, the check has been
     * given up, or the last Y reading is at least 7.
     */
    public boolean isReady() {
        // A missing sensor or a check that was given up never blocks processing.
        if (sensor == null || gaveUp) {
            return true;
        } else {
            // Once gaveUp is set it stays true. After 5000 ms, a peak of at most 0.01 means no
            // positive Y reading arrived.
            if (System.currentTimeMillis() - startTime > 5000 && peakY <= 0.01) {
                gaveUp = true;
            }
            // Gravity values are in m/s², so 7 lies below the roughly 9.81 an upright device
            // reports.
            return lastY >= 7;
        }
    }

    @Override
    public void start() {
        started = true;
        resetBuffer();
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        super.onSensorChanged(event);
        // values[1] is the Y axis.
        lastY = event.values[1];
        if (event.values[1] > peakY) {
            peakY = event.values[1];
        }
    }
}
