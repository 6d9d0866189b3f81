package com.selnera;

import android.content.Context;

import org.json.JSONObject;

/**
 * Keeps the configuration of the last successful token request and gives out the session token.
 */
public class TokenStore {
    private static final String CONFIG_KEY = "DVSPSDKCONFIG";
    static final String EXPIRY_KEY = "DVSPTOKENEXPIRY";

    private static TokenStore instance;

    private final Context context;

    private TokenStore(Context context) {
        this.context = context;
    }

    public static synchronized TokenStore getInstance(Context context) {
        if (instance == null) {
            instance = new TokenStore(context);
        }
        return instance;
    }

    public void save(SdkConfig config) {
        config.saveToStorage(context, CONFIG_KEY);
    }

    /** A stored configuration value, "" when missing. */
    public String read(String key) {
        try {
            String json = PrefStore.readString(context, CONFIG_KEY);
            if (StringUtils.isEmpty(json)) return "";
            return new JSONObject(json).optString(key, "");
        } catch (Throwable e) {
            ErrorLogger.log(e);
            return "";
        }
    }

    /** True once the expiry time (seconds) the server gave has passed. */
    public boolean hasExpired() {
        long expiry = PrefStore.getLong(context, EXPIRY_KEY);
        return expiry >= 0 && System.currentTimeMillis() / 1000 > expiry;
    }

    /** {token, expired} for the session, null when no configuration is stored. */
    public JSONObject loadToken(String sessionId) {
        try {
            if (StringUtils.isEmpty(PrefStore.readString(context, CONFIG_KEY))) return null;
            String deviceToken = new SdkConfig(context, CONFIG_KEY).appKey;
            JSONObject result = new JSONObject();
            result.put("token", StringUtils.isEmpty(deviceToken) ? "" : deviceToken + "." + sessionId);
            result.put("expired", hasExpired());
            return result;
        } catch (Throwable e) {
            ErrorLogger.log(e);
            return null;
        }
    }
}
