package app.liveness;

import android.util.Pair;

import aai.liveness.http.entity.ResultEntity;
import track.TrackEvent;

/**
 * Events about the detection result.
 */
public class ResultEvents {

    public static class Factory {

        /** pair holds the ResultEntity and the detection's cost in milliseconds. */
        public static TrackEvent create(Pair pair) {
            ResultEntity result = (ResultEntity) pair.first;
            return CaptureEvents.event("liveness_result", false, "success", result.success,
                    "message", result.message, "bizId", result.bizId, "cost", pair.second);
        }
    }

    public static TrackEvent textEvent(String key, String value) {
        return CaptureEvents.event(key, false, "text", value);
    }

    /** pair holds a key and its value. */
    public static TrackEvent pairEvent(Pair pair) {
        return CaptureEvents.event("result_pair", false, (String) pair.first, pair.second);
    }
}
