package logging;

/**
 * The SDK's log.
 */
public final class Log {

    private static final String TAG = "sdk";

    private Log() {
    }

    public static void warn(String message) {
        android.util.Log.w(TAG, message);
    }
}
