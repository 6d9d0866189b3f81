package app.liveness;

import org.json.JSONObject;

/**
 * The detector's result for one frame: stage, result code and cost, extra data (a log string),
 * and whether its picture is kept under a label with a quality value.
 */
public class PictureEvent {
    /** A picture's quality score; higher is better. */
    public static class Quality {
        public final float value;

        public Quality(float value) {
            this.value = value;
        }
    }

    public MessageStage stage;
    public Integer resultCode;
    public Integer costMillis;
    public JSONObject extra;
    public boolean savePicture;
    public String label;
    public Quality quality;
}
