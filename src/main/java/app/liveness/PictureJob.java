package app.liveness;

import track.EventData;
import tracking.AnalyticsJob;

/**
 * The event of a kept picture. Kind 1: the label's first picture, with no earlier value.
 */
public final class PictureJob implements AnalyticsJob {

    public final PictureEvent event;
    public final int kind;

    public PictureJob(PictureEvent event, int kind) {
        this.event = event;
        this.kind = kind;
    }

    @Override
    public EventData build() {
        switch (kind) {
            case 1: return PerfMonitor.failureOf(event);
            default: return PerfMonitor.pictureOf(event, null);
        }
    }
}
