package frame;

import app.liveness.FrameRecord;

/**
 * One camera frame: the YUV bytes and index of a FrameRecord, and the frame's size.
 */
public class Frame extends FrameRecord {
    public final int width;
    public final int height;

    public Frame(byte[] yuvData, int width, int height, int index) {
        super(yuvData, index);
        this.width = width;
        this.height = height;
    }
}
