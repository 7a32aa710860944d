/*
 * Token bucket that grants bytes against a per-second limit. It refills to the full limit once a
 * second has passed since the last refill, rather than adding to what is left. Every grant runs
 * under the exclusive write lock. A caller that finds the bucket empty sleeps, still holding the
 * lock, until the period ends, so concurrent callers queue behind it.
 */
package io.zalnetia;

import com.google.common.util.concurrent.Uninterruptibles;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.StampedLock;

final class TokenBucketThrottle implements ByteBudget {
    
    private static final long CHUNK_BYTES = 4096;
    private static final long REFILL_PERIOD_NANOS = Duration.ofSeconds(1)
        .toNanos();
    
    private final long maxBytesPerSecond;
    private volatile long lastRefillNanos;
    private volatile long availableBytes;
    
    private final StampedLock lock;
    
    TokenBucketThrottle(final long maxBytesPerSecond) {
        this(maxBytesPerSecond, System.nanoTime(), maxBytesPerSecond);
    }
    
    private TokenBucketThrottle(final long maxBytesPerSecond, final long lastRefillNanos, final long availableBytes) {
        if (maxBytesPerSecond < 0) {
            throw new IllegalArgumentException("negative maxBytesPerSecond");
        }
        
        this.maxBytesPerSecond = maxBytesPerSecond;
        this.lastRefillNanos = lastRefillNanos;
        this.availableBytes = availableBytes;
        lock = new StampedLock();
    }
    
    TokenBucketThrottle withLimit(final long bandwidthLimit) {
        if (bandwidthLimit < 0) {
            throw new IllegalArgumentException("negative maxBytesPerSecond");
        }
        
        // The replacement keeps the old refill time, so the current period is not restarted, and
        // clamps the carried bytes into 0..bandwidthLimit.
        return new TokenBucketThrottle(bandwidthLimit, lastRefillNanos, Math.clamp(availableBytes, 0L, bandwidthLimit));
        
    }
    
    @Override
    public boolean isThrottled() {
        return true;
    }
    
    @Override
    public long consumeBytes(long numBytes) {
        long lockStamp = lock.writeLock();
        try {
            // How long till the next refill?
            long refillNanos = lastRefillNanos + REFILL_PERIOD_NANOS - System.nanoTime();
            
            if (refillNanos <= 0) {
                // refill period is over
                refill();
            } else {
                // less than a second since last refill
                if (this.availableBytes == 0) {
                    // no bytes left -> throttled
                    
                    // wait exact amount of nanos till refill is called
                    Uninterruptibles.sleepUninterruptibly(refillNanos, TimeUnit.NANOSECONDS);
                    refill();
                } else {
                    // budget left, so we can continue immediately
                }
            }
            
            final long left = this.availableBytes;
            // Each grant is capped at 4096 bytes, e.g. with limit 10000 a request of 8192 yields
            // 4096, 4096, then 1808, and the next call sleeps until refill.
            final long result = Math.min(Math.min(numBytes, CHUNK_BYTES), left);
            
            this.availableBytes = left - result;
            return result;
        } finally {
            lock.unlockWrite(lockStamp);
        }
    }
    
    private void refill() {
        // reset timer for refill
        lastRefillNanos = System.nanoTime();
        
        // now we can provide maxBytesPerSecond again
        this.availableBytes = maxBytesPerSecond;
    }
}
