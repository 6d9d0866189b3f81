package app.liveness;

/**
 * A monitor step posted to run later. Kind 4 and any other: unregister the lifecycle callbacks.
 */
public final class DelayedTask implements Runnable {

    public final int kind;
    public final PerfMonitor monitor;

    public DelayedTask(int kind, PerfMonitor monitor) {
        this.kind = kind;
        this.monitor = monitor;
    }

    @Override
    public void run() {
        PerfMonitor.unregisterOf(monitor);
    }
}
