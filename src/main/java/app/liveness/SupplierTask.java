/*
 * Event supplier that builds a tracking event from a key and a value. Kind 0 uses
 * ParamEvents.create, and any other kind uses ResultEvents.textEvent. Both strings are passed
 * through unchanged.
 */
package app.liveness;

import track.EventSupplier;
import track.TrackEvent;

public final class SupplierTask implements EventSupplier {
    public final int kind;
    public final String key;
    public final String value;

    @Override
    public final TrackEvent getResult() {
        switch (kind) {
            case 0: return ParamEvents.create(key, value);
            default: return ResultEvents.textEvent(key, value);
        }
    }

    public SupplierTask(int kind, String key, String value) {
        this.kind = kind;
        this.key = key;
        this.value = value;
    }
}
