package app.liveness;

import core.LivenessUtils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records readings from a single hardware sensor during a monitoring session.
 *
 * <p>Samples are appended to an internal {@link StringBuilder} using a
 * locale-independent decimal format. Sampling is limited in two ways: a
 * minimum time between samples and a maximum total number of samples. The
 * recorder also exposes a simple gate function used to decide when a sample
 * can be appended.
 */
public class SensorRecorder implements SensorEventListener {

    /** Human readable name for the sensor, captured in diagnostics. */
    public String name = LivenessUtils.decode("y92cuV2cy92cuV2c");

    /** The currently bound sensor, or <code>null</code> when unavailable. */
    protected Sensor sensor = null;

    /** Maximum number of samples captured in a single session. */
    int maxSamples = 512;

    /** Registered sampling period for the sensor event stream. */
    protected int samplingPeriodUs = 100000;

    /** Timestamp of the last accepted sample, used by the sampling gate. */
    protected Long lastSampleTime = null;

    /** Buffered values representing collected sensor samples. */
    private StringBuilder buffer;

    /** Formatter used for producing stable decimal values. */
    private final DecimalFormat formatter = new DecimalFormat(
            LivenessUtils.decode("=MyIj4yIxMyIj4yI"),
            new DecimalFormatSymbols(Locale.ENGLISH));

    /** Number of samples appended since the recorder was started. */
    private int sampleCount;

    /** The monitor's start time, given at construction. */
    long monitorStartTime = 0;

    /** System sensor service used as the registration backend. */
    protected SensorManager sensorManager;

    /** Set by start. */
    protected boolean started;

    /**
     * Creates a recorder using the default sampling period.
     *
     * @param context   application context used to resolve the sensor manager
     * @param type      Android sensor type constant passed to
     *                  {@link SensorManager#getDefaultSensor(int)}
     * @param typeName  human readable name assigned to diagnostics
     * @param startTime the monitor's start time
     */
    public SensorRecorder(Context context, int type, String typeName, long startTime) {
        // Registration reads samplingPeriodUs, so this constructor always registers with the
        // default of 100000 µs.
        registerSensor(context, type, typeName);
        monitorStartTime = startTime;
    }

    /**
     * Creates a recorder with a caller-defined sampling period in microseconds.
     *
     * @param context           application context used to resolve the sensor
     *                          manager
     * @param type              Android sensor type constant
     * @param typeName          human readable name assigned to diagnostics
     * @param startTime         the monitor's start time
     * @param samplingPeriodUs  requested sampling period in microseconds
     */
    public SensorRecorder(Context context, int type, String typeName, long startTime, int samplingPeriodUs) {
        // This must stay before registerSensor, because registration reads this field. Swapping
        // the two lines would register with the default 100000 µs instead.
        this.samplingPeriodUs = samplingPeriodUs;
        registerSensor(context, type, typeName);
        monitorStartTime = startTime;
    }

    /**
     * The buffer is replaced, not cleared. sampleCount is not reset here, so the sample cap keeps
     * counting samples appended before the reset.
     */
    public void resetBuffer() {
        buffer = new StringBuilder();
    }

    public void registerSensor(Context context, int type, String typeName) {
        name = typeName;
        sensorManager = (SensorManager) (context.getSystemService(Context.SENSOR_SERVICE));
        // If the device has no sensor of this type, sensor stays null. Elsewhere a null sensor
        // means "unavailable".
        sensor = sensorManager.getDefaultSensor(type);
        if ((sensor != null)) {
            try {
                sensorManager.registerListener(this, sensor, samplingPeriodUs);
            } catch (Exception exception) {
                // A failed registration is treated like a missing sensor, so the later sensor ==
                // null checks cover both cases.
                sensor = null;
            }
        }
    }

    /**
     * Decides whether a sample with the given timestamp can be appended.
     *
     * <p>A sample is accepted when there was none before or when more than
     * 70% of the configured sampling period has passed since the last
     * accepted one; the timestamp is then remembered.
     *
     * @return true when a sample can be appended
     */
    public boolean shouldSample(long timestampMs) {
        // The timestamp is in milliseconds and the period in microseconds. With the default 100000
        // µs the threshold is 100 ms * 0.7 = 70 ms: a sample 71 ms after the last accepted one
        // passes, one at 70 ms does not. Rejected samples leave lastSampleTime unchanged.
        if (lastSampleTime == null || (timestampMs - lastSampleTime) > samplingPeriodUs / 1000d * 0.7) {
            lastSampleTime = timestampMs;
            return true;
        } else {
            return false;
        }
    }
    /**
     * Appends one sample to the internal buffer.
     *
     * @param value scalar sample value to record
     */
    public synchronized void recordSample(float value) {
        // The check runs before the increment, so appending stops only once sampleCount is greater
        // than maxSamples.
        if (sampleCount > maxSamples) {
            return;
        }
        // The buffer is created lazily, so recording works even when resetBuffer or stop was never
        // called.
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        // English symbols keep the decimal separator the same whatever the device locale.
        String stringValue = formatter.format(value);
        buffer.append(stringValue).append(LivenessUtils.decode("==ALxxAL"));
        sampleCount++;
    }

    public String getSensorDescription() {
        String description;
        if (sensor == null) {
            description = LivenessUtils.decode("=UGbiFGbpFmdh5WdxUGciFGcpFmdh5Wd");
        } else {
            description = sensor.toString();
        }
        return description;
    }

    /**
     * Returns the buffered samples as a single string.
     *
     * @return the recorded samples or a fixed string when nothing was buffered
     */
    public String getData() {
        // A null buffer only happens before any reset or recording. After stop() the buffer is an
        // empty builder, so an empty string is returned instead.
        if (buffer == null) {
            return LivenessUtils.decode("==AbsVnbxxAcsVnc");
        } else {
            String data = buffer.toString();
            if (data.endsWith(LivenessUtils.decode("==ALxxAL"))) {
                // When the data ends with the separator appended after each sample, one character
                // is removed from the end.
                data = data.substring(0, data.length() - 1);
            }
            return data;
        }
    }

    /** Starts a recording with an empty buffer. */
    public void start() {
        started = true;
        resetBuffer();
    }

    /** The sensor and the time since the monitor's start (monitorStartTime), at the beginning. */
    public JSONObject beginInfo() {
        return info("sensor", getSensorDescription());
    }

    /** The recorded samples and the time since the monitor's start (monitorStartTime), at the end. */
    public JSONObject endInfo() {
        return info("data", getData());
    }

    private JSONObject info(String key, String value) {
        JSONObject info = new JSONObject();
        try {
            info.put(key, value);
            info.put("time", System.currentTimeMillis() - monitorStartTime);
        } catch (JSONException ignored) {
        }
        return info;
    }

    /**
     * Stops listening to the sensor and clears the buffered samples.
     */
    public void stop() {
        // Unregister failures are swallowed so that the buffer and the sampling gate below are
        // still reset.
        try {
            if (sensor != null && sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Exception ex) {
        }
        resetBuffer();
        // With no previous timestamp, the first sample after a restart is always accepted by
        // shouldSample.
        lastSampleTime = null;
    }

    /** Sensor values are ignored by the base recorder. */
    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    /** Accuracy updates are accepted and ignored by the base recorder. */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
