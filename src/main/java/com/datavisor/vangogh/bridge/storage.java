package com.datavisor.vangogh.bridge;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide values shared by the token SDK's parts.
 */
public class storage {
    private static final Map<String, String> values = new HashMap<>();

    public static void globalSet(String key, String value, int flag) {
        synchronized (values) {
            values.put(key, value);
        }
    }
}
