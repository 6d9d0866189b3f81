package app.liveness;

import java.util.concurrent.ConcurrentHashMap;

import util.Stat;

/**
 * Timing averages of a detection: the cost of each stage (keyed by stage name), the processing
 * time of a frame, and the time between frame starts.
 */
public class MetricsCollector {
    private final ConcurrentHashMap<String, Stat> stages = new ConcurrentHashMap<>();
    private final Stat cost = new Stat();
    private final Stat total = new Stat();
    private long lastStart;

    /** A result without a stage or cost is not counted. */
    public void record(MessageStage stage, Integer costMillis) {
        if (stage == null || costMillis == null) return;
        stages.computeIfAbsent(stage.name(), key -> new Stat()).add(costMillis);
    }

    public void record(long frameTime) {
        cost.add(frameTime);
    }

    public synchronized void onFrameStarted() {
        long now = System.currentTimeMillis();
        if (lastStart != 0) {
            total.add(now - lastStart);
        }
        lastStart = now;
    }

    public ConcurrentHashMap<String, Stat> stageStats() {
        return stages;
    }

    public Stat costStat() {
        return cost;
    }

    public Stat totalStat() {
        return total;
    }
}
