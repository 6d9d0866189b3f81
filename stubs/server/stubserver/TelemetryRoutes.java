package stubserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The stub server's route for the telemetry upload (see StubServer) at
 * /telemetry/events (EventType.MIXED_EVENT.path). A payload is a run of records, each a 4-byte
 * big-endian length and that many bytes (one event record of the native stand-in). StubServer
 * stores each payload; the answer gives its record count and size, 400 when it is cut short.
 */
public class TelemetryRoutes {

    static void register(StubServer server) {
        server.route("/telemetry/events", request -> {
            List<String> records = decode(request.body);
            if (records == null) {
                return new StubServer.Reply(400, "truncated payload".getBytes(StandardCharsets.UTF_8), "text/plain");
            }
            return StubServer.Reply.json("{\"records\":" + records.size() + ",\"bytes\":" + request.body.length + "}");
        });
    }

    /** The records of one upload payload, or null when it is cut short. */
    public static List<String> decode(byte[] payload) {
        List<String> records = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            while (in.available() > 0) {
                byte[] record = new byte[in.readInt()];
                in.readFully(record);
                records.add(new String(record, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return null;
        }
        return records;
    }
}
