package app.dispatch;

import androidx.lifecycle.Lifecycle;

/**
 * Told of each lifecycle event of the host it was registered on.
 */
public interface Callback {
    void onLifecycleEvent(LifecycleHost host, Lifecycle.Event event);
}
