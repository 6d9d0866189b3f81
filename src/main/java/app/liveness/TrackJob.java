/*
 * Defers building a performance-monitor payload until the tracker calls build. The constructor
 * only stores an integer kind and two untyped arguments, and build casts them according to kind
 * before passing them to one PerfMonitor factory.
 */
package app.liveness;

import android.app.Activity;

import org.json.JSONObject;

import errors.ErrorInfo;
import track.EventData;
import tracking.AnalyticsJob;

/**
 * A performance monitor event built when the tracker runs it; kind picks the payload and how
 * the two arguments are read.
 */
public final class TrackJob implements AnalyticsJob {

    public final int kind;
    public final Object first;
    public final Object second;

    public TrackJob(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public EventData build() {
        // Kinds 6 to 10 each map to one factory; any other kind falls to the picture payload,
        // which expects a PictureEvent and a Float.
        switch (kind) {
            case 6: return PerfMonitor.payloadOf((PerfMonitor) first, (String) second);
            // Argument order differs by kind: kinds 7 and 8 pass second before first, so callers
            // must put the Activity, or the first ErrorInfo the factory takes, in second.
            case 7: return PerfMonitor.activityOf((Activity) second, (String) first);
            case 8: return PerfMonitor.errorOf((ErrorInfo) second, (ErrorInfo) first);
            case 9: return PerfMonitor.frameOf((PerfMonitor) first, (JSONObject) second);
            case 10: return PerfMonitor.messageOf((String) first, (MessageStage) second);
            default: return PerfMonitor.pictureOf((PictureEvent) first, (Float) second);
        }
    }
}
