/*
 * Samples are counted per value, not per event. Once the count passes maxSamples, recording stops
 * and the listener runs; it stays stopped until startRecording.
 */
package app.liveness;

import android.content.Context;
import android.hardware.SensorEvent;

/**
 * Records its sensor's values between startRecording and stopRecording. When the sample cap is
 * passed, recording stops and the listener runs.
 */
public class PageRecorder extends SensorRecorder {
    private Runnable listener;
    private int recorded;

    public PageRecorder(Context context, int type, String typeName, long startTime) {
        super(context, type, typeName, startTime);
    }

    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    public synchronized void startRecording() {
        // Resets the count, so each recording gets a full cap.
        recorded = 0;
        start();
    }

    public synchronized void stopRecording() {
        started = false;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (!started || !shouldSample(System.currentTimeMillis())) return;
        for (float value : event.values) {
            recordSample(value);
        }
        // For example, an accelerometer event adds 3.
        recorded += event.values.length;
        // Strictly greater: with a cap of 9 and 3 values per event, the stop comes on the fourth
        // event, at 12.
        if (recorded > maxSamples) {
            stopRecording();
            // Runs while this recorder's lock is held.
            if (listener != null) listener.run();
        }
    }
}
