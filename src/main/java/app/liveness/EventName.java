package app.liveness;

/**
 * Names of the events the performance monitor tracks in plain text.
 */
public enum EventName {
    device_support_check_finished
}
