/*
 * Plain UTF-8 text body; a null builder text becomes the empty string, so toBytes never sees null.
 */
package body;

import java.nio.charset.StandardCharsets;

public class TextBody extends RequestBody {
    public final String text;

    public TextBody(TextBuilder builder) {
        text = builder.text == null ? "" : builder.text;
    }

    @Override
    public String contentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] toBytes() {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
