/*
 * Holds a default flag and inherits the native declarations of AAITelemetryJNI.
 */
package aai.telemetry;

/**
 * Some Telemetry constants
 */
public abstract class TelemetryConstants extends AAITelemetryJNI {

    public static final int DEFAULT_FLAG = 0;
}
