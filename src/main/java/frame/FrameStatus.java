package frame;

/**
 * What the detector found in one frame.
 */
public enum FrameStatus {
    OK,
    NO_FACE,
    MULTIPLE_FACES,
    TOO_FAR,
    TOO_CLOSE,
    NOT_CENTERED,
    TOO_DARK,
    BLURRY
}
