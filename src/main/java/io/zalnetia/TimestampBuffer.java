package io.zalnetia;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Low-contention buffer for timestamp updates. Updates accumulate here under a shared read lock; {@link #drain()}
 * takes them all out under an exclusive write lock.
 *
 * <p>
 * Returns a copy on {@link #drain()} so the result is not affected by {@link ConcurrentHashMap#clear}.
 */
public final class TimestampBuffer {

    /** Buffered timestamps by key. */
    private final ConcurrentMap<String, Instant> timestamps;

    /** Read lock for {@link #put}/{@link #remove}; write lock for {@link #drain}. */
    private final ReadWriteLock lock;

    public TimestampBuffer() {
        this.timestamps = new ConcurrentHashMap<>();
        this.lock = new ReentrantReadWriteLock();
    }

    /** Buffer a timestamp update. Acquires the shared read lock briefly. */
    public void put(String cacheKey, Instant atTime) {
        // Shared lock: puts and removes run together on the concurrent map but never during a
        // drain.
        this.lock.readLock().lock();
        try {
            // ConcurrentHashMap rejects null, so a null key or time throws NullPointerException.
            this.timestamps.put(cacheKey, atTime);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /** Remove a buffered timestamp. Acquires the shared read lock briefly. */
    public void remove(String cacheKey) {
        this.lock.readLock().lock();
        try {
            this.timestamps.remove(cacheKey);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Drain all buffered timestamps into a copy and clear. Acquires the exclusive write lock.
     */
    public Map<String, Instant> drain() {
        // Exclusive lock: no put can land between the copy and the clear, where it would be lost.
        this.lock.writeLock().lock();
        try {
            if (this.timestamps.isEmpty()) {
                // This empty map is immutable; only a non-empty drain returns a map the caller can
                // modify.
                return Map.of();
            }
            Map<String, Instant> drained = new HashMap<>(this.timestamps);
            this.timestamps.clear();
            return drained;
        } finally {
            this.lock.writeLock().unlock();
        }
    }
}
