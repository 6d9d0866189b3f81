package app.liveness;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK values (tag, user id, label, trace id, ...) every liveness request sends as headers.
 * A null value removes the key.
 */
public class GlobalParams {
    private static final Map<String, Object> params = new HashMap<>();

    public static synchronized void put(String key, Object value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public static synchronized Map<String, Object> getParams() {
        return new HashMap<>(params);
    }
}
