package androidx.fragment.app;

import androidx.lifecycle.LifecycleOwner;

import app.dispatch.HostLifecycle;

/**
 * A host with its own lifecycle; whoever drives the host moves it with
 * {@code getLifecycle().handleLifecycleEvent(event)}.
 */
public class y_2 implements LifecycleOwner {

    private final HostLifecycle lifecycle = new HostLifecycle(this);

    @Override
    public HostLifecycle getLifecycle() {
        return lifecycle;
    }
}
