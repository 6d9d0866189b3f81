package com.selnera;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

/**
 * The token requests: the first one answers with the SDK configuration, the second one takes
 * the dynamic data.
 */
public class NetworkRequester {

    public static HttpResult sendFirst(Map<String, String> params, byte[] body, Context context) {
        return HttpClient.post(withQuery("/token/first", params), body);
    }

    public static HttpResult sendSecond(Map<String, String> params, byte[] body, Context context) {
        return HttpClient.post(withQuery("/token/second", params), body);
    }

    private static String withQuery(String path, Map<String, String> params) {
        Uri.Builder builder = new Uri.Builder().encodedPath(path);
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }
}
