/*
 * Lets one thread block until another signals an update or closes the context, using two flags and
 * one condition guarded by a single lock. Updates coalesce: repeated signalUpdate calls before the
 * waiter consumes the flag count as one. Closing is permanent, so after close each awaitUpdate
 * returns CLOSED at once and signalUpdate does nothing.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.action;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AsyncJobActionContext implements AutoCloseable {
    public enum Result {
        UPDATED,
        CLOSED,
    }

    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private boolean updated = false;
    private boolean closed = false;

    public Result awaitUpdate() throws InterruptedException {
        lock.lock();
        try {
            // Looping rechecks the flags after spurious wake-ups, so a return always follows a
            // real signal or close.
            while (!updated && !closed) {
                condition.await();
            }

            // Consuming the flag lets the next signal wake a later wait; if both flags are set,
            // CLOSED wins.
            updated = false;
            return closed ? Result.CLOSED : Result.UPDATED;
        } finally {
            lock.unlock();
        }
    }

    public void signalUpdate() {
        lock.lock();
        try {
            if (updated || closed) {
                // skip signal completely, because we block duplicates
                return;
            }

            updated = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            if (closed) {
                // skip signal completely, because we block duplicates
                return;
            }

            closed = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
