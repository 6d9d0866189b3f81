package image;

import channel.ResultSink;

/**
 * A call for an image operation, answered through its sink.
 */
public class ImageRequest {

    /** The call: its arguments, read by position. */
    public static final class Call {
        public final Object args;

        public Call(Object args) {
            this.args = args;
        }
    }

    public final Call call;
    private final ResultSink sink;

    public ImageRequest(Call call, ResultSink sink) {
        this.call = call;
        this.sink = sink;
    }

    public void reply(Object result) {
        sink.success(result);
    }
}
