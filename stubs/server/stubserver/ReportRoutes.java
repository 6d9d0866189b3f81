package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The stub server's route for the performance report upload (see StubServer) at
 * /liveness/report (ReportService.PATH), a TelemetryRoutes payload of event records with the
 * session in the query. The answer gives the session id and the record count, 400 when the
 * payload is cut short.
 */
class ReportRoutes {
    static void register(StubServer server) {
        server.route("/liveness/report", request -> {
            List<String> records = TelemetryRoutes.decode(request.body);
            if (records == null) {
                return new StubServer.Reply(400, new byte[0], "text/plain");
            }
            String session = "";
            for (String pair : String.valueOf(request.query).split("&")) {
                if (pair.startsWith("session_id=")) {
                    session = URLDecoder.decode(pair.substring("session_id=".length()), StandardCharsets.UTF_8)
                            .replace("\\", "\\\\").replace("\"", "\\\"");
                }
            }
            return StubServer.Reply.json("{\"session_id\":\"" + session + "\",\"records\":" + records.size() + "}");
        });
    }
}
