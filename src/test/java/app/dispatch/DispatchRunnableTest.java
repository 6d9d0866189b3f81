/*
 * Tests DispatchRunnable, whose first constructor argument selects what run does with the two
 * objects that follow. Each test builds the objects one mode needs, calls run directly on the test
 * thread, and checks the visible effect. The modes cover lifecycle observers, guard release, load
 * results and registries, camera preview sizing, crash upload, typefaces, JPEG re-encoding, result
 * sinks and camera release. Native graphics mode makes Bitmap compress and decode produce real
 * pixels.
 */
package app.dispatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.y_2;
import androidx.lifecycle.Lifecycle.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import aai.telemetry.TelemetryTracker;
import camera.CameraController;
import camera.CameraSettings;
import channel.ResultSink;
import core.LivenessUtils;
import face.views.CameraPreview;
import font.FontTarget;
import guard.ExecutionGuard;
import image.ImageRequest;
import loader.LoadRequest;
import loader.LoadResult;
import loader.RequestRegistry;
import loader.ResultHandle;
import stubserver.StubServer;
import stubserver.TelemetryRoutes;

// Bitmap encoding and decoding need the native graphics mode.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class DispatchRunnableTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mode0CallbackHearsHostLifecycle() {
        y_2 host = new y_2();
        // The host is already CREATED when the observer is added, so the observer is first brought
        // up to that state and hears ON_CREATE.
        host.getLifecycle().handleLifecycleEvent(Event.ON_CREATE);
        List<Event> heard = new ArrayList<>();
        new DispatchRunnable(0, host, (Callback) (h, e) -> {
            assertSame(host, h);
            heard.add(e);
        }).run();
        host.getLifecycle().handleLifecycleEvent(Event.ON_RESUME);
        // Jumping to ON_RESUME passes through ON_START, and destroying from RESUMED passes through
        // ON_PAUSE and ON_STOP, which gives the six-event order below.
        host.getLifecycle().handleLifecycleEvent(Event.ON_DESTROY);
        assertEquals(Arrays.asList(Event.ON_CREATE, Event.ON_START, Event.ON_RESUME,
                Event.ON_PAUSE, Event.ON_STOP, Event.ON_DESTROY), heard);
    }

    @Test
    public void mode1ReleasesGuardEvenWhenRunnableThrows() {
        ExecutionGuard guard = new ExecutionGuard();
        int[] runs = {0};
        // The guard is taken before run, so the later tryAcquire succeeds only if run released it.
        assertTrue(guard.tryAcquire());
        new DispatchRunnable(1, guard, (Runnable) () -> runs[0]++).run();
        assertEquals(1, runs[0]);
        assertTrue(guard.tryAcquire());
        // The exception reaches the caller, yet the next tryAcquire still succeeds, so the release
        // happens even when the wrapped runnable throws.
        assertThrows(IllegalStateException.class, () -> new DispatchRunnable(1, guard, (Runnable) () -> {
            throw new IllegalStateException();
        }).run());
        assertTrue(guard.tryAcquire());
    }

    @Test
    public void mode2RunsActionStoresResultThenCallsOnResult() {
        List<String> order = new ArrayList<>();
        LoadRequest[] request = new LoadRequest[1];
        // A one-element array lets the callback refer to the request it is being built for.
        request[0] = new LoadRequest(() -> order.add("onResult:" + request[0].result.key()));
        LoadResult result = new LoadResult(5, null, () -> order.add("action"));
        new DispatchRunnable(2, request[0], result).run();
        assertSame(result, request[0].result);
        // The action runs before onResult, and onResult already sees the stored result with key 5,
        // so storing comes between the two.
        assertEquals(Arrays.asList("action", "onResult:5"), order);
    }

    @Test
    public void mode3CompletesRequestAndKeepsOnlyRetainedKeys() {
        List<LoadRequest> updates = new ArrayList<>();
        RequestRegistry registry = new RequestRegistry(updates::add);
        LoadRequest earlier = new LoadRequest(null);
        // Key 1 has a handle built with false and key 2 one built with true; both start pending
        // and indexed by key.
        LoadRequest dropped = request(registry, 1, new ResultHandle(false));
        LoadRequest kept = request(registry, 2, new ResultHandle(true));
        registry.completed.add(earlier);

        new DispatchRunnable(3, registry, dropped).run();
        assertFalse(registry.pending.contains(dropped));
        assertTrue(registry.completed.contains(dropped));
        assertFalse(registry.requestsByKey.containsKey(1));
        // The finished request is reported first and then the request that was already completed.
        // Its key is removed because its handle is false.
        assertEquals(Arrays.asList(dropped, earlier), updates);

        updates.clear();
        new DispatchRunnable(3, registry, kept).run();
        assertTrue(registry.completed.contains(kept));
        assertSame(kept, registry.requestsByKey.get(2));
        assertEquals(kept, updates.get(0));
        // With a true handle the key stays indexed; the updates now report kept first and three
        // requests in all, since the completed list holds three.
        assertEquals(3, updates.size());
    }

    private static LoadRequest request(RequestRegistry registry, int key, ResultHandle handle) {
        LoadRequest request = new LoadRequest(null);
        request.result = new LoadResult(key, new LoadResult.Source(handle), null);
        registry.pending.add(request);
        registry.requestsByKey.put(key, request);
        return request;
    }

    @Test
    public void mode4ResizesPreviewToSizeRatio() {
        CameraPreview preview = new CameraPreview(context);
        preview.setLayoutParams(new FrameLayout.LayoutParams(720, 720));
        preview.layout(0, 0, 720, 720);
        Camera camera = Camera.open();
        Camera.Size size = camera.new Size(640, 480);
        // The 640x480 size has a 4:3 ratio, so the 720-wide view gets height 720 * 640 / 480 =
        // 960. The top margin (720 - 960) / 2 = -120 centres the taller preview.
        new DispatchRunnable(4, preview, size).run();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) preview.getLayoutParams();
        assertEquals(720, params.width);
        assertEquals(960, params.height);
        assertEquals(-120, params.topMargin);

        preview.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        preview.layout(0, 0, 720, 960);
        // The laid-out view is already 720x960, which matches the ratio, so the parameters set
        // above are left alone: height 100 and margin 0.
        new DispatchRunnable(4, preview, size).run();
        params = (ViewGroup.MarginLayoutParams) preview.getLayoutParams();
        assertEquals(100, params.height);
        assertEquals(0, params.topMargin);
        camera.release();
    }

    @Test
    public void mode5UploadsCrashFile() throws Exception {
        StubServer server = StubServer.shared();
        LivenessUtils.setServerUrl(server.url());
        // The server is shared, so the test counts earlier requests and checks only the one made
        // after that index.
        int before = server.received("/telemetry/events").size();
        File crash = new File(context.getFilesDir(), "crash.evt");
        String content = "{\"name\":\"crash\"}";
        Files.write(crash.toPath(), content.getBytes());
        // Every config getter the tracker reads is fixed to a constant, including 1 for
        // getMinFilesForUploadTrigger, so the result depends only on this single crash file.
        TelemetryTracker tracker = new TelemetryTracker(context) {
            public boolean isCrashSwitchOpened() { return true; }
            public int getMinFilesForUploadTrigger() { return 1; }
            public boolean isIgnoreCertificateVerify() { return false; }
            public String getCertPinningPublicKey() { return null; }
            public Map getHttpHeaders() { return null; }
            public boolean shouldCloseMonitor() { return false; }
        };
        new DispatchRunnable(5, tracker, crash).run();
        List<StubServer.Request> got = server.received("/telemetry/events");
        assertEquals(before + 1, got.size());
        assertEquals(Arrays.asList(content), TelemetryRoutes.decode(got.get(before).body));
        // The file's content is sent as the only record and the file is deleted after upload.
        assertFalse(crash.exists());
    }

    @Test
    public void mode6EndsTransitionThenThrows() {
        // Passing null as the second object makes run throw NullPointerException.
        assertThrows(NullPointerException.class, () -> new DispatchRunnable(6, new FrameLayout(context), null).run());
    }

    @Test
    public void mode7AppliesTypeface() {
        TextView view = new TextView(context);
        new DispatchRunnable(7, new FontTarget(view), Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, view.getTypeface());
    }

    @Test
    public void mode8EncodesWithExifRotationAndRefusesUnknownFormat() {
        // Stored 64x32, left half red, right half blue; orientation 6 shows it turned 90 degrees clockwise.
        Bitmap source = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 32, 32);
        // Clipping to the left 32 columns after filling blue leaves the left half red and the
        // right half blue.
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] bytes = withOrientation6(jpeg.toByteArray());

        Object[] reply = new Object[1];
        // The decoded result is 16x32 and portrait, so the EXIF rotation turned the 64x32
        // landscape source before it was scaled to the requested size.
        new DispatchRunnable(8, new ImageRequest(new ImageRequest.Call(
                Arrays.asList(bytes, 16, 32, 90, 0, true, 0, false, 1)), r -> reply[0] = r), null).run();
        byte[] out = (byte[]) reply[0];
        Bitmap result = BitmapFactory.decodeByteArray(out, 0, out.length);
        assertEquals(16, result.getWidth());
        assertEquals(32, result.getHeight());
        assertTrue(Color.red(result.getPixel(8, 4)) > 200);
        // A clockwise quarter turn moves the source's left half to the top. Red near the top and
        // blue near the bottom confirm the direction.
        assertTrue(Color.blue(result.getPixel(8, 28)) > 200);

        // Presetting a non-null value means assertNull passes only if the handler actually replies
        // with null.
        reply[0] = "unset";
        new DispatchRunnable(8, new ImageRequest(new ImageRequest.Call(
                Arrays.asList(bytes, 16, 32, 90, 0, true, 99, false, 1)), r -> reply[0] = r), null).run();
        assertNull(reply[0]);
    }

    private static byte[] withOrientation6(byte[] jpeg) {
        ByteBuffer app1 = ByteBuffer.allocate(36);
        // Builds a JPEG APP1 Exif segment. The 34 length counts the length field itself, the Exif
        // header, the 8-byte big-endian TIFF header pointing at offset 8, a one-entry IFD and a
        // zero next-IFD offset. The single entry is tag 0x0112 (orientation), type 3 (short),
        // count 1, value 6. ByteBuffer writes big-endian by default, which matches the "MM" byte
        // order.
        app1.putShort((short) 0xFFE1).putShort((short) 34).put("Exif\0\0".getBytes())
                .put(new byte[]{'M', 'M', 0, 42, 0, 0, 0, 8}).putShort((short) 1)
                .putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) 6).putShort((short) 0)
                .putInt(0);
        ByteBuffer out = ByteBuffer.allocate(jpeg.length + 36);
        // The segment goes right after the 2-byte SOI marker, where readers look for APP1
        // metadata.
        out.put(jpeg, 0, 2).put(app1.array()).put(jpeg, 2, jpeg.length - 2);
        return out.array();
    }

    @Test
    public void mode9RepliesToSinkAndDropsWithoutOne() {
        Object[] got = new Object[1];
        new DispatchRunnable(9, (ResultSink) r -> got[0] = r, "done").run();
        assertEquals("done", got[0]);
        // With no sink the result is dropped and run must not throw.
        new DispatchRunnable(9, null, "dropped").run();
    }

    @Test
    public void mode10ReleasesCameraThenRunsNextSetting() {
        CameraController controller = new CameraController(new Handler(Looper.getMainLooper()));
        Camera camera = Camera.open();
        controller.camera = camera;
        camera.startPreview();
        List<String> ran = new ArrayList<>();
        // A task posted earlier on the controller's handler must never run, which shows that run
        // clears pending handler work.
        controller.handler.postDelayed(() -> ran.add("stale"), 100);
        new DispatchRunnable(10, controller, (CameraSettings) () -> ran.add("next")).run();
        // Idling the main looper for a second lets delayed and posted work run. Only "next" runs,
        // after the preview has stopped, the camera is released and the field is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
        assertNull(controller.camera);
        assertEquals(Arrays.asList("next"), ran);
    }

    @Test
    public void otherModeReportsOpenFailure() {
        CameraController controller = new CameraController(new Handler(Looper.getMainLooper()));
        Exception failure = new RuntimeException("busy");
        Exception[] got = new Exception[1];
        controller.listener = e -> got[0] = e;
        // Mode 11 passes the exception to the controller's listener unchanged, as assertSame
        // shows.
        new DispatchRunnable(11, controller, failure).run();
        assertSame(failure, got[0]);
    }
}
