/*
 * Runs one job chosen by a kind number: kind 6 casts target to TrackerBase and uploads its cached
 * events, and any other kind does nothing.
 */
package dispatch;

import aai.telemetry.TrackerBase;

/**
 * Kind 6 uploads the tracker's stored events.
 */
public final class UploadTask implements Runnable {
    public final int kind;
    public final Object target;

    public UploadTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6:
                TrackerBase.uploadCachedEvents((TrackerBase) target);
                return;
        }
    }
}
