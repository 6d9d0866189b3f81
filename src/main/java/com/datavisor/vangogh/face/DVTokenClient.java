/*
 * Process-wide entry to the device-token flow. getInstance lazily creates one client bound to the
 * application context; setDVCustomDomain stores the server base URL in a static field that
 * HttpClient reads for every upload. initToken records the ids and listener on the TokenSession
 * singleton, saves a fresh session id and hands collection to the token executor's thread. The
 * domain should be set before the upload runs; otherwise the upload URL starts with an empty
 * prefix.
 */
package com.datavisor.vangogh.face;

import android.content.Context;

import com.selnera.DeviceIdManager;
import com.selnera.ExecutorHolder;
import com.selnera.TokenSession;

import java.util.Map;
import java.util.UUID;

/**
 * The device-token SDK's entry: set the server, then initToken with the two ids.
 */
public class DVTokenClient {

    public interface InitResultListener {
        void onResult(String token, int status);
    }

    public interface InitResultWithExceptionListener {
        void onResult(String token, int status, Throwable error);
    }

    private static DVTokenClient instance;
    /**
     * Volatile so a value set on one thread is seen by the thread that builds upload URLs.
     */
    private static volatile String customDomain = "";

    private final Context context;

    private DVTokenClient(Context context) {
        // Prefers the application context so the singleton does not keep an Activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DVTokenClient getInstance(Context context) {
        // A null context before the first creation returns null; once created, later calls ignore
        // their argument and return the first instance.
        if (instance == null && context != null) {
            instance = new DVTokenClient(context);
        }
        return instance;
    }

    /** The device-token server's base URL. */
    public void setDVCustomDomain(String url) {
        customDomain = url == null ? "" : url;
    }

    public static String getCustomDomain() {
        return customDomain;
    }

    public void initToken(String primaryId, String secondaryId, Map<String, String> extra, InitResultListener listener) {
        start(primaryId, secondaryId, extra, listener, null);
    }

    public void initToken(String primaryId, String secondaryId, Map<String, String> extra, InitResultWithExceptionListener listener) {
        start(primaryId, secondaryId, extra, null, listener);
    }

    private void start(String primaryId, String secondaryId, final Map<String, String> extra,
                       InitResultListener listener, InitResultWithExceptionListener listenerEx) {
        TokenSession session = TokenSession.getInstance();
        session.setPrimaryId(primaryId);
        session.setSecondaryId(secondaryId);
        // Exactly one of the two listeners is non-null; both fields are overwritten, so a listener
        // left by an earlier call is cleared.
        session.resultListener = listener;
        session.resultListenerEx = listenerEx;
        // Each call gets a new random session id, saved before the background work is queued.
        final String sessionId = UUID.randomUUID().toString();
        session.saveSessionId(context, sessionId);
        // The single-thread executor runs successive collections one after another, in call order.
        ExecutorHolder.getInstance().tokenExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DeviceIdManager.getInstance(context).start(extra, sessionId);
            }
        });
    }
}
