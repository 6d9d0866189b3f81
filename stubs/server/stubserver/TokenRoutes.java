package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device-token backend. /upload stores the uploaded params and answers a ticket (their
 * SHA-1); /token/first finds the upload by the ticket it gets as body and answers the status
 * and a token derived from u1, u2 and the params; /token/second stores the dynamic ticket.
 * A test asks for a server code through the uploaded extra params (e1): "code" for the upload
 * answer, "status" for the token answer. The client's field names are hidden (empty), so the
 * token answer carries its status under the empty name.
 */
class TokenRoutes {
    private static final Map<String, String> uploads = new ConcurrentHashMap<>();

    static void register(StubServer server) {
        server.route("/upload", request -> {
            String body = request.text();
            String ticket = sha1(body);
            uploads.put(ticket, body);
            String code = field(field(body, "e1"), "code");
            return StubServer.Reply.json("{\"code\":" + (code == null ? "0" : Integer.parseInt(code))
                    + ",\"data\":\"" + ticket + "\"}");
        });
        server.route("/token/first", request -> {
            String upload = uploads.get(request.text());
            if (upload == null) {
                return new StubServer.Reply(400, "unknown ticket".getBytes(StandardCharsets.UTF_8), "text/plain");
            }
            String status = field(field(upload, "e1"), "status");
            if (status != null) {
                return StubServer.Reply.json("{\"\":" + Integer.parseInt(status) + "}");
            }
            String token = sha1(field(upload, "u1") + "|" + field(upload, "u2") + "|" + upload);
            return StubServer.Reply.json("{\"\":0,\"token\":\"" + token + "\"}");
        });
        server.route("/token/second", request -> {
            boolean known = uploads.containsKey(request.text());
            return StubServer.Reply.json("{\"\":" + (known ? 0 : 4) + "}");
        });
    }

    /** The string value of a top-level key of a flat JSON object, unescaped; null when absent. */
    private static String field(String json, String key) {
        if (json == null) return null;
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
