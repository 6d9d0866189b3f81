package ai.advance.event;

/**
 * A crash monitor; previousHandler holds the default handler the last installation replaced.
 */
public class CrashMonitor {
    public static Thread.UncaughtExceptionHandler previousHandler;
}
