package support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

import emoji.FontLoader;
import emoji.ProviderHolder;

public class Util {
    /** The action an installed emoji font provider answers to. */
    public static final String LOAD_EMOJI_FONT = "androidx.content.action.LOAD_EMOJI_FONT";

    public static void log(String message) {
        Log.d("AAI", message);
    }

    /**
     * The first content provider the package manager resolves for LOAD_EMOJI_FONT, or null.
     */
    public static ProviderHolder loadProvider(Context context) {
        List<ResolveInfo> providers = context.getPackageManager()
                .queryIntentContentProviders(new Intent(LOAD_EMOJI_FONT), 0);
        for (ResolveInfo info : providers) {
            if (info.providerInfo != null) {
                return new ProviderHolder(new FontLoader(context, info.providerInfo.authority));
            }
        }
        return null;
    }
}
