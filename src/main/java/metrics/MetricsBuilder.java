package metrics;

import java.util.Map;

/**
 * Collects the name, params and flush flag of a metrics event.
 */
public class MetricsBuilder {
    public Object name;
    public Map params;
    public boolean flush;

    @SuppressWarnings("unchecked")
    public void put(Object value, String key) {
        params.put(key, value);
    }
}
