package aai.telemetry;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

import ai.advance.event.CrashHandler;
import ai.advance.event.CrashMonitor;
import constants.EventType;
import app.dispatch.DispatchRunnable;
import support.Util;
import track.Event;
import track.EventData;
import track.Session;

/**
 * The base class of telemetry tracker
 */
public abstract class TelemetryTracker extends TrackerBase {

    /**
     * Static, so the value is shared by every tracker instance. setCrashSwitchOpened returns the
     * value it just stored.
     */
    private static boolean crashSwitchOpened = false;
    public static boolean setCrashSwitchOpened(boolean flag){
        crashSwitchOpened = flag;
        return crashSwitchOpened;
    }

    /**
     * A single thread, so events queued by track are written one at a time in the order they were
     * submitted.
     */
    ScheduledExecutorService trackExecutor = Executors.newScheduledThreadPool(1);

    /**
     * Whether crash switch is opened to enable crash monitor
     *
     * @return whether crash switch is opened,
     * if the value is true, the sdk will monitor all uncaught exception
     */
    public abstract boolean isCrashSwitchOpened();

    public TelemetryTracker(Context context) {
        super(context);
    }

    public void restoreUncaughtHandler() {
        // Restores only after this tracker installed a handler. previousHandler is static and
        // holds whatever handler the last installation replaced.
        if (shouldCloseMonitor()) return;
        if (isCrashSwitchOpened() && exceptionHandler != null) {
            // Put back the handler that was active before installation
            Thread.setDefaultUncaughtExceptionHandler(CrashMonitor.previousHandler);
        }
    }

    private CrashMonitor exceptionHandler;

