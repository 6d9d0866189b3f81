package aai.security;

/**
 * Hears why the AliFG client could not start. The cost is in milliseconds.
 */
public interface AliFGTokenListener {
    void onInitClientFailed(String reason, int costTime);
}
