package androidx.fragment.app;

import app.dispatch.HostLifecycle;
import app.dispatch.LifecycleHost;

/**
 * A host with its own lifecycle; whoever drives the host moves it with
 * {@code getLifecycle().handleLifecycleEvent(event)}.
 */
public class y_2 implements LifecycleHost {

    private final HostLifecycle lifecycle = new HostLifecycle(this);

    @Override
    public HostLifecycle getLifecycle() {
        return lifecycle;
    }
}
