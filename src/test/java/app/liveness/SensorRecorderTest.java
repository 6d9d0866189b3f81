/*
 * Tests SensorRecorder and its variants with Robolectric's sensor shadows. It covers the sampling
 * gate and sample cap, events reaching SensorEventRecorder and PageRecorder, PageRecorder stopping
 * itself and calling its listener once it has enough samples, and GravityMonitor's readiness from
 * gravity readings. add registers a shadow sensor and send delivers one event to every listener
 * registered for that sensor, so recorders created after add receive it.
 */
package app.liveness;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorRecorderTest {
    private Application app;
    private SensorManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(manager).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    @Test
    public void samplingGateCapAndData() {
        SensorRecorder recorder = new SensorRecorder(app, Sensor.TYPE_LIGHT, "light", 0);
        // A sample needs more than 70 ms since the last accepted one: 1000 passes and 1070 fails.
        // 1071 passes, which shows the rejected call at 1070 did not move the reference time.
        assertTrue(recorder.shouldSample(1000));
        assertFalse(recorder.shouldSample(1070));
        assertTrue(recorder.shouldSample(1071));

        // The cap stops appending after maxSamples + 1 values.
        SensorRecorder full = new SensorRecorder(app, Sensor.TYPE_LIGHT, "light", 0);
        SensorRecorder capped = new SensorRecorder(app, Sensor.TYPE_LIGHT, "light", 0);
        SensorRecorder below = new SensorRecorder(app, Sensor.TYPE_LIGHT, "light", 0);
        // full receives 600 values, capped 513 (0 to 512) and below 512. full equals capped and
        // differs from below, so exactly 513 values are kept.
        for (int i = 0; i < 600; i++) {
            full.recordSample(i);
            if (i <= 512) capped.recordSample(i);
            if (i < 512) below.recordSample(i);
        }
        assertEquals(capped.getData(), full.getData());
        assertNotEquals(below.getData(), full.getData());
        // Stopping clears the recorded data to an empty string.
        full.stop();
        assertEquals("", full.getData());
    }

    @Test
    public void recordersAndPageListener() throws Exception {
        Sensor gyroscope = add(Sensor.TYPE_GYROSCOPE);
        Sensor light = add(Sensor.TYPE_LIGHT);
        // A light event of 12.5 produces the same data as recording 12.5 directly. Begin info
        // names the sensor by its toString, and end info holds the data.
        SensorEventRecorder events = new SensorEventRecorder(app, Sensor.TYPE_LIGHT, "light", 0);
        SensorRecorder reference = new SensorRecorder(app, Sensor.TYPE_LIGHT, "light", 0);
        send(light, 12.5f);
        reference.recordSample(12.5f);
        assertEquals(reference.getData(), events.getData());
        assertEquals(light.toString(), events.beginInfo().getString("sensor"));
        assertEquals(reference.getData(), events.endInfo().getString("data"));

        int[] stops = new int[1];
        PageRecorder page = new PageRecorder(app, Sensor.TYPE_GYROSCOPE, "gyro", 0);
        page.setListener(() -> stops[0]++);
        page.maxSamples = 2;
        // Before startRecording the event is ignored, so the data equals that of a fresh recorder,
        // whose name does not affect its data.
        send(gyroscope, 1, 2, 3);
        assertEquals(new SensorRecorder(app, Sensor.TYPE_GYROSCOPE, "g", 0).getData(), page.getData());
        page.startRecording();
        // After start, one event with three values and maxSamples 2 records all three, calls the
        // listener once and clears started.
        send(gyroscope, 1, 2, 3);
        assertEquals(1, stops[0]);
        assertFalse(page.started);
        SensorRecorder three = new SensorRecorder(app, Sensor.TYPE_GYROSCOPE, "g", 0);
        three.recordSample(1);
        three.recordSample(2);
        three.recordSample(3);
        assertEquals(three.getData(), page.getData());
    }

    @Test
    public void gravityReadiness() {
        // With no gravity sensor registered, the monitor reports ready at once.
        assertTrue(new GravityMonitor(app, 0).isReady());

        Sensor gravity = add(Sensor.TYPE_GRAVITY);
        GravityMonitor monitor = new GravityMonitor(app, 0);
        monitor.start();
        // A y reading of 3 is not enough for readiness, while 9.5 is.
        send(gravity, 0, 3, 0);
        assertFalse(monitor.isReady());
        send(gravity, 0, 9.5f, 0);
        assertTrue(monitor.isReady());

        // Never started, so its start time is 0: more than 5 s have passed with no positive
        // reading, and the check is given up after this call.
        GravityMonitor idle = new GravityMonitor(app, 0);
        assertFalse(idle.isReady());
        assertTrue(idle.isReady());
    }
}
