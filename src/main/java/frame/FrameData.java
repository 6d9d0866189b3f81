package frame;

/**
 * A frame as the detector reports it, with the time it was captured.
 */
public class FrameData extends Frame {
    public final long timestamp;

    public FrameData(byte[] yuvData, int width, int height, int index, long timestamp) {
        super(yuvData, width, height, index);
        this.timestamp = timestamp;
    }
}
