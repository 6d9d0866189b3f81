package app.liveness;

import track.EventData;
import tracking.AnalyticsJob;

/**
 * Kind 0 builds the status payload, any other kind the SDK info. run, the page recorder's
 * listener, ignores kind and reports the stop.
 */
public final class MonitorAction implements AnalyticsJob, Runnable {

    public final PerfMonitor monitor;
    public final int kind;

    public MonitorAction(PerfMonitor monitor, int kind) {
        this.monitor = monitor;
        this.kind = kind;
    }

    @Override
    public EventData build() {
        switch (kind) {
            case 0: return PerfMonitor.statusOf(monitor);
            default: return PerfMonitor.sdkInfoOf(monitor);
        }
    }

    @Override
    public void run() {
        PerfMonitor.reportStop(monitor);
    }
}
