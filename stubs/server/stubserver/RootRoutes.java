package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stub server's routes for root detection's remote config (see StubServer):
 * GET /remote-config?key=KEY answers the JSON object stored for KEY, 404 when none is stored.
 * A switch such as "main" or "magisk" is the config of its name: {"enabled": true}.
 */
public class RootRoutes {
    private static final Map<String, String> CONFIGS = new ConcurrentHashMap<>();

    /** Stores the config served for key; null removes it. */
    public static void put(String key, String json) {
        if (json == null) {
            CONFIGS.remove(key);
        } else {
            CONFIGS.put(key, json);
        }
    }

    static void register(StubServer server) {
        server.route("/remote-config", request -> {
            String key = null;
            if (request.query != null) {
                for (String pair : request.query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv[0].equals("key")) {
                        key = URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
                    }
                }
            }
            String json = key == null ? null : CONFIGS.get(key);
            if (json == null) {
                return new StubServer.Reply(404, new byte[0], "text/plain");
            }
            return StubServer.Reply.json(json);
        });
    }
}
