/*
 * Forwards each load outcome to the wrapped callback and then shuts the executor down, even when
 * the callback throws.
 */
package emoji;

import java.util.concurrent.ThreadPoolExecutor;

import callback.ErrorCallback;

/**
 * Passes the load result on, then shuts the loading executor down.
 */
public class CallbackWrapper implements ErrorCallback {
    private final ErrorCallback callback;
    private final ThreadPoolExecutor executor;

    public CallbackWrapper(ErrorCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onLoaded(byte[] font) {
        try {
            callback.onLoaded(font);
        } finally {
            // After shutdown, queued tasks still finish, but the executor refuses new ones, so a
            // later load on it is rejected.
            executor.shutdown();
        }
    }

    @Override
    public void onFailed(Throwable error) {
        try {
            callback.onFailed(error);
        } finally {
            executor.shutdown();
        }
    }
}
