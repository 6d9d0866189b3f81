package app.liveness;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP headers of the telemetry upload.
 */
public class HeaderProvider {

    public static Map<String, Object> getHeaders() {
        Map<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "application/octet-stream");
        return headers;
    }
}
