package tracking;

import track.TrackEvent;

/**
 * Event data built by the performance monitor.
 */
public class EventPayload extends TrackEvent {
}
