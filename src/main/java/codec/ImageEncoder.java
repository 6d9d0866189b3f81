/*
 * Re-encodes image bytes in one fixed compression format in four steps: decode with a sampling
 * factor, scale to exactly width by height whatever the aspect ratio, rotate by the given degrees,
 * then compress to the stream. Any failed decode or compress is reported as an IOException.
 */
package codec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Re-encodes an image in one format: decodes it (sampled), scales it to the target size, rotates
 * it and compresses it at the given quality.
 */
public class ImageEncoder {

    public final Bitmap.CompressFormat format;

    public ImageEncoder(Bitmap.CompressFormat format) {
        this.format = format;
    }

    public void encode(Context context, byte[] bytes, OutputStream out, int width, int height, int quality,
                       int rotation, boolean keepExif, int sampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes at half width and half height, so a 4000x3000 image becomes
        // 2000x1500 before scaling.
        options.inSampleSize = sampleSize;
        // decodeByteArray returns null for bytes it cannot decode, which the next check turns into
        // an exception.
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (decoded == null) {
            throw new IOException("Cannot decode the image");
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Rotation is applied to the already scaled bitmap, so at 90 or 270 degrees the output
        // measures height by width.
        Bitmap rotated = Bitmap.createBitmap(scaled, 0, 0, width, height, matrix, true);
        if (!rotated.compress(format, quality, out)) {
            throw new IOException("Cannot compress to " + format);
        }
    }
}
