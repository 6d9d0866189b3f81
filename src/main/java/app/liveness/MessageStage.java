package app.liveness;

/**
 * The detection stage a message or a result belongs to.
 */
public enum MessageStage {
    PREPARE,
    DETECT,
    ACTION,
    UPLOAD
}
