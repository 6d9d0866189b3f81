package app.liveness;

/**
 * How one requested action ended.
 */
public enum ActionResult {
    PASSED,
    FAILED
}
