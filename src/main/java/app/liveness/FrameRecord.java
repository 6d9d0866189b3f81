package app.liveness;

/**
 * One camera frame: its YUV bytes and its index in the capture.
 */
public class FrameRecord {
    private final byte[] yuvData;
    private final int index;

    public FrameRecord(byte[] yuvData, int index) {
        this.yuvData = yuvData;
        this.index = index;
    }

    public byte[] getYuvData() {
        return yuvData;
    }

    public int getIndex() {
        return index;
    }
}
