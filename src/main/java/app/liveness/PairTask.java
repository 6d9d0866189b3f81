/*
 * Event supplier that turns one Pair into a tracking event, choosing the factory by kind. Kind 0
 * gives a frame event, 1 an action event and 2 a result event, while any other value gives the
 * pair event. The Pair is passed on as stored.
 */
package app.liveness;

import android.util.Pair;

import track.EventSupplier;
import track.TrackEvent;

public final class PairTask implements EventSupplier {

    public final int kind;
    public final Pair pair;

    @Override
    public final TrackEvent getResult() {
        switch (kind) {
            case 0: return CaptureEvents.Factory.frameEvent(pair);
            case 1: return CaptureEvents.Factory.actionEvent(pair);
            case 2: return ResultEvents.Factory.create(pair);
            default: return ResultEvents.pairEvent(pair);
        }
    }

    public PairTask(Pair pair, int kind) {
        this.kind = kind;
        this.pair = pair;
    }
}
