/*
 * Counts operations in progress so that a shutdown can wait for them: each OpRun increments a
 * shared counter when created and decrements it once when closed, and waitUntilRunsComplete polls
 * that counter until it reaches zero.
 */
package org.dratania.rocksdb.internal.util;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class OpLocker {

    private static final Duration WAIT_SLEEP_DURATION = Duration.ofMillis(250L);

    private final AtomicLong count;

    public OpLocker(){
        count = new AtomicLong(0);
    }

    public OpRun newRun(){
        return new OpRun(count);
    }

    public void waitUntilRunsComplete() throws InterruptedException {
        // Polls every 250 ms rather than blocking; runs opened during the wait also keep it
        // waiting.
        while(count.get() > 0){
            Thread.sleep(WAIT_SLEEP_DURATION);
        }
    }

    public static final class OpRun implements AutoCloseable {
        private final AtomicBoolean closed;
        private final AtomicLong count;

        private OpRun(AtomicLong count){
            super();
            this.closed = new AtomicBoolean(false);
            this.count = Objects.requireNonNull(count);
            this.count.incrementAndGet();
        }

        @Override
        public void close() {
            if(closed.compareAndSet(false, true)){
                count.decrementAndGet();
            }
        }
    }
}
