/*
 * Turns a string map into a JSONObject, giving an empty object for null.
 */
package com.selnera;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtil {
    public static JSONObject toJson(Map<String, String> map) {
        return map == null ? new JSONObject() : new JSONObject(map);
    }
}
