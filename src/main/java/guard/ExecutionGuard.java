package guard;

import java.util.concurrent.Semaphore;

/**
 * Lets one task run at a time: a task is started after {@link #tryAcquire()} succeeds, and
 * whoever runs it calls {@link #release()} when it ends.
 */
public class ExecutionGuard {

    private final Semaphore permit = new Semaphore(1);

    public boolean tryAcquire() {
        return permit.tryAcquire();
    }

    public void release() {
        permit.release();
    }
}
