package app.liveness;

import frame.ActionType;
import track.TrackEvent;

/**
 * One detection run: the actions asked for, in order, and the time of its last tick.
 */
public class DetectionSession {
    public final ActionType[] actions;
    public final long startTime;
    public long lastTick;

    public DetectionSession(long startTime, ActionType... actions) {
        this.actions = actions;
        this.startTime = startTime;
        this.lastTick = startTime;
    }

    public static void onTick(DetectionSession session, long time) {
        session.lastTick = time;
    }

    /** The step at index (its action) and the time elapsed at the last tick. */
    public static TrackEvent buildStepEvent(DetectionSession session, int index) {
        return CaptureEvents.event("liveness_step", false, "step", index,
                "action", session.actions[index].name(), "elapsed", session.lastTick - session.startTime);
    }

    /** The run ended after index of its steps. */
    public static TrackEvent buildFinishEvent(DetectionSession session, int index) {
        return CaptureEvents.event("liveness_finish", false, "steps", index,
                "total", session.actions.length, "elapsed", session.lastTick - session.startTime);
    }
}
