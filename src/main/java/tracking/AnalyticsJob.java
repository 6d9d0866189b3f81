package tracking;

import track.Event;

/**
 * A job that the analytics tracker runs to build one event.
 */
public interface AnalyticsJob extends Event {
}
