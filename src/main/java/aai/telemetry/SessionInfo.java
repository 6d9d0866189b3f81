package aai.telemetry;

/**
 * What an app gives sessionStart: the ids it checks and the facts sent with the device info.
 */
public class SessionInfo {
    public String deviceId;
    public String customerId;
    public String sdkChannel;
    public String buildVersion;
    public String sessionId;
    public int code;
    public String hostName;
    public boolean canPass;
    public String platform;
    public String region;
    public String language;
    public String disk;
}
