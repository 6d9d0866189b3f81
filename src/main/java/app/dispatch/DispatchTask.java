package app.dispatch;

import camera.CameraSettings;

/**
 * A step posted by {@link DispatchRunnable}. Kind 10 (and any other) runs the next camera setting.
 */
public final class DispatchTask implements Runnable {

    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        ((CameraSettings) target).run();
    }
}
