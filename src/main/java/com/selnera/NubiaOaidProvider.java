/*
 * Reads the advertising identifier from a vendor content provider by calling its getOAID method,
 * and delivers it to the callback on the calling thread. The string "empty" stands in when the
 * provider is absent, reports a non-zero code or returns no id. Exceptions thrown by the callback
 * are caught inside the success path, so the outer catch only covers earlier failures. The
 * callback is therefore invoked at most once, and the client is closed on every path.
 */
package com.selnera;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;

public class NubiaOaidProvider implements OaidProvider {
    private Context context;

    public NubiaOaidProvider(Context context) {
        this.context = context;
    }

    @Override
    public void fetchOaid(OaidCallback callback) {
        String oaidValue = "";
        ContentProviderClient client = null;
        try {
            Uri uri = Uri.parse("content://cn.nubia.identity/identity");
            // acquireContentProviderClient returns null when no provider serves the URI, which
            // leads to "empty".
            client = this.context.getContentResolver().acquireContentProviderClient(uri);

            if (client != null) {
                BaseBundle bundle = client.call("getOAID", null, null);
                // A missing code reads as -1, so only an explicit 0 counts as success.
                if (bundle != null && bundle.getInt("code", -1) == 0) {
                    oaidValue = bundle.getString("id");
                }
            }

            if (StringUtils.isEmpty(oaidValue)) {
                oaidValue = "empty";
            }

            if (callback != null) {
                try {
                    callback.onOaidResult(oaidValue);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
            if (callback != null) {
                try {
                    callback.onOaidResult("empty");
                } catch (Throwable t) {
                    ErrorLogger.log(t);
                }
            }
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Throwable t) {
                    ErrorLogger.log(t);
                }
            }
        }
    }

    @Override
    public boolean isSupported() {
        // Support requires API level 29 or higher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
