package emoji;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Executor;

import callback.ErrorCallback;

/**
 * Loads the emoji font from a content provider, on the executor set before load.
 */
public class FontLoader {
    public final Object lock = new Object();
    public Executor executor;
    private final Context context;
    private final Uri uri;

    public FontLoader(Context context, String authority) {
        this.context = context;
        this.uri = new Uri.Builder().scheme("content").authority(authority).build();
    }

    public void load(ErrorCallback callback) {
        Executor target;
        synchronized (lock) {
            // The field is read under the same lock its writers are expected to hold, so their
            // value is seen here.
            target = executor;
        }
        target.execute(() -> {
            byte[] font;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KiB chunks until read returns -1 at end of stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                font = out.toByteArray();
            } catch (Throwable e) {
                callback.onFailed(e);
                return;
            }
            // This call sits outside the try, so an exception thrown by onLoaded never reaches
            // onFailed as well.
            callback.onLoaded(font);
        });
    }
}
