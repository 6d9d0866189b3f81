package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the liveness backend: the init info (/liveness/init) and the RequestType endpoints.
 * Every request is stored by StubServer. The init answer carries a token computed from the
 * package name and area, plus this server's report settings; the other endpoints answer with a
 * transactionId computed from the body they received and its size.
 */
class LivenessRoutes {

    /** The token prefix the SDK strips (LivenessUtils.decode of its hidden value). */
    static final String TOKEN_PREFIX = "=8yL2UjMhh2cx8yL2UjMhh2c";

    /** This server's report settings, sent with every init answer. */
    static final Set<String> reportFlags = new LinkedHashSet<>(Set.of("RPT_FRAME"));
    static volatile int frameHours = 24;
    static volatile String modelVersion = "model-1";
    static volatile String paramVersion = "param-1";

    static void register(StubServer server) {
        server.route("/liveness/init", request -> {
            String body = request.text();
            String token = TOKEN_PREFIX + Base64.getEncoder().encodeToString(
                    sha256((field(body, "packageName") + "/" + field(body, "area")).getBytes(StandardCharsets.UTF_8)));
            StringBuilder flags = new StringBuilder();
            for (String flag : reportFlags) {
                flags.append(flags.length() == 0 ? "\"" : ",\"").append(flag).append('"');
            }
            return StubServer.Reply.json("{\"token\":\"" + token + "\",\"reportFlags\":[" + flags
                    + "],\"frameHours\":" + frameHours + ",\"modelVersion\":\"" + modelVersion
                    + "\",\"paramVersion\":\"" + paramVersion + "\"}");
        });
        for (String name : new String[]{"detection", "log", "crash", "shence"}) {
            server.route("/liveness/" + name, request -> StubServer.Reply.json("{\"transactionId\":\""
                    + hex(sha256(request.body)).substring(0, 16) + "\",\"size\":" + request.body.length + "}"));
        }
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
