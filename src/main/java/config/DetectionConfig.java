/*
 * Mutable settings holder with no logic; it nests an ActionSettings, and every field starts at its
 * Java default (0, false or null).
 */
package config;

/**
 * The detection settings (ConfigHolder); timeouts in milliseconds.
 */
public class DetectionConfig {
    public int cameraType;
    public String label;
    public boolean enabled;
    public String userId;
    public ActionSettings actionSettings;
    public int resolution;
    public int actionTimeout;
    public int detectionTimeout;
    public int totalTimeout;
    public int retryCount;
    public String extra;
    public long startDelay;
    public String tag;
    public String traceId;
    public int margin;
    public int rotation;
    public int quality;
}
