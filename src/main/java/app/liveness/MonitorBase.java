package app.liveness;

import android.content.Context;

/**
 * Base of the monitors: the application context they work in and where their failures go.
 */
public class MonitorBase {
    protected Context appContext;

    public MonitorBase(Context appContext) {
        this.appContext = appContext;
    }

    /** Called when monitoring ends; subclasses stop their work here. */
    public void onFinish() {
    }

    /** A caught failure is tracked as a handled-exception event. */
    protected void reportException(Throwable e) {
        AnalyticsManager.getInstance().warning(e);
    }
}
