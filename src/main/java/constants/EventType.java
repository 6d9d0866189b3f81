package constants;

import core.LivenessUtils;

/**
 * Kinds of stored telemetry events: where they are uploaded and how their files are named.
 */
public enum EventType {
    MIXED_EVENT("/telemetry/events", ".evt", "telemetry_events");

    public final String path;
    /** The upload URL: the liveness and telemetry base URL (core.LivenessUtils.setServerUrl) plus path. */
    public String uploadUrl;
    public final String fileSuffix;
    public final String directoryName;

    EventType(String path, String fileSuffix, String directoryName) {
        this.path = path;
        this.uploadUrl = LivenessUtils.getServerUrl() + path;
        this.fileSuffix = fileSuffix;
        this.directoryName = directoryName;
    }
}
