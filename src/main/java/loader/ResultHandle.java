package loader;

/**
 * A handle on a loaded result. A retained handle keeps the result reachable under its key.
 */
public class ResultHandle {

    private final boolean retained;

    public ResultHandle(boolean retained) {
        this.retained = retained;
    }

    public boolean isRetained() {
        return retained;
    }
}
