package net;

import android.util.Base64;

import body.RequestBody;
import client.ClientOptions;
import interceptor.RequestInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * One HTTP call over HttpURLConnection: open, headers, body, connect, read.
 */
public class HttpCall {
    public final ClientOptions options;
    public final HttpResponse response = new HttpResponse();
    public final RequestMetrics metrics = new RequestMetrics();
    public HttpRequest request;
    public HttpURLConnection connection;
    public int responseCode = -1;

    public HttpCall(ClientOptions options) {
        this.options = options;
    }

    /** Runs the call; a failure is kept in the response's error. */
    public HttpResponse execute(HttpRequest request) {
        this.request = request;
        metrics.startTime = System.currentTimeMillis();
        try {
            openConnection(metrics);
            writeHeaders(metrics, connection);
            writeBody(metrics, connection);
            connection.connect();
            readResponse(metrics, connection);
        } catch (Exception e) {
            response.error = e;
        } finally {
            metrics.endTime = System.currentTimeMillis();
            metrics.duration = metrics.endTime - metrics.startTime;
            metrics.responseCode = responseCode;
        }
        return response;
    }

    public void openConnection(RequestMetrics metrics) throws IOException {
        connection = (HttpURLConnection) new URL(request.url).openConnection();
        connection.setConnectTimeout(options.timeout);
        connection.setReadTimeout(options.timeout);
        connection.setRequestMethod(request.method);
    }

    public void writeHeaders(RequestMetrics metrics, HttpURLConnection connection) {
        for (RequestInterceptor interceptor : options.interceptors) {
            interceptor.intercept(request, connection);
        }
        if (request.body != null) {
            connection.setRequestProperty("Content-Type", request.body.contentType());
        }
    }

    public void writeBody(RequestMetrics metrics, HttpURLConnection connection) throws IOException {
        RequestBody body = request.body;
        if (body == null) return;
        byte[] bytes = body.toBytes();
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        metrics.bytesSent = bytes.length;
    }

    public void readResponse(RequestMetrics metrics, HttpURLConnection connection) throws IOException {
        checkPin(connection, request.token);
        responseCode = connection.getResponseCode();
        response.code = responseCode;
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                response.headers.put(header.getKey(), header.getValue().get(0));
            }
        }
        InputStream in = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        }
        metrics.bytesReceived = out.size();
        response.body = new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Over HTTPS with a token (a pinning key), the server's key must hash (SHA-256, Base64) to the token. */
    public static void checkPin(HttpURLConnection connection, String token) throws IOException {
        if (token == null || !(connection instanceof HttpsURLConnection)) return;
        try {
            for (Certificate certificate : ((HttpsURLConnection) connection).getServerCertificates()) {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
                if (Base64.encodeToString(hash, Base64.NO_WRAP).equals(token)) return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        throw new IOException("certificate pin mismatch");
    }
}
