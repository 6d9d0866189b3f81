package app.liveness;

import track.TrackEvent;

public class ParamEvents {

    /** A param set for the detection: key and its value. */
    public static TrackEvent create(String key, String value) {
        return CaptureEvents.event("detection_param", false, "key", key, "value", value);
    }
}
