/*
 * Serialises a request body either as multipart/form-data from a list of parts or, when the list
 * is empty, as the raw bytes. The constructor snapshots a MultipartBuilder, and contentType and
 * toBytes both branch on whether parts is empty, so the header and the bytes always agree.
 */
package body;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data of the parts; with no parts, the raw bytes as application/octet-stream.
 */
public class MultipartBody extends RequestBody {
    public final List<Part> parts;
    public final byte[] rawBytes;
    public final String boundary;

    public MultipartBody(MultipartBuilder builder) {
        // Copying the list means parts added to the builder afterwards do not change this body.
        parts = new ArrayList<>(builder.parts);
        rawBytes = builder.rawBytes;
        boundary = builder.boundary;
    }

    @Override
    public String contentType() {
        return parts.isEmpty() ? "application/octet-stream" : "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] toBytes() {
        // An empty part list with no raw bytes yields a zero-length body, never null.
        if (parts.isEmpty()) return rawBytes == null ? new byte[0] : rawBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Part part : parts) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name + "\"; filename=\""
                    + part.fileName + "\"\r\nContent-Type: " + part.contentType + "\r\n\r\n");
            out.write(part.data, 0, part.data.length);
            write(out, "\r\n");
        }
        // The closing delimiter adds two trailing dashes; for example, boundary "b" ends the body
        // with "--b--" and CRLF.
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
