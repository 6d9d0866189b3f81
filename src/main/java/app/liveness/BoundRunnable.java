/*
 * Runnable that forwards to one LivenessDetector lifecycle hook chosen by kind, passing the stored
 * owner. Kind 0 calls onStart, 1 onPause, 2 onResume, and any other value onRelease.
 */
package app.liveness;

public final class BoundRunnable implements Runnable {

    public final int kind;
    public final LivenessDetector owner;

    @Override
    public final void run() {
        switch (kind) {
            case 0: LivenessDetector.onStart(owner); return;
            case 1: LivenessDetector.onPause(owner); return;
            case 2: LivenessDetector.onResume(owner); return;
            default: LivenessDetector.onRelease(owner); return;
        }
    }

    public BoundRunnable(LivenessDetector owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