    /**
     * Set Install custom Exception handler so that uncaught exception can be monitor.
     * Can be override by inherit class.
     */
    @Override
    public void installExceptionHandler() {
        if (shouldCloseMonitor()) return;
        // Install at most once per process, so that the app's handler stays the previous one.
        if (isCrashSwitchOpened() && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            exceptionHandler = new TelemetryExceptionHandler(this);
            // Keep the previous handler so that it can be restored later
            CrashMonitor.previousHandler = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(exceptionHandler));
        }
    }

    /**
     * Build event json object
     *
     * @param event   event data
     * @param session user session
     * @return event json
     */
    public final JSONObject buildEventJson(EventData event, Session session) {
        JSONObject jsonObject = new JSONObject();

        // A closed monitor yields an empty object, not null. session must not be null past this
        // point.
        if (shouldCloseMonitor()) return jsonObject;

        // Relative time between absolute event time to session start time
        Long relativeTime;
        // With no session start time the relative time is 0. Example: start at 1000 ms and now at
        // 1450 ms gives 450.
        if (session.startTime == null) {
            relativeTime = 0L;
        } else {
            Long absoluteTime = System.currentTimeMillis();
            relativeTime = absoluteTime - session.startTime;
        }
        try {
            // putOpt does nothing for a null value, so a null name or session id leaves that key
            // out.
            jsonObject.putOpt("relative_time_in_milli_seconds", relativeTime);
        } catch (Exception ignore) {
        }
        // Relative detection time between detection start and absolutely event time
        if (session.detectionStartTime != null) {
            Long absoluteTime = System.currentTimeMillis();
            Long relativeDetectionTime = absoluteTime - session.detectionStartTime;
            String relativeDetectionKey = "relative_detection_time_in_milli_seconds";

            try {
                jsonObject.putOpt(relativeDetectionKey, relativeDetectionTime);
            } catch (Exception ignore) {
            }
        }
        // Event name
        String name = event.name;
        try {
            jsonObject.putOpt("event_name", name);
        } catch (Exception ignore) {
        }
        // Session id
        String sessionID = session.sessionId;
        try {
            jsonObject.putOpt("session_id", sessionID);
        } catch (Exception ignore) {
        }
        // Event custom parameters
        HashMap<String, Object> params = event.params;
        if (params != null) {
            // Custom params are written after the fixed keys, so a param named event_name or
            // session_id replaces them.
            for (Object keyObj : params.keySet()) {
                String key = keyObj.toString();
                Object value = params.get(keyObj);

                try {
                    jsonObject.putOpt(key, value);
                } catch (Exception ignore) {
                }
            }
        }

        return jsonObject;
    }

    /**
     * Track event :
     * Event will be stored first. If have pending events in storage, will be upload to server later.
     *
     * @param event the event to track
     */
    public void track(Event event) {
        this.track(event, this.getCurrentSession());
    }

    /**
     * Always returns null. The file is written later on trackExecutor by trackSync.
     */
    public File track(Event event, Session session) {
        if (shouldCloseMonitor()) return null;

        TrackingTask task = new TrackingTask(this, event, session, 0);
        trackExecutor.submit(task);
        return null;
    }

    /**
     * Returns the printed stack trace, or null if printing fails, which includes a null throwable.
     */
    public static String getStack(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The file name is the lower-cased name, "_", the current milliseconds, then fileSuffix.
     * Example: "Start" at 12345 ms gives "start_12345" plus the suffix. Null bytes write nothing.
     */
    public static File saveEventFile(String name, byte[] bytes, Context context) {
        if (bytes == null) return null;

        try {
            String lowerName = name.toLowerCase(Locale.ENGLISH);
            String timeStamp = String.valueOf(System.currentTimeMillis());
            EventType type = EventType.MIXED_EVENT;
            String fileName = lowerName + "_" + timeStamp + type.fileSuffix;
            File fileDir = new File(context.getFilesDir(), type.directoryName);
            if (!fileDir.exists()) fileDir.mkdirs();

            File file = new File(fileDir, fileName);
            // A same-named event in the same millisecond gets "_" and a count after the time.
            for (int i = 1; !file.createNewFile(); i++) {
                file = new File(fileDir, lowerName + "_" + timeStamp + "_" + i + type.fileSuffix);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }

            return file;
        } catch (Exception e) {
            return null;
        }
    }

    public static void reportCrash(TelemetryTracker monitor, String stack, Session session) {
        if (monitor.shouldCloseMonitor()) return;
        try {
            if (monitor.isCrashSwitchOpened()) {
                // trackSync writes the file on the calling thread, so it exists before the upload
                // below begins. crashFile may be null, and uploadFile ignores that.
                File crashFile = monitor.trackSync(new StackEvent(stack, 0), session);
                // Network upload must not run on the main thread
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    Thread thread = new Thread(new DispatchRunnable(5, monitor, crashFile));
                    thread.start();
                } else {
                    monitor.uploadFile(crashFile);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Get the timestamp at which the event was first tracked
     *
     * @param eventName the tracked event name
     */
    public Long getFirstTimeEventTimestamp(String eventName) {
        return this.getFirstTimeEventTimestamp(eventName, this.getCurrentSession());
    }

    /**
     * Get the timestamp at which the event was first tracked
     *
     * @param eventName the tracked event name
     */
    public Long getFirstTimeEventTimestamp(String eventName, Session session) {
        // A null name returns null. session must not be null.
        if (eventName == null) return null;

        synchronized (session.firstTimeLock) {
            return session.firstTimeEvents.get(eventName);
        }
    }

    /**
     * Log SDK warning (non fatal exception)
     *
     * @param throwable the throwable to log
     */
    public void warning(Throwable throwable) {
        this.warning(throwable, this.getCurrentSession());
    }

    public void warning(Throwable throwable, Session session) {
        if (shouldCloseMonitor()) return;

        try {
            String stack = getStack(throwable);
            // Kind 1 records this as an "exception_handled" event with level Warning.
            StackEvent event = new StackEvent(stack, 1);
            this.track(event, session);
        } catch (Exception ignore) {
        }
    }

    public void track(String eventName) {
        this.track(eventName, this.getCurrentSession());
    }

    public void track(String eventName, Session session) {
        // Kind 2 reaches StackEvent's default branch: the string becomes the event name with no
        // params.
        StackEvent event = new StackEvent(eventName, 2);
        this.track(event, session);
    }

    /**
     * Track first time shown event :
     * Event will be tracked only once.
     * Further calls do not track it again.
     *
     * @param eventName the event name to track
     */
    public void trackFirstTimeShown(String eventName) {
        trackFirstTimeShown(eventName, getCurrentSession());
    }

    public void trackFirstTimeShown(String eventName, Session session) {
        if (this.shouldCloseMonitor() || eventName == null) {
            return;
        }

        // If eventName event not tracked before
        Long occurredTime;
        synchronized (session.firstTimeLock) {
            occurredTime = session.firstTimeEvents.get(eventName);
        }
        if (occurredTime == null) {
            boolean first;
            synchronized (session.firstTimeLock) {
                // The key is checked again under the lock, so only the first caller stores a
                // timestamp and tracks the event.
                first = !session.firstTimeEvents.containsKey(eventName);
                if (first) {
                    session.firstTimeEvents.put(eventName, System.currentTimeMillis());
                }
            }

            if (first) {
                this.track(eventName, session);
            }
        }

        // Force flush events
        this.flushIfNeeded(true);
    }


    /**
     * Track event with params
     *
     * @param eventName the event name
     * @param params    the custom params
     */
    public void track(String eventName, Map<String, Object> params) {
        this.track(new EventWithParams(eventName, params, 0), this.getCurrentSession());
    }

    public void track(String eventName, Map<String, Object> params, Session session) {
        EventWithParams event = new EventWithParams(eventName, params, 1);
        this.track(event, session);
    }

    /**
     * Returns the written file. Returns null when the monitor is closed, the event builds to null,
     * the session is null, the native library is not loaded, or writing fails.
     */
    public File trackSync(Event event, Session session) {
        EventData eventData;
        boolean forceFlush;
        if (!this.shouldCloseMonitor()) {
            File file = null;
            try {
                eventData = event.build();
                if (eventData == null) {
                    Util.log("eventData is null，不存储本次神策埋点");
                    return null;
                }
                if (session == null) {
                    return null;
                }
                forceFlush = eventData.forceFlush;
                try {
                    String eventName = eventData.name;
                    // Track session and event info
                    JSONObject eventJson = this.buildEventJson(eventData, session);
                    Map<String, ?> sessionInfo = null;
                    synchronized (session.infoLock) {
                        sessionInfo = session.info;
                    }
                    for (String key : sessionInfo.keySet()) {
                        Object value = sessionInfo.get(key);

                        try {
                            eventJson.putOpt(key, value);
                        } catch (Exception ignore) {
                        }
                    }

                    String eventJsonText = eventJson.toString();
                    // Native encoding of the event json
                    byte[] bytes = null;
                    // Without the native library, bytes stay null and saveEventFile writes
                    // nothing.
                    if (AAITelemetryJNI.libraryLoaded) {
                        bytes = AAITelemetryJNI.O0OO0oOo0o00000(eventJsonText, System.currentTimeMillis());
                    }
                    file = saveEventFile(eventName.toLowerCase(Locale.ENGLISH), bytes, this.getApplicationContext());
                } catch (Exception ignore) {
                }
                // The flush runs after the write, even when the write failed.
                flushIfNeeded(forceFlush);
            } catch (Exception e) {
                // Failures become a handled-exception event, which is queued rather than written
                // here.
                warning(e, session);
            }
            return file;
        } else {
            return null;
        }
    }

    public static boolean isCrashSwitchOpenedFlag() {
        return crashSwitchOpened;
    }
}
