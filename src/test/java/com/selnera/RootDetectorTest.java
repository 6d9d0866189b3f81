/*
 * Robolectric test of RootDetector driven by remote config served from the shared StubServer
 * through RootRoutes. The test binds RDService directly to the app, installs a package, and maps a
 * temp file so that its path counts as present in several checks. Each runDetection result is a
 * decimal string of OR-ed bits, and the expected values are built from the same bits, with 0x8
 * only when an executable PATH directory exists. Changing or removing the served configs then
 * shows which bits depend on them.
 */
package com.selnera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;

import com.datavisor.vangogh.face.DVTokenClient;
import com.datavisor.vangogh.service.RDService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.Reference;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.RootRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {

    @Test
    public void detectionFollowsFetchedConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Points the SDK at the loopback server, where the remote-config route answers from
        // RootRoutes.
        DVTokenClient.getInstance(app).setDVCustomDomain(StubServer.shared().url());
        IBinder binder = Robolectric.buildService(RDService.class).create().get().onBind(new Intent());
        // bindService for RDService now returns this binder and calls onServiceConnected at once,
        // so detection runs without a real service process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RDService.class), binder);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // Only com.example.rooted is installed; com.example.other stays absent, so only the first
        // shows in collectInfo.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.rooted";
        shadowOf(app.getPackageManager()).installPackage(installed);

        // Sixteen zero bytes are enough for a file that exists and can be mapped.
        File su = File.createTempFile("rootsu", ".bin");
        try (FileOutputStream out = new FileOutputStream(su)) {
            out.write(new byte[16]);
        }
        // mapped, so the service also sees it among its process's mapped files (bit 1)
        MappedByteBuffer mapped;
        // The mapping stays valid after the channel closes; reachabilityFence further down keeps
        // the buffer alive until the checks end.
        try (FileChannel channel = FileChannel.open(su.toPath())) {
            mapped = channel.map(FileChannel.MapMode.READ_ONLY, 0, 16);
        }
        String absent = su.getPath() + ".absent";
        // hidden config keys are "" as written
        RootRoutes.put("", new JSONObject().put("", new JSONArray()
                .put(su.getPath()).put("com.example.rooted").put("com.example.other")).toString());
        RootRoutes.put("magisk", "{\"enabled\":true}");

        // The first PATH entry that exists and is executable sets bit 0x8 and becomes the detail;
        // with none, the detail names the temp file.
        String pathDir = null;
        for (String dir : System.getenv("PATH").split(":")) {
            File f = new File(dir, "");
            if (f.exists() && f.canExecute()) {
                pathDir = f.getAbsolutePath();
                break;
            }
        }
        long inPath = pathDir != null ? 0x8 : 0;
        String detail = new JSONObject().put("", pathDir != null ? pathDir : su.getPath()).toString();

        RootDetector detector = RootDetector.getInstance(app);
        JSONObject result = detector.runDetection(true);
        // With a PATH directory found this is 0x2|0x8|0x10|0x20 = 58; runDetection(false) expects
        // only 0x2|0x8 = 10.
        assertEquals(String.valueOf(0x2 | inPath | 0x10 | 0x20), result.getString("result"));
        assertEquals(detail, result.getString("detailedInfo"));
        assertEquals(String.valueOf(0x2 | inPath), detector.runDetection(false).getString("result"));
        JSONObject info = new JSONObject(detector.collectInfo());
        assertEquals("[\"com.example.rooted\"]", info.getJSONArray("").toString());
        assertEquals(Build.TAGS, info.getString("tags"));

        // With only a missing path configured, only the PATH bit is left, in both modes.
        RootRoutes.put("", new JSONObject().put("", new JSONArray().put(absent)).toString());
        assertEquals(String.valueOf(inPath), detector.runDetection(false).getString("result"));
        assertEquals(String.valueOf(inPath), detector.runDetection(true).getString("result"));

        // Removing both configs makes the route answer 404, and the detector reports result "0"
        // with detail "empty".
        RootRoutes.put("", null);
        RootRoutes.put("magisk", null);
        assertEquals("{\"result\":\"0\",\"detailedInfo\":\"empty\"}", detector.runDetection(false).toString());
        assertEquals("empty", detector.collectInfo());
        Reference.reachabilityFence(mapped);
        su.delete();
    }
}
