package channel;

/**
 * Receives the result of a call.
 */
public interface ResultSink {
    void success(Object result);
}
