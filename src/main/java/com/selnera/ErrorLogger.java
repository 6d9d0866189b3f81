/*
 * Writes the token SDK's messages at debug level and throwables at warning level under one shared
 * tag.
 */
package com.selnera;

import android.util.Log;

/**
 * Logs the device-token SDK's diagnostics.
 */
public class ErrorLogger {
    public static void log(String message) {
        // String.valueOf logs a null message as "null".
        Log.d(Constants.TAG, String.valueOf(message));
    }

    public static void log(Throwable error) {
        Log.w(Constants.TAG, error);
    }
}
