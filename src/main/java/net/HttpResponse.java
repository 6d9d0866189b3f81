package net;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A response: code (-1 when none arrived), body text, headers and the error of a failed call.
 */
public class HttpResponse {

    public static class Headers extends HashMap<String, String> {
        public JSONObject toJson() {
            return new JSONObject(this);
        }
    }

    public int code = -1;
    public String body;
    public final Headers headers = new Headers();
    public Exception error;
}
