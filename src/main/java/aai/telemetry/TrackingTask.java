/*
 * A single Runnable that branches on kind and casts target, arg1 and arg2 to the types that branch
 * expects. Kind 0 runs trackSync and is queued by TelemetryTracker.track. Kind 1 runs
 * sendSessionStart on the scheduler that sessionStart just created. Any other kind loads a font
 * provider onto a given executor. If a kind is paired with other argument types, the casts throw
 * ClassCastException.
 */
package aai.telemetry;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import callback.ErrorCallback;
import emoji.CallbackWrapper;
import emoji.FontLoader;
import emoji.ProviderHolder;
import support.DeviceInfo;
import support.Util;
import track.Event;
import track.Session;

/**
 * Async tracking task wrapper
 */
public final class TrackingTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object arg1;
    public final Object arg2;

    public TrackingTask(Object target, Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }


    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((TelemetryTracker) this.target).trackSync((Event) this.arg1, (Session) this.arg2);
                return;
            case 1:
                // sendSessionStart counts the latch down in its finally block, so sessionStart's
                // wait of up to five seconds ends once this call returns.
                TrackerBase.sendSessionStart((TelemetryTracker) this.target, (SessionInfo) this.arg1, (CountDownLatch) this.arg2);
                return;
            default:
                // Load the font provider on the given executor
                DeviceInfo deviceInfo = (DeviceInfo) this.target;
                ErrorCallback callback = (ErrorCallback) this.arg1;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.arg2;

                try {
                    ProviderHolder holder = Util.loadProvider(deviceInfo.context);
                    if (null == holder) {
                        // A null holder is turned into an exception so that it takes the same
                        // failure path as a failed load.
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }

                    FontLoader loader = holder.loader;
                    synchronized (loader.lock) {
                        // The executor is assigned while holding the loader's own lock.
                        loader.executor = executor;
                    }

                    loader.load(new CallbackWrapper(callback, executor));
                } catch (Throwable e) {
                    callback.onFailed(e);
                    executor.shutdown();
                }
                return;
        }
    }
}
