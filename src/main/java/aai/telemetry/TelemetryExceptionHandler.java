package aai.telemetry;

import ai.advance.event.CrashMonitor;

/**
 * Monitor uncaught exception of un-handle exception handler
 */
public final class TelemetryExceptionHandler extends CrashMonitor {

    public final TelemetryTracker monitor;

    /**
     * installExceptionHandler passes the installing tracker here.
     */
    public TelemetryExceptionHandler(TelemetryTracker monitor) {
        this.monitor = monitor;
    }
}
