package loader;

/**
 * One load: onResult runs once the result is set.
 */
public class LoadRequest {

    public volatile LoadResult result;
    public final Runnable onResult;

    public LoadRequest(Runnable onResult) {
        this.onResult = onResult;
    }
}
