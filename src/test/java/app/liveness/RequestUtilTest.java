/*
 * Tests RequestUtil's submit calls against the stub server. Text, byte and multipart file bodies
 * arrive unchanged at the path for each RequestType, and the response carries the server's
 * transaction id. A wrong base URL yields 404, and submitText leaves a tracked event file. setUp
 * clears the server and initialises the SDK so each test reads only its own requests.
 */
package app.liveness;

import static org.junit.Assert.*;

import android.util.Pair;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import config.InitRequest;
import constants.EventType;
import core.LivenessUtils;
import net.HttpResponse;
import stubserver.StubServer;
import track.TrackCallback;

@RunWith(RobolectricTestRunner.class)
public class RequestUtilTest {
    private StubServer server;
    private final TrackCallback session = new TrackCallback("liveness-session");

    @Before
    public void setUp() throws Exception {
        server = StubServer.shared();
        server.clear();
        LivenessUtils.setServerUrl(server.url());
        LivenessSdk.init(new InitRequest(1), RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the expected id the same way the server does: SHA-256 of the body in lowercase hex,
     * two digits per byte, cut to the first 16 characters (8 bytes).
     */
    private static String transactionId(byte[] body) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b));
        return hex.substring(0, 16);
    }

    @Test
    public void submitTextReachesServerAndIsTracked() throws Exception {
        Pair<HttpResponse, Integer> result = RequestUtil.submitText(RequestType.DETECTION, "hello", session);
        assertEquals(200, result.first.code);
        assertEquals(transactionId("hello".getBytes(StandardCharsets.UTF_8)),
                new JSONObject(result.first.body).getString("transactionId"));
        // The Integer beside the response is only checked to be non-negative.
        assertTrue(result.second >= 0);
        assertEquals("hello", server.received("/liveness/detection").get(0).text());

        // The expected file-name prefix is this fixed string lowercased plus an underscore.
        // Tracking writes after submitText returns, so the directory is polled for up to about 10
        // seconds.
        String prefix = "==QZj5WYtJ3bmJXZw91ay92d0VmbxxQZj5WYtJ3cmJXZw91cy92d0Vmc".toLowerCase() + "_";
        File dir = new File(AnalyticsManager.getInstance().getApplicationContext().getFilesDir(),
                EventType.MIXED_EVENT.directoryName);
        boolean tracked = false;
        for (int i = 0; i < 200 && !tracked; i++) {
            String[] names = dir.list();
            for (int j = 0; names != null && j < names.length; j++) tracked |= names[j].startsWith(prefix);
            if (!tracked) Thread.sleep(50);
        }
        assertTrue(tracked);
    }

    @Test
    public void submitBytesFileAndErrors() throws Exception {
        byte[] bytes = {1, 2, 3, 4, 5};
        Pair<HttpResponse, Integer> result = RequestUtil.submitBytes(RequestType.LOG, bytes, session);
        assertArrayEquals(bytes, server.received("/liveness/log").get(0).body);
        assertEquals(transactionId(bytes), new JSONObject(result.first.body).getString("transactionId"));

        result = RequestUtil.submitFile(RequestType.DETECTION, "image", "face.jpg", bytes, session);
        byte[] sent = server.received("/liveness/detection").get(0).body;
        // ISO-8859-1 maps each byte to one char, so the multipart header can be searched whatever
        // binary bytes surround it. The size in the response must equal the whole multipart body
        // length.
        assertTrue(new String(sent, StandardCharsets.ISO_8859_1).contains("name=\"image\"; filename=\"face.jpg\""));
        assertEquals(sent.length, new JSONObject(result.first.body).getInt("size"));

        // The extra path makes the request miss the server's routes. The base URL is restored
        // right after so later calls reach them again.
        LivenessUtils.setServerUrl(server.url() + "/missing");
        assertEquals(404, RequestUtil.submitText(RequestType.DETECTION, "x", session).first.code);
        LivenessUtils.setServerUrl(server.url());

        // Hidden values stop these: the HTTP method of submitRequest and the digest name of computeFileMd5.
        result = RequestUtil.submitRequest(server.url() + "/liveness/detection", "x", session);
        // submitRequest reports −1 here in place of a server status.
        assertEquals(-1, result.first.code);
        File file = File.createTempFile("md5", ".bin");
        Files.write(file.toPath(), bytes);
        assertNull(RequestUtil.computeFileMd5(file));
    }
}
