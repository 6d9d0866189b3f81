package app.liveness;

/**
 * The kinds of image a detection frame can give.
 */
public enum ImageType {
    LOG_PICTURE
}
