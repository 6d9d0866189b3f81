/*
 * Holds the SDK's server config, namely a key, a secret, an endpoint and an IP list, built from a
 * server HttpResult, a JSON string in PrefStore, or a config file. The HTTP constructor checks the
 * result code, optionally decrypts the body and validates the top-level JSON. It then parses the
 * data object and writes expiry times, IP lists and flags into PrefStore as side effects. The
 * other two constructors only parse fields. saveToStorage writes back all four fields, while
 * saveToFile writes only appKey.
 */
package com.selnera;

import android.content.Context;

import com.datavisor.vangogh.bridge.crypto;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkConfig {
    public String appKey = "";
    public String appSecret = "";
    public JSONArray ipList = new JSONArray();

    /**
     * Rebuilt by parseFields as an element-by-element copy of ipList.
     */
    public JSONArray cachedIpList = new JSONArray();
    public String endpoint = "";
    public String message = "";
    public Throwable error = null;
    /**
     * 0 on success; 10 for a null response; the response code when it is non-zero; 3 for a null or
     * unreadable body; 4 when the data key is missing; or a non-zero server code taken from the
     * body.
     */
    public int status = 0;

    public SdkConfig(Context context, HttpResult response) {
        try {
            if (response == null) {
                status = 10;
                return;
            }
            this.status = response.code;
            this.error = response.error;
            if (this.status != 0) {
                return;
            }
            byte[] responseData;
            try {
                // The body is encrypted unless the header flag is missing, empty or "0"
                if (response.headers.containsKey("") && !response.headers.get("").isEmpty() && !response.headers.get("").get(0).equals("0")) {
                    responseData = crypto.decryptV(response.body);
                } else {
                    responseData = response.body;
                }
            } catch (Throwable ignored) {
                responseData = response.body;
            }

            if (responseData == null) {
                status = 3;
                return;
            }

            // Decodes the bytes with the platform default charset.
            JSONObject jsonResponse = new JSONObject(new String(responseData));
            // A non-zero server code replaces status and stops before any field is parsed or
            // stored.
            if (jsonResponse.has(crypto.convert("")) && jsonResponse.getInt(crypto.convert("")) != 0) {
                status = jsonResponse.getInt(crypto.convert(""));
                return;
            }

            if (!jsonResponse.has(crypto.convert(""))) {
                status = 4;
                return;
            }

            JSONObject dataJson = jsonResponse.getJSONObject(crypto.convert(""));
            if (dataJson == null) {
                return;
            }

            parseFields(dataJson);
            // The expiry in saveExpiry comes from the data object, while the factor below is read
            // from the top-level object.
            saveExpiry(dataJson, context);

            float factor = 1.0f;
            if (jsonResponse.has(crypto.convert(""))) {
                try {
                    factor = Float.parseFloat(jsonResponse.getString(crypto.convert("")));
                } catch (Throwable ignored) {
                }
            }
            // The factor scales one day in ms: 1.0 gives 86,400,000. A factor of 0.001 gives
            // 86,400, which is raised to 600,000 (10 minutes); 20 gives 1,728,000,000, which is
            // cut to 864,000,000 (10 days). A missing or unparseable factor stays 1.0.
            long expiryMs = (long) (factor * 8.64E07F);
            expiryMs = Math.max(expiryMs, 600000L);
            expiryMs = Math.min(expiryMs, 864000000L);
            PrefStore.putLong(context, "DVSPDVMA", System.currentTimeMillis() + expiryMs);
            // When the key is absent, the stored value is removed so that an old list doesn't
            // outlive a new config; a present non-array value throws and leaves the old value in
            // place.
            if (jsonResponse.has(crypto.convert(""))) {
                try {
                    PrefStore.putString(context, "DVSPDVDE", jsonResponse.getJSONArray(crypto.convert("")).toString());
                } catch (Throwable ignored) {
                }
            } else if (PrefStore.contains(context, "DVSPDVDE")) {
                PrefStore.remove(context, "DVSPDVDE");
            }

            if (jsonResponse.has(crypto.convert(""))) {
                try {
                    PrefStore.putString(context, "DVSPCRONDE", jsonResponse.getJSONArray(crypto.convert("")).toString());
                } catch (Throwable ignored) {
                }
            } else if (PrefStore.contains(context, "DVSPCRONDE")) {
                PrefStore.remove(context, "DVSPCRONDE");
            }

            saveIps(jsonResponse, context);
            saveAnycastFirstFlag(jsonResponse, context);
            if (jsonResponse.has("")) {
                try {
                    message = jsonResponse.getString("");
                } catch (Throwable err) {
                    ErrorLogger.log(err);
                }
            }
        } catch (Throwable err) {
            // A body that can't be read as the config is a failure, as when it has no data.
            status = 3;
            error = err;
        }
    }

    /**
     * Reads the JSON that saveToStorage wrote under the same key; an empty value leaves every
     * field at its default.
     */
    public SdkConfig(Context context, String sharedPrefKey) {
        try {
            String configJson = PrefStore.readString(context, sharedPrefKey);
            if (StringUtils.isEmpty(configJson)) {
                return;
            }
            JSONObject configObj = new JSONObject(configJson);
            parseFields(configObj);
        } catch (Throwable err) {
            ErrorLogger.log(err);
        }
    }

    public SdkConfig(String filePath) {
        try {
            String fileContent = ConfigFileStore.read(filePath);
            if (StringUtils.isEmpty(fileContent)) {
                return;
            }
            JSONObject configObj = new JSONObject(fileContent);
            parseFields(configObj);
        } catch (Throwable err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Only keys that are present overwrite fields, and missing ones keep their current values. An
     * exception partway leaves earlier fields set and can skip rebuilding cachedIpList.
     */
    private void parseFields(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            if (json.has(crypto.convert(""))) {
                appKey = json.getString(crypto.convert(""));
            }
            if (json.has(crypto.convert(""))) {
                appSecret = json.getString(crypto.convert(""));
            }
            if (json.has(crypto.convert(""))) {
                endpoint = json.getString(crypto.convert(""));
            }
            if (json.has(crypto.convert(""))) {
                ipList = json.getJSONArray(crypto.convert(""));
            }
            cachedIpList = new JSONArray();
            if (ipList != null && ipList.length() != 0) {
                for (int i = 0; i < ipList.length(); i++) {
                    cachedIpList.put(ipList.get(i));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * ttl is in seconds; three hours are subtracted, with a floor of one day. For example, 172,800
     * gives 162,000, and 3,600 gives max(-7,200, 86,400) = 86,400. No ttl gives about ten years.
     * The stored value is in epoch seconds, unlike DVSPDVMA, which is in ms.
     */
    private void saveExpiry(JSONObject json, Context context) {
        try {
            long ttl = json != null ? json.optLong(crypto.convert(""), 0) : 0;
            long expirySecs;
            if (ttl > 0) {
                expirySecs = Math.max(ttl - 3 * 60 * 60, 86400);
            } else {
                expirySecs = 10 * 365 * 86400;
            }
            PrefStore.putLong(context, TokenStore.EXPIRY_KEY, System.currentTimeMillis() / 1000 + expirySecs);
        } catch (Throwable err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Each of the three arrays is stored as a JSON string when present and removed when absent, so
     * a stored list always matches the latest response.
     */
    private void saveIps(JSONObject json, Context context) {
        if (json == null || context == null) {
            return;
        }
        try {
            JSONArray anycastIps = json.optJSONArray(crypto.convert(""));
            if (anycastIps != null) {
                PrefStore.putString(context, "SPANYCASTIPS", anycastIps.toString());
            } else if (PrefStore.contains(context, "SPANYCASTIPS")) {
                PrefStore.remove(context, "SPANYCASTIPS");
            }

            JSONArray iplistIps = json.optJSONArray(crypto.convert(""));
            if (iplistIps != null) {
                PrefStore.putString(context, "SPVANGOGHEIPS", iplistIps.toString());
            } else if (PrefStore.contains(context, "SPVANGOGHEIPS")) {
                PrefStore.remove(context, "SPVANGOGHEIPS");
            }

            JSONArray remoteConfigIps = json.optJSONArray(crypto.convert(""));
            if (remoteConfigIps != null) {
                PrefStore.putString(context, "", remoteConfigIps.toString());
            } else if (PrefStore.contains(context, "")) {
                PrefStore.remove(context, "");
            }
        } catch (Throwable err) {
            ErrorLogger.log(err);
        }
    }

    private void saveAnycastFirstFlag(JSONObject json, Context context) {
        if (json == null || context == null) {
            return;
        }
        try {
            // Defaults to true when the key is missing or not a boolean.
            PrefStore.putBoolean(context, "DVSPANYCASTFIRST", json.optBoolean(crypto.convert(""), true));
        } catch (Throwable err) {
            ErrorLogger.log(err);
        }
    }

    public void saveToStorage(Context context, String key) {
        try {
            String configJson = buildFullJson();
            if (StringUtils.isEmpty(configJson)) {
                return;
            }
            PrefStore.writeString(context, key, configJson);
        } catch (Throwable err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Writes only appKey, so the file constructor can restore just that field from a file written
     * here.
     */
    public void saveToFile(String filePath) {
        try {
            String configJson = buildBasicJson();
            if (StringUtils.isEmpty(configJson)) {
                return;
            }
            ConfigFileStore.write(filePath, configJson);
        } catch (Throwable err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Returns "" on failure, which makes saveToFile skip the write.
     */
    private String buildBasicJson() {
        JSONObject result;
        try {
            result = new JSONObject();
            result.put(crypto.convert(""), appKey);
        } catch (Throwable err) {
            return "";
        }

        return result.toString();
    }

    private String buildFullJson() {
        JSONObject result;
        try {
            result = new JSONObject();
            result.put(crypto.convert(""), appKey);
            result.put(crypto.convert(""), appSecret);
            result.put(crypto.convert(""), endpoint);
            // ipList is left out when it is null or empty, so reloading keeps the default empty
            // array.
            if (ipList != null && ipList.length() != 0) {
                result.put(crypto.convert(""), ipList);
            }
        } catch (Throwable err) {
            return "";
        }

        return result.toString();
    }
}
