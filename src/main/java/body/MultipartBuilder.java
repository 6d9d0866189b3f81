/*
 * Mutable holder whose parts, raw bytes and random UUID boundary MultipartBody copies.
 */
package body;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartBuilder {
    public final List<Part> parts = new ArrayList<>();
    public byte[] rawBytes;
    public String boundary = UUID.randomUUID().toString();
}
