package app.liveness;

import java.util.EnumMap;
import java.util.Map;

/**
 * A frame that went through detection: the frame, its processing time, the result and the
 * images the detector made from it.
 */
public class DetectionFrame {
    public FrameRecord frameData;
    public long frameTime;
    public PictureEvent result;
    public final Map<ImageType, byte[]> images = new EnumMap<>(ImageType.class);

    public PictureEvent getResult() {
        return result;
    }

    /** The image of this type, or null when the detector made none. */
    public byte[] getImageBytes(ImageType type) {
        return images.get(type);
    }
}
