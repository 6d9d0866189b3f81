package config;

/**
 * Switches for debug output.
 */
public final class DebugFlags {

    public static boolean debug;

    private DebugFlags() {
    }
}
