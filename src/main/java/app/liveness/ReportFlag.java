package app.liveness;

/**
 * Report switches, checked by name with LivenessUtils.isEnabled.
 */
public enum ReportFlag {
    RPT_FRAME
}
