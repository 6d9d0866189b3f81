/*
 * Plain mutable record of the open camera's settings, filled and read by other code; the nested
 * Size pairs a preview width and height.
 */
package camera;

/**
 * Facts of the open camera. lensFacing: 0 unknown, 1 front, 2 back.
 */
public class CameraInfo {
    /** A preview size. */
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * For example, width 640 and height 480 give "640x480".
         */
        public String describe() {
            return width + "x" + height;
        }
    }

    public int lensFacing;
    public String cameraId;
    public int orientation;
    public int rotation;
    public int level;
    public Size previewSize;
    public int previewFormat;
    public String focusMode;
    public String flashMode;
    public int exposure;
    public int zoom;
    public String fps;
    public String sceneMode;
}
