package interceptor;

import net.HttpRequest;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Puts the request's headers on the connection.
 */
public class RequestInterceptor {

    public void intercept(HttpRequest request, HttpURLConnection connection) {
        for (Map.Entry<String, Object> header : request.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
        }
    }
}
