/*
 * Runnable that delivers a stored timestamp to a timer callback chosen by kind. Kind 0 calls
 * DetectionSession.onTick with target; any other kind calls LivenessDetector.onTimer. target must
 * be an instance of the matching class, because run casts it.
 */
package app.liveness;

public final class RunnableTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long timestamp;

    @Override
    public final void run() {
        switch (kind) {
            case 0: DetectionSession.onTick((DetectionSession) target, timestamp); return;
            default: LivenessDetector.onTimer((LivenessDetector) target, timestamp); return;
        }
    }

    public RunnableTask(Object target, long timestamp, int kind) {
        this.kind = kind;
        this.target = target;
        this.timestamp = timestamp;
    }
}
