package track;

/**
 * Something that can be tracked: it builds the data that the tracker stores.
 */
public interface Event {
    EventData build();
}
