package track;

/**
 * The session that a tracked response belongs to.
 */
public class TrackCallback extends Session {
    public TrackCallback(String sessionId) {
        super(sessionId);
    }
}
