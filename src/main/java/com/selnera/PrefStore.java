/*
 * Wraps two private SharedPreferences files, one for token state and one for stored configuration,
 * so a key written through one set of methods is never visible through the other. Every write uses
 * apply, so later reads in the process see it at once while the disk write happens in the
 * background.
 */
package com.selnera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device-token SDK's preferences. A missing long reads as -1.
 */
public class PrefStore {
    private static final String NAME = "dv_token_prefs";
    private static final String CONFIG_NAME = "dv_token_config";

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context, NAME).contains(key);
    }

    public static long getLong(Context context, String key) {
        // Use contains to tell a stored -1 from a missing key.
        return prefs(context, NAME).getLong(key, -1);
    }

    public static String getString(Context context, String key) {
        // Gives null, not an empty string, when the key is missing.
        return prefs(context, NAME).getString(key, null);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context, NAME).edit().putBoolean(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context, NAME).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context, NAME).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context, NAME).edit().remove(key).apply();
    }

    /** Reads a stored SDK configuration. */
    public static String readString(Context context, String key) {
        return prefs(context, CONFIG_NAME).getString(key, null);
    }

    /** Stores an SDK configuration. */
    public static void writeString(Context context, String key, String value) {
        prefs(context, CONFIG_NAME).edit().putString(key, value).apply();
    }
}
