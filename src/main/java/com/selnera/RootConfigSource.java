/*
 * Fetches named JSON configs over HTTP from the token client's custom domain and keeps the last
 * good answer per key in a concurrent map. fetch goes to the network whenever a domain is set.
 * getConfig uses the cache first and only fetches on a miss, and isEnabled always calls fetch. The
 * singleton is created lazily under the class lock.
 */
package com.selnera;

import android.content.Context;

import com.datavisor.vangogh.face.DVTokenClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Remote configuration served under the device-token domain: GET {domain}/remote-config?key=KEY answers the
 * config object for KEY (404 when there is none). The last answer per key is kept for when the server can't be reached.
 */
public class RootConfigSource {
    private static RootConfigSource instance;

    private final Map<String, JSONObject> cache = new ConcurrentHashMap<>();

    /**
     * Returns the same singleton as getInstance; the context is not used.
     */
    public static RootConfigSource get(Context context) {
        return getInstance(context);
    }

    public static synchronized RootConfigSource getInstance(Context context) {
        if (instance == null) {
            instance = new RootConfigSource();
        }
        return instance;
    }

    public JSONObject fetch(String key) {
        HttpURLConnection conn = null;
        try {
            String domain = DVTokenClient.getCustomDomain();
            if (StringUtils.isEmpty(domain)) {
                // Without a domain no request is made, and the cached value, possibly null, is
                // returned.
                return cache.get(key);
            }
            URL url = new URL(domain + "/remote-config?key=" + URLEncoder.encode(key, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int status = conn.getResponseCode();
            // A 404 drops the cached entry, so an old config is not served again.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                cache.remove(key);
                return null;
            }
            if (status == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                // A body that isn't a JSON object throws here; the error is logged and the method
                // falls back to the cached value.
                JSONObject config = new JSONObject(out.toString("UTF-8"));
                cache.put(key, config);
                return config;
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached for any status other than 200 or 404, or after an error; it gives the previous
        // answer for the key, or null.
        return cache.get(key);
    }

    public JSONObject getConfig(String key) {
        JSONObject config = cache.get(key);
        return config != null ? config : fetch(key);
    }

    /** A switch is the config of its name with "enabled": true. */
    public boolean isEnabled(String name) {
        JSONObject config = fetch(name);
        return config != null && config.optBoolean("enabled", false);
    }
}
