/*
 * Holds two process-wide byte budgets, one for uploads and one for downloads, which callers fetch
 * through the static accessors and reconfigure through the static limit setters. Each instance
 * keeps an atomic reference to a token bucket. While that reference is null, requests pass through
 * unlimited via ByteBudget.IDENTITY and isThrottled reports false.
 */
package io.zalnetia;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

final public class ThrottleControl implements ByteBudget {
    
    private final static ThrottleControl uploadBudget = new ThrottleControl();
    private final static ThrottleControl downloadBudget = new ThrottleControl();
    
    public static ByteBudget uploadBudget() {
        return uploadBudget;
    }
    
    public static ByteBudget downloadBudget() {
        return downloadBudget;
    }
    
    public static void setUploadLimit(final long bandwidthLimit) {
        uploadBudget.applyLimit(bandwidthLimit);
    }
    
    public static void setDownloadLimit(final long bandwidthLimit) {
        downloadBudget.applyLimit(bandwidthLimit);
    }
    
    public static void clearUploadLimit() {
        uploadBudget.clearLimit();
    }
    
    public static void clearDownloadLimit() {
        downloadBudget.clearLimit();
    }
    
    private final AtomicReference<TokenBucketThrottle> limiter;
    
    private ThrottleControl() {
        this.limiter = new AtomicReference<>(null);
    }
    
    @Override
    public boolean isThrottled() {
        return currentBudget().isThrottled();
    }
    
    @Override
    public long consumeBytes(long numBytes) {
        return currentBudget().consumeBytes(numBytes);
    }
    
    private ByteBudget currentBudget() {
        return Objects.requireNonNullElse(limiter.get(), ByteBudget.IDENTITY);
    }
    
    private void applyLimit(final long bandwidthLimit) {
        // A first limit starts a full bucket; a later one keeps the refill timer and clamps the
        // leftover bytes, e.g. 8000 left under a new 5000 limit becomes 5000.
        limiter.updateAndGet((current) -> current == null ?
            new TokenBucketThrottle(bandwidthLimit) :
            current.withLimit(bandwidthLimit));
    }
    
    private void clearLimit() {
        limiter.set(null);
    }
    
}
