package http;

import body.RequestBody;

import java.util.HashMap;
import java.util.Map;

/**
 * The parts of a request before it is built into an HttpRequest. bodyText is used when body is
 * not set; token is the server's public-key pin for HTTPS.
 */
public class RequestBuilder {
    public String url;
    public String method = "POST";
    public Map<String, Object> headers = new HashMap<>();
    public RequestBody body;
    public String bodyText;
    public String token;

    /** defaults: the mask of fields left at their defaults (all of them). */
    public RequestBuilder(int defaults) {
    }
}
