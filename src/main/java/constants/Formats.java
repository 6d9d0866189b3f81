package constants;

import java.util.Locale;

/**
 * Formats of the device id a session reports, by code.
 */
public enum Formats {
    UUID(1), ANDROID_ID(2), OAID(3);

    public final int code;

    Formats(int code) {
        this.code = code;
    }

    /**
     * The lower-case name of the format with this code, or "unknown".
     */
    public static String toName(int code) {
        for (Formats format : values()) {
            if (format.code == code) return format.name().toLowerCase(Locale.ENGLISH);
        }
        return "unknown";
    }
}
