/*
 * Counts pending pieces of work and keeps the first failure reported by any of them, so a thread
 * can block until the count drops to zero or a failure appears. addPending must come before the
 * matching removePending; otherwise a waiter can see zero and return early. Waiters rethrow the
 * failure, unwrapped to its FileSyncException where it is a known wrapper. All state is guarded by
 * one fair lock and its condition.
 */
package io.zalnetia.core.fileSyncTool.task;

import io.zalnetia.core.fileSyncTool.exceptions.FileSyncCauseWrapper;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncWrapperException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JobCompletionTracker {

    private final Lock lock;
    private final Condition condition;
    private int pendingCount;
    /**
     * Holds the first non-null throwable passed to removePending; later ones are dropped.
     */
    private Throwable failure;
    
    public JobCompletionTracker() {
        // Fair, so threads acquire the lock in arrival order.
        this.lock = new ReentrantLock(true);
        this.condition = lock.newCondition();
        this.pendingCount = 0;
        this.failure = null;
    }

    /**
     * Does not wait. It only rethrows a failure already recorded, whatever the pending count.
     */
    public void waitForCompletion() throws FileSyncException, JobStoppedException {
        this.lock.lock();
        try {
           JobCompletionTracker.throwIfFailed(this.failure);
        } finally {
            this.lock.unlock();
        }
    }

    public void waitForCompletion(CompletableFuture<JobStoppedException.Origin> completion) 
        throws FileSyncException, JobStoppedException {
        try {
           this.lock.lockInterruptibly();
           try {
               // The loop re-checks after every wakeup and exits at zero or below. Example:
               // addPending twice gives 2, removePending(null) gives 1, and removePending(e) gives
               // 0 with failure e, which wakes the waiter and makes it throw e.
               while (this.failure == null && this.pendingCount > 0)
                    this.condition.await();
               JobCompletionTracker.throwIfFailed(this.failure);
           } finally {
               this.lock.unlock();
           }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw JobStoppedException.fromFuture(completion);
        }
    }

    public void addPending() {
        this.lock.lock();
        try {
            ++this.pendingCount;
            this.condition.signal();
        } finally {
            this.lock.unlock();
        }
    }
    public void removePending(Throwable throwable) {
        this.lock.lock();
        try {
            --this.pendingCount;
            // A null throwable marks success and leaves the failure slot free for a later failure.
            if (this.failure == null)
                this.failure = throwable;
            this.condition.signal();
        } finally {
            this.lock.unlock();
        }
    }
    private static void throwIfFailed(Throwable t) throws FileSyncException, JobStoppedException {
        if (t != null) {
            // Known wrappers are unwrapped to their FileSyncException, unchecked throwables are
            // rethrown as they are, and any other throwable is wrapped in a RuntimeException.
            switch (t) {
                case FileSyncException fileSyncException -> throw fileSyncException;
                case JobStoppedException cancelledException -> throw cancelledException;
                case FileSyncCauseWrapper throwableWrapper -> throw throwableWrapper.getFileSyncException();
                case FileSyncWrapperException fileSyncWrapperException -> throw fileSyncWrapperException.getFileSyncException();
                case RuntimeException runtimeException -> throw runtimeException;
                case Error error -> throw error;
                default -> throw new RuntimeException(t);
            }
        }
    }

}
