package ai.advance.event;

import aai.telemetry.TelemetryExceptionHandler;
import aai.telemetry.TelemetryTracker;

/**
 * Reports an uncaught exception to the installing tracker's current session, then hands it to the
 * handler that was the default when this one was created.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final CrashMonitor monitor;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(CrashMonitor monitor) {
        this.monitor = monitor;
        this.previous = CrashMonitor.previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        TelemetryTracker tracker = ((TelemetryExceptionHandler) monitor).monitor;
        TelemetryTracker.reportCrash(tracker, TelemetryTracker.getStack(throwable), tracker.getCurrentSession());
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
