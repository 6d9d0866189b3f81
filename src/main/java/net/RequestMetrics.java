package net;

/** Times (ms), sizes and code of one call. */
public class RequestMetrics {
    public long startTime;
    public long endTime;
    public long duration;
    public int responseCode = -1;
    public long bytesSent;
    public long bytesReceived;
}
