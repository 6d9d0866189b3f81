package util;

/**
 * String checks.
 */
public class Strings {
    /** True for a string with some non-blank text. */
    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
