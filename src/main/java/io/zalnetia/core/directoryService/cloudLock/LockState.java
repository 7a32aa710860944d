package io.zalnetia.core.directoryService.cloudLock;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per-lock state. CloudLockManager synchronizes on the instance itself, the same monitor these
 * methods take, so its compound steps are atomic with them.
 */
public class LockState {

    // i. independent flags
    private final AtomicBoolean syncFlag = new AtomicBoolean(false);
    private final AtomicBoolean asyncFlag = new AtomicBoolean(false);

    // currently scheduled renew task
    private TimerTask renewTask;

    // generation of the renew task
    private long generation;

    public AtomicBoolean getSyncFlag() {
        return syncFlag;
    }

    public AtomicBoolean getAsyncFlag() {
        return asyncFlag;
    }

    public boolean isHeld() {
        synchronized (this) {
            return this.syncFlag.get() || this.asyncFlag.get();
        }
    }

    /**
     * Resets both flags but leaves the generation and renew task untouched.
     */
    public void clear() {
        synchronized (this) {
            this.syncFlag.set(false);
            this.asyncFlag.set(false);
        }
    }

    /**
     * Returns the previous value: false means this call set the flag.
     */
    public boolean tryAcquireSync() {
        synchronized (this) {
            return this.syncFlag.getAndSet(true);
        }
    }

    public boolean tryAcquireAsync() {
        synchronized (this) {
            return this.asyncFlag.getAndSet(true);
        }
    }

    /**
     * Returns true only if the flag was set, so a second release returns false.
     */
    public boolean releaseSync() {
        synchronized (this) {
            return this.syncFlag.getAndSet(false);
        }
    }

    public boolean releaseAsync() {
        synchronized (this) {
            return this.asyncFlag.getAndSet(false);
        }
    }

    /**
     * Advance the renew-task generation, cancelling the current renew task.
     * Any in-flight {@link TimerTask} scheduled before this point will catch the mismatch and self-terminate.
     */
    public long nextGeneration() {
        synchronized (this) {

            cancelRenewTask();
            // Pre-increment makes the returned value equal the stored one; generations start at 1.
            return ++this.generation;
        }
    }

    public void setRenewTask(TimerTask task) {
        synchronized (this) {

            this.renewTask = task;
        }
    }

    public boolean isCurrentGeneration(final long gen) {
        synchronized (this) {
            return gen == this.generation;
        }
    }

    /**
     * Bump the generation without re-arming. Used when the lock is released so any in-flight stale task is fenced off.
     */
    public void advanceGeneration() {
        synchronized (this) {

            cancelRenewTask();
            this.generation++;
        }
    }

    /**
     * Caller must hold this monitor. Cancelling does not stop a task that is already running; the
     * generation check covers that case.
     */
    private void cancelRenewTask() {

        if (this.renewTask != null) {
            this.renewTask.cancel();
            this.renewTask = null;
        }
    }
}
