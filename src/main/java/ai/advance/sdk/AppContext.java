package ai.advance.sdk;

import android.content.Context;

/**
 * The application context that a_2.initGuardianSDK sets.
 */
public class AppContext {
    static Context context;

    public static Context getApplicationContext() {
        return context;
    }
}
