package com.selnera;

import android.content.Context;

/**
 * Open once the collection the upload waits on (the OAID answer) is in.
 */
public class ReadinessGate {
    private static final ReadinessGate INSTANCE = new ReadinessGate();

    private volatile boolean ready = false;

    public static ReadinessGate getInstance() {
        return INSTANCE;
    }

    public void markReady() {
        ready = true;
    }

    public boolean isReady(Context context) {
        return ready;
    }
}
