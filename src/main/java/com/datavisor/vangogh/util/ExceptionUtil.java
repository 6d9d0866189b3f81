package com.datavisor.vangogh.util;

import android.content.Context;

import com.selnera.ErrorLogger;

public class ExceptionUtil {
    /** Records an exception caught at the named place. */
    public static void record(String tag, Throwable error, Context context) {
        ErrorLogger.log(tag + ": " + error);
    }
}
