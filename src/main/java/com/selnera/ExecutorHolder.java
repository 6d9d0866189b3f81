/*
 * Eagerly created singleton with three separate executors, each backed by one named daemon thread.
 * Tasks on the same executor run in submission order, while the three run independently of each
 * other.
 */
package com.selnera;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The token SDK's single-thread executors.
 */
public class ExecutorHolder {
    private static final ExecutorHolder INSTANCE = new ExecutorHolder();

    public final ExecutorService postExecutor = single("dv-post");
    public final ExecutorService vangoghExecutor = single("dv-vangogh");
    public final ExecutorService tokenExecutor = single("dv-token");

    public static ExecutorHolder getInstance() {
        return INSTANCE;
    }

    private static ExecutorService single(final String name) {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            // Daemon threads don't keep the JVM alive on their own.
            thread.setDaemon(true);
            return thread;
        });
    }
}
