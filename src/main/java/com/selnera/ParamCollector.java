/*
 * Builds the device parameter maps sent to the token server. collect fills a static map once and
 * returns that same map until clear resets it. It also starts an OAID lookup whose callback stores
 * the value and opens ReadinessGate. collectDynamic builds a new map on every call from the
 * clocks, free disk space and the flags field.
 */
package com.selnera;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * The device params the token server gets, under short keys: static ones (cached until clear)
 * and dynamic ones (read on each call).
 */
public class ParamCollector {

    /** Why the last upload was needed: bit 0 data changed, bit 1 cache expired, bit 2 token missing. */
    public static volatile int flags = 0;

    /** The OAID from the last lookup. */
    public static volatile String oaid = "";

    /**
     * Shared by all callers; it is only touched inside the synchronized collect and clear.
     */
    private static Map<String, String> cached = null;

    public static synchronized Map<String, String> collect(Context context) {
        if (cached != null) return cached;
        // If this callback runs after the put of s11 below, s11 keeps whatever oaid held when it
        // was read, and the cached map keeps that value.
        OaidSourceFactory.getPrimary(context).fetchOaid(new OaidCallback() {
            @Override
            public void onOaidResult(String value) {
                oaid = value == null ? "" : value;
                ReadinessGate.getInstance().markReady();
            }
        });
        Map<String, String> params = new HashMap<>();
        put(params, "s1", Build.MANUFACTURER);
        put(params, "s2", Build.BRAND);
        put(params, "s3", Build.MODEL);
        put(params, "s4", Build.HARDWARE);
        put(params, "s5", Build.VERSION.RELEASE);
        put(params, "s6", String.valueOf(Build.VERSION.SDK_INT));
        put(params, "s7", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        put(params, "s8", context.getPackageName());
        // A failed package lookup stores s9 as empty instead of aborting the collection.
        try {
            put(params, "s9", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Throwable e) {
            put(params, "s9", "");
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        put(params, "s10", metrics.widthPixels + "x" + metrics.heightPixels);
        put(params, "s11", oaid);
        // The root check runs once per cached map, so its result stays fixed until clear.
        put(params, "s12", RootDetector.getInstance(context).runDetection(true).toString());
        cached = params;
        return cached;
    }

    public static Map<String, String> collectDynamic(Context context) {
        Map<String, String> params = new HashMap<>();
        put(params, "d1", String.valueOf(System.currentTimeMillis()));
        put(params, "d2", String.valueOf(SystemClock.elapsedRealtime()));
        put(params, "d3", String.valueOf(Environment.getDataDirectory().getFreeSpace()));
        put(params, "d4", String.valueOf(flags));
        return params;
    }

    public static synchronized void clear() {
        cached = null;
    }

    /**
     * Null values become empty strings, so every key is present in the map.
     */
    private static void put(Map<String, String> params, String key, String value) {
        params.put(key, value == null ? "" : value);
    }
}
