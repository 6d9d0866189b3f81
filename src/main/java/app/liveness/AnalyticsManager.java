/*
 * Lazily created singleton telemetry tracker bound to the application context. It supplies the
 * settings its superclass reads: request headers, a sanitized id as the pinning key, on-premise
 * mode as the monitor-close switch, a 15-file upload trigger, crash reporting on and certificate
 * verification not ignored. It also tracks one event before finishing a session.
 */
package app.liveness;

import core.LivenessUtils;

import ai.advance.sdk.AppContext;

import android.content.Context;

import aai.telemetry.TelemetryTracker;

import java.util.Map;

public class AnalyticsManager extends TelemetryTracker {
    /**
     * Volatile lets threads that skip the lock see a fully constructed instance.
     */
    private static volatile AnalyticsManager instance;
    private AnalyticsManager(Context context) {
        super(context);
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                // This second check, inside the lock, stops two threads that both passed the first
                // check from creating two instances.
                if (instance == null) {
                    instance = new AnalyticsManager(AppContext.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public String getCertPinningPublicKey() {
        return RequestUtil.getSanitizedId();
    }

    @Override
    public Map<String, Object> getHttpHeaders() {
        return HeaderProvider.getHeaders();
    }

    @Override
    public boolean shouldCloseMonitor() {
        return LivenessUtils.isOnPremiseMode();
    }

    @Override
    public int getMinFilesForUploadTrigger() {
        return 15;
    }

    @Override
    public boolean isCrashSwitchOpened() {
        return true;
    }

    @Override
    public boolean isIgnoreCertificateVerify() {
        return false;
    }

    @Override
    public void sessionFinish() {
        track(LivenessUtils.decode("==AZlh2cp5Wam9lbvl2czV2cxxAZlh2cp5Wcm9lcvl2czV2c"));
        super.sessionFinish();
    }
}
