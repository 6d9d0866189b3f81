package loader;

/**
 * What a load produced: its key, where it came from, and the action that delivers it.
 */
public class LoadResult {

    /** The origin of a result; its value is the {@link ResultHandle}. */
    public static final class Source {
        public final Object value;

        public Source(Object value) {
            this.value = value;
        }
    }

    public final Runnable action;
    public final Source source;
    private final Integer key;

    public LoadResult(Integer key, Source source, Runnable action) {
        this.key = key;
        this.source = source;
        this.action = action;
    }

    public Integer key() {
        return key;
    }
}
