package track;

/**
 * Event data built by an {@link EventSupplier}.
 */
public class TrackEvent extends EventData {
}
