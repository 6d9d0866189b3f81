/*
 * Codes kept by ErrorManager; DEVICE_NOT_SUPPORT is the only one.
 */
package app.liveness;

public enum ErrorCode {
    DEVICE_NOT_SUPPORT
}
