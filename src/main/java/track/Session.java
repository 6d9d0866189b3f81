/*
 * Models one tracking session: its id, its start times, a map of info and a map of first-time
 * events, each map with its own lock object. copy builds a detached snapshot that copies each map
 * while holding the source's matching lock.
 */
package track;

import java.util.HashMap;
import java.util.Map;

/**
 * A tracking session: its id, start times, the info added to every event and the first-time events.
 */
public class Session {
    public String sessionId;
    public Long startTime;
    public Long detectionStartTime;
    public Map<String, Object> info = new HashMap<>();
    public final Object infoLock = new Object();
    public Map<String, Long> firstTimeEvents = new HashMap<>();
    public final Object firstTimeLock = new Object();

    public Session(String sessionId) {
        this.sessionId = sessionId;
        // Every new session starts at its creation instant in epoch milliseconds; copy then
        // overwrites this with the source's value.
        this.startTime = System.currentTimeMillis();
    }

    public static Session copy(Session session) {
        if (session == null) return null;
        Session copy = new Session(session.sessionId);
        copy.startTime = session.startTime;
        copy.detectionStartTime = session.detectionStartTime;
        // Holding the source's lock stops a writer that synchronizes on the same lock from
        // changing the map while the HashMap constructor iterates it. The copy gets fresh lock
        // objects, so it never shares locks with the source.
        synchronized (session.infoLock) {
            copy.info = new HashMap<>(session.info);
        }
        synchronized (session.firstTimeLock) {
            copy.firstTimeEvents = new HashMap<>(session.firstTimeEvents);
        }
        return copy;
    }
}
