package app.liveness;

/**
 * The liveness server's endpoints; LivenessUtils.getUrl adds the path to the base URL.
 */
public enum RequestType {
    INIT("/liveness/init"),
    DETECTION("/liveness/detection"),
    LOG("/liveness/log"),
    CRASH("/liveness/crash"),
    SHENCE("/liveness/shence");

    public final String path;

    RequestType(String path) {
        this.path = path;
    }
}
