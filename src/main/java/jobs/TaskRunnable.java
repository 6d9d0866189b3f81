package jobs;

import aai.telemetry.TrackerBase;

/**
 * Kind 9 uploads the tracker's stored events (the periodic upload).
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 9:
                TrackerBase.uploadCachedEvents((TrackerBase) target);
                return;
        }
    }
}
