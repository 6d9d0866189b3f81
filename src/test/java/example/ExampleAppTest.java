/*
 * Runs the calls an app makes against the shared loopback StubServer. It points the liveness SDK
 * at the server, starts init, and polls the server for the init request, then checks a device-info
 * JSON and the native library flag. Last, it runs a DispatchRunnable inline to read the SDK
 * version through a ResultSink.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aai.security.AAIDVID;
import aai.telemetry.AAITelemetryJNI;
import android.app.Application;
import app.dispatch.DispatchRunnable;
import app.liveness.LivenessSdk;
import channel.ResultSink;
import config.SalesInitRequest;
import core.LivenessUtils;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/**
 * The README's example: the calls an app makes, against the stub server on loopback.
 * Run alone with: mvn -q test -Dtest=ExampleAppTest
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {

    @Test
    public void anAppInitsTheSdkAndReadsDeviceInfo() throws Exception {
        StubServer server = StubServer.shared();
        // Must come before init, so the init request goes to the loopback server.
        LivenessUtils.setServerUrl(server.url());
        Application app = RuntimeEnvironment.getApplication();

        LivenessSdk.init(new SalesInitRequest(1, "Indonesia", "Jakarta"), app);
        JSONObject info = null;
        // Polls up to 200 × 50 ms = 10 s; matching on city skips init requests that other tests
        // sent to the shared server.
        for (int i = 0; i < 200 && info == null; i++) {
            for (StubServer.Request request : server.received("/liveness/init")) {
                JSONObject sent = new JSONObject(request.text());
                if ("Jakarta".equals(sent.optString("city"))) info = sent;
            }
            Thread.sleep(50);
        }
        // The test expects init to send "id" as the area for Indonesia.
        assertEquals("id", info.getString("area"));

        JSONObject device = new JSONObject(AAIDVID.buildDeviceInfo(app, "dvid-1"));
        assertEquals("dvid-1", device.getString("localDeviceId"));
        System.out.println("init info sent: " + info + "\ndevice info: " + device);

        // The build joins Java, Kotlin and the native stand-in.
        assertTrue(AAITelemetryJNI.libraryLoaded);
        List<Object> replies = new ArrayList<>();
        ResultSink sink = replies::add;
        // run() is called directly on this thread, so the sink has its reply before the assertion.
        new DispatchRunnable(9, sink, LivenessSdk.getSDKVersion()).run();
        assertEquals(List.of("4.1.7"), replies);
    }
}
