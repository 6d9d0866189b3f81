/*
 * Builds a JSON object of device facts from Build constants and the context's resources: brand,
 * model, OS release, SDK level, package name and screen size in pixels as width x height. The
 * Android id is added only when the constructor's flag is set.
 */
package deviceinfo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device facts an SDK event carries; the Android id only when asked for.
 */
public class Options {
    private final Context context;
    private final boolean withIdentifier;

    public Options(Context context, boolean withIdentifier) {
        this.context = context;
        this.withIdentifier = withIdentifier;
    }

    public JSONObject toJson() throws JSONException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject json = new JSONObject();
        json.put("brand", Build.BRAND);
        json.put("model", Build.MODEL);
        json.put("os_version", Build.VERSION.RELEASE);
        json.put("sdk_int", Build.VERSION.SDK_INT);
        json.put("package", context.getPackageName());
        json.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        if (withIdentifier) {
            // putOpt skips the key when the id is null, so the object can lack android_id even
            // with the flag set.
            json.putOpt("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        return json;
    }
}
