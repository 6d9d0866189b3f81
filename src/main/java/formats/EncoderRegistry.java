package formats;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import codec.ImageEncoder;

/**
 * One encoder per format the platform compresses, keyed by the format's number
 * (its position in {@link Bitmap.CompressFormat}: 0 JPEG, 1 PNG, 2 WEBP, 3 WEBP_LOSSY, 4 WEBP_LOSSLESS).
 */
public final class EncoderRegistry {

    public static final Map<Integer, ImageEncoder> encoders = new HashMap<>();

    static {
        for (Bitmap.CompressFormat format : Bitmap.CompressFormat.values()) {
            encoders.put(format.ordinal(), new ImageEncoder(format));
        }
    }

    private EncoderRegistry() {
    }
}
