/*
 * Dispatches by kind on a stored target and index. As an event supplier it builds a step event for
 * kind 0 and a finish event for any other kind, both from a DetectionSession target. As a
 * camera-settings runnable it has a CameraHolder target select the camera at index.
 */
package app.liveness;

import camera.CameraHolder;
import camera.CameraSettings;
import track.EventSupplier;
import track.TrackEvent;

public final class ActionTask implements EventSupplier, CameraSettings {

    public final int kind;
    public final Object target;
    public final int index;


    @Override
    public TrackEvent getResult() {
        switch (kind) {
            case 0: return DetectionSession.buildStepEvent((DetectionSession) target, index);
            default: return DetectionSession.buildFinishEvent((DetectionSession) target, index);
        }
    }

    /**
     * run ignores kind and always casts target to CameraHolder, so only a task built with a
     * CameraHolder target may be run.
     */
    @Override
    public void run() {
        ((CameraHolder) target).select(index, ((CameraHolder) target).current);
    }

    public ActionTask(Object target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }
}
