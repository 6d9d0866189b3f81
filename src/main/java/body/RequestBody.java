/*
 * Contract for a body: its Content-Type header value and its serialised bytes.
 */
package body;

public abstract class RequestBody {
    public abstract String contentType();

    public abstract byte[] toBytes();
}
