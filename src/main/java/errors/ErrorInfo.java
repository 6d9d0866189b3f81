package errors;

/**
 * Errors the performance monitor reports: a code and the detail of its cause.
 */
public enum ErrorInfo {
    DEVICE_NOT_SUPPORT,
    CAMERA_OPEN_FAILED,
    NETWORK_ERROR,
    DETECTION_TIMEOUT,
    UNKNOWN
}
