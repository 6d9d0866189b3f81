package app.liveness;

import android.util.Pair;

import frame.ActionType;
import frame.FrameData;
import frame.FrameStatus;
import track.TrackEvent;

import java.util.HashMap;

/**
 * Events of one capture: its start, each frame, each action and the result.
 */
public class CaptureEvents {

    /** An event named name whose params are the given keys and values, in pairs. */
    static TrackEvent event(String name, boolean forceFlush, Object... keysAndValues) {
        HashMap<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        TrackEvent event = new TrackEvent();
        event.name = name;
        event.params = params;
        event.forceFlush = forceFlush;
        return event;
    }

    public static class Factory {

        public static TrackEvent startEvent() {
            return event("capture_start", false);
        }

        /** pair holds the FrameData and its FrameStatus. */
        public static TrackEvent frameEvent(Pair pair) {
            FrameData frame = (FrameData) pair.first;
            return event("capture_frame", false, "index", frame.getIndex(), "width", frame.width,
                    "height", frame.height, "timestamp", frame.timestamp,
                    "status", ((FrameStatus) pair.second).name());
        }

        /** pair holds the ActionType and its ActionResult. */
        public static TrackEvent actionEvent(Pair pair) {
            return event("capture_action", false, "action", ((ActionType) pair.first).name(),
                    "result", ((ActionResult) pair.second).name());
        }

        public static TrackEvent resultEvent(boolean flag, String name, String value) {
            return event("capture_result", false, "success", flag, name, value);
        }
    }
}
