/*
 * Holds the process-wide detection configuration in a static field. getConfig returns what
 * setConfig stored, or builds a default when none was set. setConfig stores the request and pushes
 * its tag, enabled flag, user id, extra, label and optional trace id into LivenessUtils and the
 * base SDK.
 */
package app.liveness;

import core.LivenessUtils;

import android.text.TextUtils;

import config.ActionSettings;
import config.DetectionConfig;

public class ConfigHolder {

    private static DetectionConfig config;

    /** Returns the configuration that was set, or a fresh default one. */
    public static DetectionConfig getConfig() {
        DetectionConfig current = config;
        // The default is not cached. Each call before setConfig returns a new object, so changes
        // made to it are not kept.
        if (current == null) {
            current = new DetectionConfig();
            // Camera type 1 makes LivenessSdk.getCameraId choose the front camera.
            current.cameraType = 1;
            current.label = null;
            current.enabled = false;
            current.userId = null;
            ActionSettings actionSettings = new ActionSettings();
            actionSettings.name = null;
            actionSettings.enabled = false;
            actionSettings.value = null;
            actionSettings.extra = null;
            current.actionSettings = actionSettings;
            current.resolution = 600;
            current.actionTimeout = 10000;
            current.detectionTimeout = 50000;
            current.totalTimeout = 50000;
            current.retryCount = 0;
            current.extra = null;
            current.startDelay = 0L;
            current.tag = null;
            current.traceId = null;
            current.margin = 0;
            current.rotation = 0;
            current.quality = 0;
        }
        return current;
    }

    public static void setConfig(DetectionConfig requestConfig) {
        config = requestConfig;
        // requestConfig must be non-null, because its fields are read at once after it is stored.
        LivenessUtils.setTag(requestConfig.tag);
        LivenessUtils.setEnabled(requestConfig.enabled);
        ai.advance.sdk.SdkBase.bindUser(requestConfig.userId);
        LivenessUtils.setUserId(requestConfig.userId);
        LivenessUtils.setExtra(requestConfig.extra);
        String traceId = requestConfig.traceId;
        LivenessUtils.setLabel(requestConfig.label);
        // For a null or empty trace id, neither the event is recorded nor setTraceId called.
        if(!TextUtils.isEmpty(traceId)){
            LivenessUtils.recordEvent(LivenessUtils.decode("0V2ajlGd0V2cjlGd"));
            LivenessUtils.setTraceId(traceId);
        }
    }

}
