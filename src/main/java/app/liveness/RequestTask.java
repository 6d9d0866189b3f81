/*
 * Event supplier holding a flag and a name and value. Kind 0 builds a capture result event from
 * them, and any other kind asks LivenessDetector.createEvent. The constructor takes kind, name,
 * value and then flag, while both factories take flag first.
 */
package app.liveness;

import track.EventSupplier;
import track.TrackEvent;

public final class RequestTask implements EventSupplier {

    public final int kind;
    public final boolean flag;
    public final String name;
    public final String value;

    @Override
    public final TrackEvent getResult() {
        switch (kind) {
            case 0: return CaptureEvents.Factory.resultEvent(flag, name, value);
            default: return LivenessDetector.createEvent(flag, name, value);
        }
    }

    public RequestTask(int kind, String name, String value, boolean flag) {
        this.kind = kind;
        this.flag = flag;
        this.name = name;
        this.value = value;
    }
}
