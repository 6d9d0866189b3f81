package util;

/**
 * A running mean.
 */
public class Stat {
    private double sum;
    private int count;

    public synchronized void add(double value) {
        sum += value;
        count++;
    }

    /** The mean of the values added, 0 before any. */
    public synchronized double value() {
        return count == 0 ? 0 : sum / count;
    }
}
