package callback;

/**
 * The outcome of loading the emoji font: its bytes, or the failure.
 */
public interface ErrorCallback {
    void onLoaded(byte[] font);

    void onFailed(Throwable error);
}
