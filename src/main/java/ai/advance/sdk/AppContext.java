package ai.advance.sdk;

import android.content.Context;

/**
 * The application context that SdkBase.initGuardianSDK sets.
 */
public class AppContext {
    static Context context;

    public static Context getApplicationContext() {
        return context;
    }
}
