/*
 * Sends HTTP requests for the liveness SDK and turns responses into tracking events. submitText,
 * submitFile and submitBytes wrap their payload in a request body and pass it to sendRequest.
 * sendRequest resolves the URL from the request type, adds global params as headers and a token,
 * runs the call with a timeout of 30000, and returns the response with its elapsed milliseconds.
 * submitRequest drives each connection step itself for a given URL. Responses are tracked through
 * AnalyticsManager with a ResponseTask, and computeFileMd5 is a separate helper that returns a
 * file's hex digest.
 */
package app.liveness;

import http.RequestBuilder;

import core.LivenessUtils;

import android.text.TextUtils;
import android.util.Pair;

import body.MultipartBody;
import body.MultipartBuilder;
import body.Part;
import body.RequestBody;
import body.TextBody;
import body.TextBuilder;
import client.ClientOptions;
import interceptor.RequestInterceptor;
import net.HttpCall;
import net.HttpRequest;
import net.HttpResponse;
import net.RequestMetrics;
import track.TrackCallback;
import track.TrackEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RequestUtil {

    /**
     * Public entry to build a response event from a response and its URL.
     */
    public static TrackEvent request(HttpResponse response, String url) {
        return buildRequestParams(response, url);
    }

    /**
     * Sends bodyText as the body text to url. Any failure while connecting, writing or reading is
     * swallowed, so this method always returns the response and always tracks it.
     */
    public static Pair<HttpResponse, Integer> submitRequest(String url, String bodyText, TrackCallback callback) {
        // begin covers the whole call including setup, while the metrics time only from
        // connectBegin. The returned duration uses begin.
        long begin = System.currentTimeMillis();

        ClientOptions options = new ClientOptions();
        options.timeout = 30000;
        options.interceptors.add(new RequestInterceptor());
        HttpCall client = new HttpCall(options);
        RequestBuilder requestBuilder = new RequestBuilder(1);
        requestBuilder.url = url;
        requestBuilder.method = LivenessUtils.decode("UV0RUV0R");
        requestBuilder.bodyText = bodyText;
        HttpRequest request = new HttpRequest(requestBuilder);
        // The response object is taken from the client before the call, so that same object is
        // returned and tracked even when a step throws.
        HttpResponse response = client.response;
        client.request = request;
        long connectBegin = System.currentTimeMillis();
        RequestMetrics metrics = client.metrics;
        metrics.startTime = connectBegin;
        try {
            // Steps run in this order: open, headers, body, connect, read. A failure at any step
            // skips the rest.
            client.openConnection(metrics);
            client.writeHeaders(metrics, client.connection);
            client.writeBody(metrics, client.connection);
            client.connection.connect();
            client.readResponse(metrics, client.connection);
        } catch (Exception e) {
            // a failed call still returns and tracks the response object
        } finally {
            long end = System.currentTimeMillis();
            metrics.duration = end - connectBegin;
            metrics.endTime = end;
            // A response code of -1 counts as none and leaves metrics.responseCode unchanged.
            int code = client.responseCode;
            if (code != -1) {
                metrics.responseCode = code;
            }
        }
        // The elapsed time is cast to int milliseconds; for example, a call that began at 1000 and
        // ends at 1450 returns 450.
        int duration = (int) (System.currentTimeMillis() - begin);
        // Unlike sendRequest, this path tracks every response, with no check of the request type.
        trackResponse(response, url, callback);
        return Pair.create(response, duration);
    }

    /**
     * Sends the file as one part. The target address comes from type in sendRequest.
     */
    public static Pair<HttpResponse, Integer> submitFile(RequestType type, String partName, String fileName, byte[] body, TrackCallback callback) {
        // The file goes in as a single part named partName with fileName and a fixed content type.
        MultipartBuilder multipartBuilder = new MultipartBuilder();
        String contentType = LivenessUtils.decode("tFWZyR3ctQXZ0N2bv42bpRXYjlGbwBXYtFWZyR3ctQXZ0N2cv42cpRXYjlGcwBXY");
        multipartBuilder.parts.add(new Part(partName, fileName, contentType, body));
        MultipartBody fileRequestBody = new MultipartBody(multipartBuilder);
        return sendRequest(type, fileRequestBody, callback);
    }

    /**
     * Sends the text as the body. The target address comes from type.
     */
    public static Pair<HttpResponse, Integer> submitText(RequestType type, String text, TrackCallback callback) {
        TextBuilder textBuilder = new TextBuilder(24);
        textBuilder.text = text;
        TextBody requestBody = new TextBody(textBuilder);
        return sendRequest(type, requestBody, callback);
    }

    public static Pair<HttpResponse, Integer> submitBytes(RequestType type, byte[] bytes, TrackCallback callback) {
        MultipartBuilder builderBytes = new MultipartBuilder();
        // The raw bytes are set directly on the builder, and no parts are added.
        builderBytes.rawBytes = bytes;

        MultipartBody bytesRequestBody = new MultipartBody(builderBytes);
        return sendRequest(type, bytesRequestBody, callback);
    }

    /**
     * Intentionally empty.
     */
    private static void logRequest(String action, HttpRequest requestData, HttpResponse responseWrapper, String url, int duration) {
    }

    /**
     * Sends a request of the given type and tracks its response.
     */
    private static Pair<HttpResponse, Integer> sendRequest(RequestType type, RequestBody requestBody, TrackCallback callback) {
        long begin = System.currentTimeMillis();
        // The URL is looked up by the enum constant's name, so renaming a RequestType constant
        // changes which URL is used.
        String url = LivenessUtils.getUrl(type.name());
        RequestBuilder requestBuilder = new RequestBuilder(1);
        requestBuilder.url = url;
        // Global params become headers. A null or empty map adds nothing.
        Map<String, Object> globalParams = GlobalParams.getParams();
        if (globalParams != null && !globalParams.isEmpty()) {
            requestBuilder.headers.putAll(globalParams);
        }
        requestBuilder.body = requestBody;

        // The token is the sanitized id, which is null when no token is stored.
        requestBuilder.token = getSanitizedId();

        HttpRequest request = new HttpRequest(requestBuilder);
        ClientOptions options = new ClientOptions();

        options.interceptors.add(new RequestInterceptor());
        options.timeout = 30000;

        HttpCall client = new HttpCall(options);
        HttpResponse responseWrapper = client.execute(request);
        // The duration includes building the request as well as executing it.
        int duration = (int) (System.currentTimeMillis() - begin);
        reportIfNeeded(type, responseWrapper, callback);
        logRequest("", request, responseWrapper, url, duration);
        return Pair.create(responseWrapper, duration);
    }

    /**
     * Returns null for a null or empty token. Otherwise it strips a fixed prefix when the token
     * starts with it. replace removes every occurrence of that text, not only the leading one.
     */
    public static String getSanitizedId() {
        String id = LivenessUtils.getToken();
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        if (id.startsWith(LivenessUtils.decode("=8yL2UjMhh2cx8yL2UjMhh2c"))) {
            return id.replace(LivenessUtils.decode("=8yL2UjMhh2cx8yL2UjMhh2c"), "");
        }
        return id;
    }

    /**
     * Log, crash and Shence requests are not tracked themselves.
     */
    private static void reportIfNeeded(RequestType type, HttpResponse responseWrapper, TrackCallback callback) {
        if (type != RequestType.LOG && type != RequestType.CRASH && type != RequestType.SHENCE) {
            // The URL is looked up again from the type rather than passed in from sendRequest.
            trackResponse(responseWrapper, LivenessUtils.getUrl(type.name()), callback);
        }
    }

    private static void trackResponse(HttpResponse responseWrapper, String url, TrackCallback callback) {
        AnalyticsManager.getInstance().track(new ResponseTask(5, responseWrapper, url), callback);
    }

    /**
     * Builds a force-flushed event. Its params are the response headers plus fixed entries for the
     * URL, the network type and a transaction id read from the JSON body.
     */
    private static TrackEvent buildRequestParams(HttpResponse response, String url) {
        String eventName = String.valueOf(LivenessUtils.decode("==QZj5WYtJ3bmJXZw91ay92d0VmbxxQZj5WYtJ3cmJXZw91cy92d0Vmc"));
        HashMap params = new HashMap<>();
        JSONObject headerParams = response.headers.toJson();
        String transactionId = null;
        // A failure while converting the headers is ignored, leaving params without header
        // entries.
        try {
            Map<String, Object> header = getMap(headerParams);
            params.putAll(header);
        } catch (Exception e) {
        }
        params.put(LivenessUtils.decode("==gYpx0ay92d0VmbxxgYpx0cy92d0Vmc"), LivenessUtils.decode("==QY2FmaxxQY2Fmc"));
        params.put(LivenessUtils.decode("sJXdsJXd"), url);
        params.put(LivenessUtils.decode("=UGc5R1ay92d0VmbxUGc5R1cy92d0Vmc"),
                ai.advance.event.DeviceFacts.getNetworkType(ai.advance.sdk.SdkBase.getApplicationContext()));
        String transactionKey = LivenessUtils.decode("==AZJ52bpR3YhNnbhJHdxxAZJ52cpR3YhNnchJHd");
        // transactionId stays null when the body is empty, isn't JSON or lacks that key. The null
        // is still put, so the key is always present in params.
        if (!TextUtils.isEmpty(response.body)) {
            try {
                transactionId = new JSONObject(response.body).getString("transactionId");
            } catch (Exception e) {
            }
        }
        params.put(transactionKey, transactionId);
        TrackEvent event = new TrackEvent();
        event.name = eventName;
        event.params = params;
        event.forceFlush = true;
        return event;
    }

    /**
     * Copies each key of the JSON object into a map. A value that can't be read is stored as null,
     * so the key still appears.
     */
    private static Map<String, Object> getMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        try {
            // Entries go into tempMap first, so map gets entries only if the whole loop completes.
            // An exception partway leaves it empty.
            Map<String, Object> tempMap = new HashMap<>();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object object = null;
                try {
                    object = jsonObject.get(key);
                } catch (Exception e) {
                }
                tempMap.put(key, object);
            }
            map.putAll(tempMap);
        } catch (Exception ignored) {
        }
        return map;
    }

    /**
     * Returns the lowercase hex digest of the file's contents, or null if the file can't be opened
     * or read or the algorithm is unavailable.
     */
    public static String computeFileMd5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digester = MessageDigest.getInstance(LivenessUtils.decode("1QUT1QUT"));
            // Reads in 1024-byte chunks and hashes only the bytes actually read in each chunk.
            byte[] bytes = new byte[1024];
            int byteCount;
            while ((byteCount = in.read(bytes)) != -1) {
                digester.update(bytes, 0, byteCount); //Update the digest
            }
            byte[] digest = digester.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte into 0 to 255. For example, byte -1
                // gives "ff", and byte 10 gives "a", which is padded to "0a".
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
        } finally {
            // The stream is closed on every path, and a failure while closing is ignored.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }
}
