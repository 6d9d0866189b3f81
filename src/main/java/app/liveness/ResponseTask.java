package app.liveness;

import net.HttpResponse;
import track.EventSupplier;
import track.TrackEvent;

/**
 * Kind 5: the tracked event of a response (RequestUtil.request); other kinds have no event.
 */
public final class ResponseTask implements EventSupplier {

    public final int kind;
    private final HttpResponse response;
    private final String url;

    public ResponseTask(int kind, HttpResponse response, String url) {
        this.kind = kind;
        this.response = response;
        this.url = url;
    }

    @Override
    public TrackEvent getResult() {
        switch (kind) {
            case 5: return RequestUtil.request(response, url);
            default: return null;
        }
    }
}
