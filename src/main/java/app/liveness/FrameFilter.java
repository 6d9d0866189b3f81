package app.liveness;

import frame.Frame;

/**
 * Contract for checks that inspect a single {@link Frame} and return a
 * boolean verdict about it.
 */
public interface FrameFilter {
    /**
     * Evaluates the given frame.
     *
     * @param frame frame snapshot to analyse
     * @return the verdict of the check
     */
    boolean accept(Frame frame);
}
