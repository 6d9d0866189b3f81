/*
 * Process-wide singleton that holds the state shared by the registration cycle and its worker
 * task: request bodies, timing values, the two-party barrier, the success flag and the result
 * listeners. The primary and secondary IDs are write-once. A test line, refreshed on a background
 * executor and reused for 24 hours, supplies the dvdm and dvsw key=value parameters. notifyResult
 * delivers each status to a listener on a new thread.
 */
package com.selnera;

import android.content.Context;

import com.datavisor.vangogh.bridge.config;
import com.datavisor.vangogh.face.DVTokenClient;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TokenSession{

    private static TokenSession INSTANCE = new TokenSession();

    private TokenSession() {
        // The last test time starts 100 seconds before construction.
        lastTestTime = System.currentTimeMillis() - 100 * 1000;
        initSuccess = false;
        ready = false;
    }

    public static TokenSession getInstance() {
        return INSTANCE;
    }

    /**
     * uploadData sets this to the first response and the worker clears it after sending.
     */
    public byte[] preBody = null;

    /**
     * The caller stores the dynamic response here when it succeeds, or null, and the worker clears
     * it after the second request.
     */
    public byte[] postBody = null;

    /**
     * This holds a nanoTime stamp until the worker overwrites it with elapsed milliseconds.
     */
    public long initCostMs = 0;

    public long preCostMs = 0;

    public String extraInfo = "";

    public String cachedValue = "";

    public long lastTestTime = 0;

    public boolean initSuccess = false;

    public boolean ready = false;

    private AtomicBoolean testRunning = new AtomicBoolean(false);

    private boolean enabled = false;

    private String primaryId = "";

    private String secondaryId = "";

    public synchronized String getPrimaryId() {
        return primaryId;
    }

    /**
     * The ID can be set only once: empty input is ignored, and once set, later values are ignored
     * too. Setting "a" and then "b" leaves "a".
     */
    public synchronized void setPrimaryId(String devicePrimaryId) {
        try {
            if (StringUtils.isEmpty(devicePrimaryId)) return;
            if (StringUtils.isNotEmpty(primaryId)) return;
            primaryId = devicePrimaryId;
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    public synchronized String getSecondaryId() {
        return secondaryId;
    }

    public synchronized void setSecondaryId(String deviceSecondaryId) {
        try {
            if (StringUtils.isEmpty(deviceSecondaryId)) return;
            if (StringUtils.isNotEmpty(secondaryId)) return;
            secondaryId = deviceSecondaryId;
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    private String testResult = null;

    private boolean testDone = false;

    /**
     * compareAndSet starts the background refresh at most once per process, since testRunning is
     * never reset. Until the task sets testDone, the stored preference value is returned, and
     * after that the in-memory result.
     */
    private String getTestingValue(final Context context) {
        if (context == null) return null;
        try {
            if (testRunning.compareAndSet(false, true)) {
                ExecutorHolder.getInstance().tokenExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long currentTimeMillis = System.currentTimeMillis();
                            long lastTestingTime = PrefStore.getLong(context, "DVSPLASTTESTINGTIME");
                            // 86400 * 1000 is 86,400,000 ms, which fits in an int. A test 23 hours
                            // old is reused, and one 25 hours old is recomputed.
                            if (lastTestingTime >= 0 && currentTimeMillis - lastTestingTime <= 86400 * 1000) {
                                testResult = PrefStore.getString(context, "DVSPTESTING");
                            } else {
                                // The timestamp is written before the test runs, so a test that
                                // throws still counts as the attempt for that day.
                                PrefStore.putLong(context, "DVSPLASTTESTINGTIME", currentTimeMillis);
                                testResult = config.testVangogh(primaryId);
                                if (StringUtils.isNotEmpty(testResult)) {
                                    PrefStore.putString(context, "DVSPTESTING", testResult);
                                } else {
                                    PrefStore.remove(context, "DVSPTESTING");
                                }
                            }
                            testDone = true;
                        } catch (Throwable e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
            }
            if (testDone) {
                return testResult;
            } else {
                return PrefStore.getString(context, "DVSPTESTING");
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * The line is split on '&' and then '=', the key is trimmed, and the first match wins. For
     * "a=1&dvsw=0" and "dvsw" the result is "0". Pairs with no '=' or more than one are skipped.
     */
    private String extractParam(String line, String param) {
        if (StringUtils.isEmpty(line) || StringUtils.isEmpty(param)) return null;
        try {
            String[] features = line.split("&");
            for (String feature : features) {
                String[] pair = feature.split("=");
                if (pair.length == 2 && pair[0].trim().equals(param)) {
                    return pair[1].trim();
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Returns null when disabled, when context or the primary ID is missing, or when there is no
     * test line.
     */
    public String getDvdmToken(final Context context) {
        if (enabled == false) return null;
        if (context == null) return null;
        try {
            if (StringUtils.isEmpty(primaryId)) return null;
            String testLine = getTestingValue(context);
            if (StringUtils.isEmpty(testLine)) return null;
            return extractParam(testLine, "dvdm");
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Every uncertain case, including a non-numeric value caught as NumberFormatException, yields
     * true. False comes only from a dvsw value that parses to 0.
     */
    public boolean isDvswEnabled(final Context context) {
        if (enabled == false) return true;
        if (context == null) return true;
        try {
            if (StringUtils.isEmpty(primaryId)) return true;
            String testLine = getTestingValue(context);
            if (StringUtils.isEmpty(testLine)) return true;
            String dvswValue = extractParam(testLine, "dvsw");
            if (StringUtils.isEmpty(dvswValue)) return true;
            return Integer.parseInt(dvswValue) != 0;
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return true;
    }

    public DVTokenClient.InitResultListener resultListener = null;

    public DVTokenClient.InitResultWithExceptionListener resultListenerEx = null;

    /**
     * The two parties are the uploadData caller thread and its worker task, which meet there once
     * or twice per cycle.
     */
    public CyclicBarrier barrier = new CyclicBarrier(2);

    /**
     * The worker writes this before its await, and the caller reads it after its own await
     * returns.
     */
    public boolean postSuccess = false;

    /**
     * initSuccess is set on the calling thread. The listeners are captured before the thread
     * starts, so later replacement does not change this delivery. Only one listener is called, and
     * the plain listener takes priority.
     */
    public void notifyResult(final Context context, final int status, final Throwable error, final String sessionId){
        initSuccess = status == 0;
        final DVTokenClient.InitResultListener listener = resultListener;
        final DVTokenClient.InitResultWithExceptionListener listenerEx = resultListenerEx;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = TokenStore.getInstance(context).loadToken(sessionId);
                    String tokenString = "";
                    if (jsonObject != null) {
                        String token = jsonObject.optString("token", "");
                        boolean expired = jsonObject.optBoolean("expired", false);
                        tokenString = StringUtils.isEmpty(token) ? "" : token;
                        int realstatus = status;
                        // a successful result with an expired cached token is reported as status 25
                        if (realstatus == 0 && expired) {
                            realstatus = 25;
                        }
                        if (listener != null) listener.onResult(tokenString, realstatus);
                        else if (listenerEx != null) listenerEx.onResult(tokenString, realstatus, error);
                    } else {
                        // Without a stored token entry, the listener gets an empty token and the
                        // original status.
                        ErrorLogger.log("runListener retTokenToUser jsonObject is null");
                        if (listener != null) listener.onResult(tokenString, status);
                        else if (listenerEx != null) listenerEx.onResult(tokenString, status, error);
                    }
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        }).start();
    }

    /**
     * A null or empty value removes the stored session ID instead of saving it.
     */
    public synchronized void saveSessionId(Context context, String value) {
        if (context == null) return;
        try {
            if (StringUtils.isNotEmpty(value)) {
                PrefStore.putString(context, "SPLASTSESSIONID", value);
            } else {
                if (PrefStore.contains(context, "SPLASTSESSIONID")) {
                    PrefStore.remove(context, "SPLASTSESSIONID");
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns an empty string, never null, whether the value is missing or reading it fails.
     */
    public synchronized String getLastSessionId(Context context) {
        try {
            String value = PrefStore.getString(context, "SPLASTSESSIONID");
            return value == null ? "" : value;
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return "";
    }
}
