package app.liveness;

import config.DetectionConfig;
import track.TrackEvent;

public class InitEvents {

    /** The detector's start-up event, carrying the camera and timeouts of the detection config. */
    public static TrackEvent create() {
        DetectionConfig config = ConfigHolder.getConfig();
        return CaptureEvents.event("detector_init", false, "cameraType", config.cameraType,
                "actionTimeout", config.actionTimeout, "detectionTimeout", config.detectionTimeout,
                "totalTimeout", config.totalTimeout);
    }
}
