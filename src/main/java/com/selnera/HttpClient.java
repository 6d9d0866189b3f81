/*
 * Sends collected parameters to the token server. request builds the upload path with its type;
 * post does one JSON POST against the domain stored by DVTokenClient and fills an HttpResult;
 * request then unwraps the server's JSON envelope into a Response. Network, status and parse
 * failures surface as null from request or as a nonzero code from post, not as exceptions.
 */
package com.selnera;

import com.datavisor.vangogh.face.DVTokenClient;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Uploads the collected params to the token server set by DVTokenClient.setDVCustomDomain.
 */
public class HttpClient {

    public static class Response {
        public final int code;
        public final byte[] body;

        public Response(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Posts the JSON (type 1: static params, 0: dynamic params). The server answers
     * {"code": n, "data": "..."}; null when it can't be reached or answers otherwise.
     */
    public static Response request(String json, int type) {
        HttpResult result = post("/upload?type=" + type, json.getBytes(StandardCharsets.UTF_8));
        // result.code stays 0 only after a 200 whose body was read; any other status or an
        // exception sets it nonzero, so those cases return null.
        if (result.code != 0 || result.body == null) return null;
        try {
            JSONObject reply = new JSONObject(new String(result.body, StandardCharsets.UTF_8));
            // A missing data key still yields a Response carrying the server's code, with a null
            // body; a missing code key throws and ends in null.
            String data = reply.optString("data", null);
            return new Response(reply.getInt("code"), data == null ? null : data.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    static HttpResult post(String path, byte[] body) {
        HttpResult result = new HttpResult();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(DVTokenClient.getCustomDomain() + path).openConnection();
            // Connect and read each time out after 10 seconds, so a stalled server ends in code 1
            // instead of hanging.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body == null ? new byte[0] : body);
            }
            result.status = connection.getResponseCode();
            result.headers = connection.getHeaderFields();
            if (result.status != HttpURLConnection.HTTP_OK) {
                // A non-200 status becomes the code itself, so 500 gives code 500, and the body is
                // not read.
                result.code = result.status;
                return result;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
                result.body = bytes.toByteArray();
            }
        } catch (Throwable e) {
            // Code 1 marks an exception, which is kept in error.
            result.code = 1;
            result.error = e;
        } finally {
            // Disconnect runs on every path, including after an exception.
            if (connection != null) connection.disconnect();
        }
        return result;
    }
}
