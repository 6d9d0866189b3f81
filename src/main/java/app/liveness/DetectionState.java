/*
 * The states LivenessDetector moves through; onTimer enters TIMEOUT only from DETECTING.
 */
package app.liveness;

public enum DetectionState {
    IDLE,
    DETECTING,
    PAUSED,
    TIMEOUT,
    RELEASED
}
