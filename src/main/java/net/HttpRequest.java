package net;

import body.RequestBody;
import body.TextBody;
import body.TextBuilder;
import http.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    public final String url;
    public final String method;
    public final Map<String, Object> headers;
    public final RequestBody body;
    public final String token;

    public HttpRequest(RequestBuilder builder) {
        url = builder.url;
        method = builder.method;
        headers = new HashMap<>(builder.headers);
        token = builder.token;
        if (builder.body == null && builder.bodyText != null) {
            TextBuilder textBuilder = new TextBuilder(0);
            textBuilder.text = builder.bodyText;
            body = new TextBody(textBuilder);
        } else {
            body = builder.body;
        }
    }
}
