package aai.security;

/**
 * Hears how the device-token client started and the token it got. Costs are in milliseconds.
 */
public interface DVTokenListener {
    void onInitClientFailed(String reason, int costTime);

    void onInitClientSucceed(int costTime);

    void onTokenResult(String token, int status, int costTime);
}
