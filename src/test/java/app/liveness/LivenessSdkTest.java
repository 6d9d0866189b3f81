/*
 * Tests LivenessSdk setup against a shared StubServer. Init posts one record per area to
 * /liveness/init. The SDK then applies the server's answer: on-premise mode, report flags, frame
 * config, and the pin read through RequestUtil. Camera choice follows DetectionConfig.cameraType
 * and the device type, and config fields travel as request headers. setUp clears the server's
 * records, points LivenessUtils at it and forgets the cached front camera id, so each test sees
 * only its own requests and camera lookups.
 */
package app.liveness;

import static org.junit.Assert.*;

import android.app.Application;
import android.hardware.Camera;
import android.util.Base64;
import android.util.Pair;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import config.DetectionConfig;
import config.InitRequest;
import config.SalesInitRequest;
import core.LivenessUtils;
import device.CameraIds;
import model.DeviceType;
import net.HttpResponse;
import stubserver.StubServer;
import track.TrackCallback;

@RunWith(RobolectricTestRunner.class)
public class LivenessSdkTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.shared();
        server.clear();
        LivenessUtils.setServerUrl(server.url());
        app = RuntimeEnvironment.getApplication();
        CameraIds.frontCameraId = null;
    }

    /**
     * Earlier init requests stay recorded within a test, so every one is scanned for the requested
     * area. Polling runs up to 200 × 50 ms, about 10 seconds.
     */
    private JSONObject awaitInit(String area) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (StubServer.Request request : server.received("/liveness/init")) {
                JSONObject info = new JSONObject(request.text());
                if (area.equals(info.getString("area"))) return info;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no init info for area " + area);
    }

    /** The server's token is its pin prefix plus a hash of package and area; the SDK strips the prefix. */
    private void awaitPin(String area) throws Exception {
        // Base64 with NO_WRAP keeps the encoded digest on one line, so it compares exactly with
        // the stored id. The final assert makes a timeout fail with both values shown.
        String pin = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest((app.getPackageName() + "/" + area).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        for (int i = 0; i < 200 && !pin.equals(RequestUtil.getSanitizedId()); i++) Thread.sleep(50);
        assertEquals(pin, RequestUtil.getSanitizedId());
    }

    @Test
    public void initUploadsInitInfoAndKeepsTheAnswer() throws Exception {
        // InitRequest(9) with a custom URL sends area centralData with empty country and city and
        // result true, and switches on-premise mode on.
        InitRequest plain = new InitRequest(9);
        plain.useCustomUrl = true;
        LivenessSdk.init(plain, app);
        JSONObject info = awaitInit("centralData");
        assertEquals("", info.getString("country"));
        assertEquals("", info.getString("city"));
        assertTrue(info.getBoolean("result"));
        assertTrue(LivenessUtils.isOnPremiseMode());
        awaitPin("centralData");

        // The count taken before the call proves that InitRequest(0) throws without posting
        // anything.
        int sent = server.received("/liveness/init").size();
        assertThrows(NullPointerException.class, () -> LivenessSdk.init(new InitRequest(0), app));
        assertEquals(sent, server.received("/liveness/init").size());

        // A later SalesInitRequest sends its country and city under area id with result false, and
        // switches on-premise mode back off.
        LivenessSdk.init(new SalesInitRequest(1, "Indonesia", "Jakarta"), app);
        info = awaitInit("id");
        assertEquals("Indonesia", info.getString("country"));
        assertEquals("Jakarta", info.getString("city"));
        assertFalse(info.getBoolean("result"));
        assertEquals(LivenessSdk.getSDKVersion(), info.getString("sdkVersion"));
        // The events array must contain this fixed encoded entry exactly as the SDK sent it.
        assertTrue(info.getJSONArray("events").toString().contains("5V2SjlGdhR3c5V2SjlGdhR3c"));
        assertFalse(LivenessUtils.isOnPremiseMode());

        awaitPin("id");
        // The server's answer is applied by the time the pin arrives, so the RPT_FRAME flag and
        // the frame config of 24 can be checked here.
        assertTrue(LivenessUtils.isEnabled("RPT_FRAME"));
        assertEquals(24, LivenessUtils.getFrameConfig());
    }

    @Test
    public void cameraChoiceAndSupport() {
        LivenessSdk.init(new InitRequest(1), app);
        // With no cameras registered the support check fails and records DEVICE_NOT_SUPPORT.
        assertFalse(LivenessSdk.isDeviceSupportLiveness());
        assertEquals(ErrorCode.DEVICE_NOT_SUPPORT, ErrorManager.getErrorCode());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // The cached front id and the error code are cleared so the next calls search the new
        // cameras again, and the null check sees only their result.
        CameraIds.frontCameraId = null;
        ErrorManager.setErrorCode(null);
        DetectionConfig config = ConfigHolder.getConfig();
        config.cameraType = 1;
        ConfigHolder.setConfig(config);
        // cameraType 1 picks the front-facing id 1 and cameraType 2 the back id 0. Changing the
        // config object after setConfig still takes effect, because ConfigHolder returns that same
        // object.
        assertEquals(1, LivenessSdk.getCameraId());
        assertTrue(LivenessSdk.isDeviceSupportLiveness());
        assertNull(ErrorManager.getErrorCode());

        config.cameraType = 2;
        assertEquals(0, LivenessSdk.getCameraId());
        config.cameraType = 0;
        // On a PHONE, cameraType 0 throws, while on an EMULATOR it gives 0. Device type and
        // cameraType are restored afterwards because they live in shared state.
        assertThrows(NullPointerException.class, LivenessSdk::getCameraId);
        LivenessSdk.setDeviceType(DeviceType.EMULATOR);
        assertEquals(0, LivenessSdk.getCameraId());
        LivenessSdk.setDeviceType(DeviceType.PHONE);
        config.cameraType = 1;
    }

    @Test
    public void licenceIsRefused() {
        assertEquals("LICENSE_REFUSED", LivenessSdk.setLicenseAndCheck("any"));
    }

    @Test
    public void configAndPluginPlatformGoWithTheRequests() {
        LivenessSdk.init(new InitRequest(1), app);
        LivenessSdk.setPluginPlatform("flutter-2.1");
        // A 201-character platform does not replace the earlier value, so the header below still
        // reads flutter-2.1.
        LivenessSdk.setPluginPlatform(new String(new char[201]).replace('\0', 'x'));
        DetectionConfig config = ConfigHolder.getConfig();
        config.tag = "kyc";
        config.userId = "user-7";
        config.traceId = "trace-9";
        ConfigHolder.setConfig(config);
        assertSame(config, ConfigHolder.getConfig());

        // The request carries plugin platform, tag, user id and trace id as headers. The user id
        // is also copied into SdkBase.boundUserId.
        Pair<HttpResponse, Integer> result = RequestUtil.submitText(RequestType.DETECTION, "{}", new TrackCallback("s1"));
        assertEquals(200, result.first.code);
        StubServer.Request request = server.received("/liveness/detection").get(0);
        assertEquals("flutter-2.1", request.header("pluginPlatform"));
        assertEquals("kyc", request.header("tag"));
        assertEquals("user-7", request.header("userId"));
        assertEquals("trace-9", request.header("traceId"));
        assertEquals("user-7", ai.advance.sdk.SdkBase.boundUserId);
    }
}
