package ai.advance.event;

/**
 * The Java runtime the app runs on.
 */
public enum RuntimeInfo {
    DALVIK, ART;

    /**
     * Dalvik reports a VM version below 2 (e.g. "1.6.0"), ART 2 or above.
     */
    public static RuntimeInfo current() {
        String version = System.getProperty("java.vm.version", "");
        return version.startsWith("0.") || version.startsWith("1.") ? DALVIK : ART;
    }
}
