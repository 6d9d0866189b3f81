package tracking;

import java.util.HashMap;
import java.util.Map;

import track.Session;

/**
 * The session that the performance monitor tracks its events in.
 */
public class UploadConfig extends Session {
    public UploadConfig(String sessionId) {
        super(sessionId);
    }

    /** The session's id and start time, as the report upload sends them. */
    public static Map<String, String> toParams(UploadConfig config) {
        Map<String, String> params = new HashMap<>();
        params.put("session_id", config.sessionId);
        params.put("start_time", String.valueOf(config.startTime));
        return params;
    }
}
