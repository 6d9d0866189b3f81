/*
 * Runnable that carries a LivenessDetector owner, a payload and an enum, and forwards them to one
 * detector callback chosen by kind. Kind 0 passes two DetectionState values to onStateChanged.
 * Kind 1 passes a FrameData with its FrameStatus to onFrame. Any other kind passes an ActionResult
 * with its ActionType to onAction. The caller must pair target and state with the types that kind
 * expects, since run casts both.
 */
package app.liveness;

import frame.ActionType;
import frame.FrameData;
import frame.FrameStatus;

public final class StateRunnable implements Runnable {
    public final int kind;
    public final LivenessDetector owner;
    public final Object target;
    public final java.lang.Enum state;

    @Override
    public final void run() {
        switch (kind) {
            case 0: LivenessDetector.onStateChanged(owner, (DetectionState) target, (DetectionState) state); return;
            case 1: LivenessDetector.onFrame(owner, (FrameData) target, (FrameStatus) state); return;
            default: LivenessDetector.onAction(owner, (ActionResult) target, (ActionType) state); return;
        }
    }

    public StateRunnable(LivenessDetector owner, Object target, java.lang.Enum state, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.state = state;
    }
}
