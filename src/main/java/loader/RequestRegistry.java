package loader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks requests from pending to completed, and the request loaded under each key. Guarded by
 * the registry itself.
 */
public class RequestRegistry {

    /** Told each time a request's state is updated. */
    public interface Listener {
        void onUpdate(LoadRequest request);
    }

    public final Set<LoadRequest> pending = new HashSet<>();
    public final Set<LoadRequest> completed = new HashSet<>();
    public final Map<Integer, LoadRequest> requestsByKey = new HashMap<>();
    private final Listener listener;

    public RequestRegistry(Listener listener) {
        this.listener = listener;
    }

    public synchronized void update(LoadRequest request) {
        listener.onUpdate(request);
    }
}
