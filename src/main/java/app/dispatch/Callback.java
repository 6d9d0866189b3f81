package app.dispatch;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * Told of each lifecycle event of the host it was registered on.
 */
public interface Callback {
    void onLifecycleEvent(LifecycleOwner host, Lifecycle.Event event);
}
