package app.dispatch;

import androidx.lifecycle.LifecycleOwner;

/**
 * A host whose lifecycle observers can follow.
 */
public interface LifecycleHost extends LifecycleOwner {
}
