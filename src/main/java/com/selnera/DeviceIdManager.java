/*
 * Runs one device registration cycle. start checks that both IDs in TokenSession are set and
 * stores environment values, then uploadData decides whether an upload is due and sends the
 * collected parameters. When a date-range or cron rule matches, the upload decision uses a 30-day
 * rule; otherwise it uses the change, expiry and token checks in needsUpload. After the first
 * response, a worker task makes the first token request while the calling thread meets it at
 * TokenSession's two-party barrier, once to learn postSuccess and, on success, again after posting
 * dynamic data into postBody. Every exit path reports a status through TokenSession.notifyResult.
 */
package com.selnera;

import android.content.Context;
import android.os.Environment;

import com.datavisor.vangogh.bridge.crypto;
import com.datavisor.vangogh.bridge.storage;
import com.datavisor.vangogh.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceIdManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile DeviceIdManager instance;

    private Context context = null;

    private String eventName = "";

    private Map<String, String> extraParams;

    /**
     * The outer check skips locking once the instance exists, and the inner check stops two racing
     * threads from both constructing it. The context given on later calls is ignored.
     */
    public static DeviceIdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceIdManager.class) {
                if (instance == null) {
                    instance = new DeviceIdManager(context);
                }
            }
        }
        return instance;
    }

    private DeviceIdManager(Context context) {
        // Rejecting null here lets every other method use context without checking it.
        if (context == null) {
            throw new IllegalArgumentException("DVIDManger initialization error: mContext is null.");
        }
        this.context = context;
    }

    /**
     * The caller thread blocks for the whole cycle: up to 60 one-second sleeps in uploadData plus
     * the barrier waits. When either ID is empty, status 8 is reported and nothing else runs.
     */
    public void start(Map<String, String> extraParams, String sessionId) {
        // This holds a raw nanoTime start stamp until the worker turns it into elapsed
        // milliseconds after the first request.
        TokenSession.getInstance().initCostMs = System.nanoTime();

        String primaryId = TokenSession.getInstance().getPrimaryId();
        String secondaryId = TokenSession.getInstance().getSecondaryId();
        boolean hasPrimaryId = !StringUtils.isEmpty(primaryId);
        boolean hasSecondaryId = !StringUtils.isEmpty(secondaryId);
        if (!hasPrimaryId || !hasSecondaryId) {
            TokenSession.getInstance().notifyResult(context, 8, null, sessionId);
            return;
        }

        // The field must be set before uploadData because appendCommonParams and isDataChanged
        // read it.
        this.extraParams = extraParams;
        saveEnvironmentInfo();
        uploadData(sessionId);
        // These run after every return from uploadData, early returns included.
        resetGlobals();
        ParamCollector.clear();
    }

    /**
     * Reported statuses: 0 when disabled or not due, 1 when there is no response body, the server
     * code when it is non-zero, and 13 when readiness never arrives. Otherwise the worker reports
     * the SdkConfig status.
     */
    private void uploadData(final String sessionId) {
        RootConfigSource cfgSource = RootConfigSource.getInstance(context);

        if (!cfgSource.isEnabled("main")) {
            TokenSession.getInstance().notifyResult(context, 0, null, sessionId);
            return;
        }

        // A missing or unparseable switch counts as enabled, so only an explicit zero stops the
        // upload here.
        if (!TokenSession.getInstance().isDvswEnabled(context)) {
            TokenSession.getInstance().notifyResult(context, 0, null, sessionId);
            return;
        }

        boolean shouldUpload;
        // If a rule currently matches, only isMonthlyDue is consulted, so a changed parameter set
        // alone does not trigger an upload.
        if (TimeRuleChecker.isDateRangeAllowed(context) || TimeRuleChecker.isCronDeAllowed(context)) {
            shouldUpload = isMonthlyDue();
        } else {
            shouldUpload = needsUpload();
        }

        if (!shouldUpload) {
            TokenSession.getInstance().notifyResult(context, 0, null, sessionId);
            return;
        }

        Map<String, String> params = ParamCollector.collect(context);

        HashMap<String, String> data = new HashMap<>();
        data.putAll(params);
        // isDynamic is false, so event_name is never added to this request.
        appendCommonParams(data, false);
        HttpClient.Response response = HttpClient.request(JsonUtil.toJson(data).toString(), 1);
        if (response == null || response.body == null) {
            // Removing the stored hash means the next isDataChanged finds no cached value and
            // returns true, so the upload is tried again next time.
            PrefStore.remove(context, "DVSPNEEDUPLOAD");
            TokenSession.getInstance().notifyResult(context, 1, null, sessionId);
            return;
        }

        if (response.code != 0) {
            PrefStore.remove(context, "DVSPNEEDUPLOAD");
            TokenSession.getInstance().notifyResult(context, response.code, null, sessionId);
            return;
        }

        long startTime = System.nanoTime();
        int times = 0;
        // The loop polls once per second for at most 60 tries, and an interrupt is swallowed.
        // Readiness on the last try leaves times at 59 and passes, while 60 failed tries give
        // status 13.
        while (times < 60) {
            if (ReadinessGate.getInstance().isReady(context)) break;
            try { Thread.sleep(1000); } catch (InterruptedException e) {}
            times++;
        }
        if (times >= 60) {
            PrefStore.remove(context, "DVSPNEEDUPLOAD");
            TokenSession.getInstance().notifyResult(context, 13, null, sessionId);
            return;
        }
        long endTime = System.nanoTime();
        // The wait is stored in milliseconds, converted from the nanosecond difference.
        PrefStore.putLong(context, "", (endTime - startTime) / 1000000);

        // preBody hands the first response to the worker, which clears it after sending.
        TokenSession.getInstance().preBody = response.body;

        ExecutorHolder.getInstance().postExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ExecutorHolder.getInstance().vangoghExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // atBarrier records whether the task has reached its first await, so
                            // the catch block meets the caller only when the normal path has not.
                            boolean atBarrier = false;
                            try {
                                HashMap<String, String> firstRequestParams = new HashMap<>();
                                firstRequestParams.put("c", "1");
                                firstRequestParams.put("pretoken", "1");
                                TokenSession.getInstance().preCostMs = System.nanoTime();
                                HttpResult resultFirst = NetworkRequester.sendFirst(firstRequestParams, TokenSession.getInstance().preBody, context);
                                TokenSession.getInstance().preCostMs = (System.nanoTime() - TokenSession.getInstance().preCostMs) / 1000000;
                                TokenSession.getInstance().preBody = null;

                                SdkConfig sdkConfig = new SdkConfig(context, resultFirst);
                                if (sdkConfig.status == 0){
                                    TokenStore.getInstance(context).save(sdkConfig);
                                }
                                TokenSession.getInstance().initCostMs = (System.nanoTime() - TokenSession.getInstance().initCostMs) / 1000000;
                                // The listener hears the first-request status before any dynamic
                                // data is posted.
                                TokenSession.getInstance().notifyResult(context, sdkConfig.status, sdkConfig.error, sessionId);
                                atBarrier = true;
                                // On failure, a single await releases the caller, which then skips
                                // the dynamic post because postSuccess is false.
                                if (sdkConfig.status != 0) {
                                    TokenSession.getInstance().postSuccess = false;
                                    TokenSession.getInstance().barrier.await();
                                    return;
                                }
                                TokenSession.getInstance().postSuccess = true;
                                // The first await releases the caller to post dynamic data, and
                                // the second waits until the caller has stored postBody.
                                // CyclicBarrier resets after each trip, so one barrier serves both
                                // meetings.
                                TokenSession.getInstance().barrier.await();
                                TokenSession.getInstance().barrier.await();

                                // The second request runs only when the first result carried a
                                // message and the dynamic request succeeded.
                                if (StringUtils.isNotEmpty(sdkConfig.message) && TokenSession.getInstance().postBody != null) {
                                    HashMap<String, String> secondRequestParams = new HashMap<>();
                                    secondRequestParams.put("c", "1");
                                    secondRequestParams.put("ut", sdkConfig.message);
                                    HttpResult resultSecond = NetworkRequester.sendSecond(secondRequestParams, TokenSession.getInstance().postBody, context);
                                    ErrorLogger.log(resultSecond != null ? "上报DynamicData status"+resultSecond.status : "上报DynamicData status resultSecond is null");
                                    TokenSession.getInstance().postBody = null;
                                }
                            } catch (Throwable e) {
                                ExceptionUtil.record("singleThreadVangoghRealPost", e, context);
                                ErrorLogger.log(e);
                                // A failure before the barrier still meets the caller there, as a failed post.
                                if (!atBarrier) {
                                    TokenSession.getInstance().postSuccess = false;
                                    try {
                                        TokenSession.getInstance().barrier.await();
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }
                    });
                } catch (Throwable e) {
                    ExceptionUtil.record("singleThreadVangoghPost", e, context);
                    ErrorLogger.log(e);
                }
            }
        });

        // Dynamic parameters are gathered while the worker is busy with the first request, before
        // the caller blocks.
        Map<String, String> dynamicMap = ParamCollector.collectDynamic(context);

        try {
            // This is the first meeting with the worker, and it returns once the worker has set
            // postSuccess.
            TokenSession.getInstance().barrier.await();
        } catch (Throwable e) {
            ExceptionUtil.record("barrierException", e, context);
            ErrorLogger.log(e);
        }

        // CyclicBarrier orders the worker's write before its await ahead of this read, so the
        // value set by the worker is seen here.
        if (TokenSession.getInstance().postSuccess) {
            dynamicMap.put("d96", TokenSession.getInstance().preCostMs + "");
            dynamicMap.put("d98", TokenSession.getInstance().extraInfo);
            dynamicMap.put("d100", TokenSession.getInstance().initCostMs + "");
            dynamicMap.put("v1", TokenStore.getInstance(context).read(crypto.convert("")));
            dynamicMap.put("v2", TokenStore.getInstance(context).read(crypto.convert("")));
            HashMap<String, String> dynamicData = new HashMap<>();
            dynamicData.putAll(dynamicMap);
            appendCommonParams(dynamicData, false);
            // The second argument is 0 here and 1 for the first request.
            HttpClient.Response dynamicResponse = HttpClient.request(JsonUtil.toJson(dynamicData).toString(), 0);
            if (dynamicResponse == null || dynamicResponse.body == null || dynamicResponse.code != 0) {
                // A null postBody tells the worker to skip the second request.
                TokenSession.getInstance().postBody = null;
            } else {
                TokenSession.getInstance().postBody = dynamicResponse.body;
            }

            try {
                // This second meeting releases the worker to read postBody.
                TokenSession.getInstance().barrier.await();
            } catch (Throwable e) {
                ExceptionUtil.record("barrierException", e, context);
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * The common fields are added as follows: u1 and u2 when set, event_name only for dynamic
     * requests, u3 from a non-empty appExternKey, and the remaining extras as JSON under e1.
     * Extras {appExternKey:"k", a:"1"} give u3 "k" and e1 built from {a:"1"}. Extras
     * {appExternKey:""} leave that key in the copy, so e1 holds it. The copy keeps the caller's
     * map unchanged.
     */
    private void appendCommonParams(Map<String, String> params, boolean isDynamic) {
        String primaryId = TokenSession.getInstance().getPrimaryId();
        if (StringUtils.isNotEmpty(primaryId)) {
            params.put("u1", primaryId);
        }
        String secondaryId = TokenSession.getInstance().getSecondaryId();
        if (StringUtils.isNotEmpty(secondaryId)) {
            params.put("u2", secondaryId);
        }
        if (isDynamic && StringUtils.isNotEmpty(eventName)) {
            params.put("event_name", eventName);
        }
        if (extraParams != null && !extraParams.isEmpty()) {
            HashMap<String, String> tmpExtraParams = new HashMap<>(extraParams);
            String appExternKey = tmpExtraParams.get("appExternKey");
            if (tmpExtraParams.containsKey("appExternKey") && !StringUtils.isEmpty(appExternKey)) {
                params.put("u3", appExternKey);
                tmpExtraParams.remove("appExternKey");
            }
            if (!tmpExtraParams.isEmpty()) {
                String strE1 = JsonUtil.toJson(tmpExtraParams).toString();
                if (StringUtils.isNotEmpty(strE1)) {
                    params.put("e1", strE1);
                }
            }
        }
    }

    /**
     * All three checks run before the return, so isDataChanged always stores the new hash, even
     * when another condition alone would force the upload.
     */
    private boolean needsUpload() {
        String token = TokenStore.getInstance(context).read(crypto.convert(""));
        boolean isTokenExpired = TokenStore.getInstance(context).hasExpired();
        boolean dataChanged = isDataChanged();
        boolean cacheExpired = isCacheExpired();
        boolean tokenEmpty = StringUtils.isEmpty(token) || isTokenExpired;

        // bit 0: data changed, bit 1: cache expired, bit 2: token missing or expired
        ParamCollector.flags = (cacheExpired ? 2 : 0) | (dataChanged ? 1 : 0) | (tokenEmpty ? 4 : 0);

        return dataChanged || cacheExpired || tokenEmpty;
    }

    /**
     * A negative stored value counts as expired, and otherwise the cache expires once the current
     * time passes the stored time.
     */
    private boolean isCacheExpired() {
        long cacheExpiryTime = PrefStore.getLong(context, "DVSPDVMA");
        if (cacheExpiryTime < 0) {
            return true;
        } else {
            return System.currentTimeMillis() > cacheExpiryTime;
        }
    }

    /**
     * When the whitelist array is present, only listed keys with non-empty values are hashed, in
     * TreeMap key order so the hash does not depend on map iteration order. The entry "e1" stands
     * for the sorted extras. Without the array, the whole collected map is hashed.
     */
    private boolean isDataChanged() {
        Map<String, String> collectedParams = ParamCollector.collect(context);
        Map<String, String> filteredParams = new TreeMap<>();

        RootConfigSource cfgSource = RootConfigSource.getInstance(context);
        JSONObject allWhiteList = cfgSource.getConfig(crypto.convert(""));
        JSONArray jsonArray = allWhiteList != null ? allWhiteList.optJSONArray(crypto.convert("")) : null;

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String key = jsonArray.optString(i);
                if (key.equals("e1")) {
                    if (extraParams != null && !extraParams.isEmpty()) {
                        filteredParams.put("e1", JsonUtil.toJson(new TreeMap<String, String>(extraParams)).toString());
                    }
                } else if (StringUtils.isNotEmpty(key)) {
                    String value = collectedParams.get(key);
                    if (StringUtils.isNotEmpty(value)) filteredParams.put(key, value);
                }
            }
            collectedParams = filteredParams;
        }
        String paramsMD5 = HashUtil.hash(JsonUtil.toJson(collectedParams).toString());
        // If hashing yields nothing, an upload is forced and nothing is stored.
        if (StringUtils.isEmpty(paramsMD5)) {
            return true;
        }
        String cacheMD5 = PrefStore.getString(context, "DVSPNEEDUPLOAD");
        if (!StringUtils.isEmpty(cacheMD5)) {
            if (cacheMD5.equals(paramsMD5)) {
                ErrorLogger.log("=========Equallllll,no need to upload");
                return false;
            } else {
                ErrorLogger.log("=========not hit, need to upload");
            }
        }
        // Storing the hash here means a second call on the same data returns false until the hash
        // is removed after a failed upload.
        PrefStore.putString(context, "DVSPNEEDUPLOAD", paramsMD5);
        return true;
    }

    private boolean isMonthlyDue() {
        long cacheExpiryTime = PrefStore.getLong(context, "DVSPDVMA");
        // 30 * 24 * 60 * 60 is 2,592,000 as an int, and multiplying by 1000L widens to long,
        // giving 2,592,000,000 ms without overflow. With a valid token and the current time 29
        // days past the stored time, the result is false.
        boolean expired = cacheExpiryTime < 0 || System.currentTimeMillis() > cacheExpiryTime + 30 * 24 * 60 * 60 * 1000L;
        String token = TokenStore.getInstance(context).read(crypto.convert(""));
        boolean isTokenExpired = TokenStore.getInstance(context).hasExpired();
        boolean tokenEmpty = StringUtils.isEmpty(token) || isTokenExpired;
        return tokenEmpty || expired;
    }

    private void resetGlobals() {
        // These three calls blank three global storage entries at the end of each cycle.
        storage.globalSet(crypto.convert(""), "", 0);
        storage.globalSet(crypto.convert(""), "", 0);
        storage.globalSet(crypto.convert(""), "", 0);
    }

    /**
     * A system property is stored lowercased, and the external storage path is stored when it is
     * non-empty. Any failure is swallowed, so start continues.
     */
    private void saveEnvironmentInfo() {
        try {
            String androidIDSource = ShellUtil.getProperty(crypto.convert(""));
            if (StringUtils.isNotEmpty(androidIDSource)) {
                androidIDSource = androidIDSource.toLowerCase();
                storage.globalSet(crypto.convert(""), androidIDSource, 0);
            }
            String strExternal = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (StringUtils.isNotEmpty(strExternal)) {
                storage.globalSet(crypto.convert(""), strExternal, 0);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Picks the rule the same way uploadData does: plain cache expiry when no rule matches, and
     * the 30-day margin when one does. Any exception gives false.
     */
    public boolean isDeviceIdExpired() {
        try {
            if (!TimeRuleChecker.isDateRangeAllowed(context) && !TimeRuleChecker.isCronDeAllowed(context)) {
                return isCacheExpired();
            }

            boolean expired = false;
            long cacheExpiryTime = PrefStore.getLong(context, "DVSPDVMA");
            // when a rule matches, the cache only counts as expired 30 days after its expiry time
            if (cacheExpiryTime < 0 || System.currentTimeMillis() > cacheExpiryTime + 30 * 24 * 60 * 60 * 1000L) {
                expired = true;
            }
            return expired;
        } catch (Throwable Err) {
        }
        return false;
    }
}
