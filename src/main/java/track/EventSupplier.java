package track;

/**
 * An event whose data is supplied by getResult.
 */
public interface EventSupplier extends Event {
    TrackEvent getResult();

    @Override
    default EventData build() {
        return getResult();
    }
}
