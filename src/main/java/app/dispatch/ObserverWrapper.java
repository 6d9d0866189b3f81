package app.dispatch;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Observes a host's lifecycle and forwards every event to the callback. Kind 0 is the only kind.
 */
public final class ObserverWrapper implements LifecycleEventObserver {

    public final int kind;
    public final Callback callback;
    public final LifecycleOwner host;

    public ObserverWrapper(int kind, Callback callback, LifecycleOwner host) {
        this.kind = kind;
        this.callback = callback;
        this.host = host;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        callback.onLifecycleEvent(host, event);
    }
}
