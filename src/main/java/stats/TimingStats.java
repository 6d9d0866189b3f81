package stats;

/**
 * Running average of durations in milliseconds.
 */
public class TimingStats {
    private long total;
    private int count;

    public synchronized void add(int millis) {
        total += millis;
        count++;
    }

    /** The average duration, 0 before any. */
    public synchronized float average() {
        return count == 0 ? 0f : (float) total / count;
    }
}
