/*
 * Event supplier and camera-settings runnable with no target. getResult picks a tracking event by
 * kind: 0 capture start, 1 init, 3 empty performance event, and any other value, including 2,
 * device info. run always applies the detector's camera settings, whatever the kind.
 */
package app.liveness;

import camera.CameraSettings;
import track.EventSupplier;
import track.TrackEvent;

public final class CallableTask implements EventSupplier, CameraSettings {

    public final int kind;

    @Override
    public TrackEvent getResult() {
        switch (kind) {
            case 0: return CaptureEvents.Factory.startEvent();
            case 1: return InitEvents.create();
            case 3: return PerfMonitor.emptyOf();
            default: return PerfMonitor.deviceInfoOf();
        }
    }

    @Override
    public void run() {
        LivenessDetector.applyCameraSettings();
    }

    public CallableTask(int kind) {
        this.kind = kind;
    }
}
