/*
 * Holds the last value from a supplier and reloads it after the time-to-live elapses or after
 * invalidate.
 */
package io.zalnetia.common.util.structs;

import java.time.Duration;

public final class TimedCache<T> {
  private volatile T cached = null;
  private final long ttlNanos;
  private volatile long loadedAt;

  public TimedCache(Duration ttl) {
    this.ttlNanos = ttl.toNanos();
    this.loadedAt = 0;
  }

  public <X extends Exception> T getOrLoad(ThrowingSupplier<T, X> supplier) throws X {
    long now = System.nanoTime();
    long last = this.loadedAt;
    if (last == 0L || (now - last) > ttlNanos) {
      // If the supplier throws, nothing is stored and loadedAt stays stale, so the next call loads
      // again.
      T newValue = supplier.get();
      this.cached = newValue;
      this.loadedAt = now;
      return newValue;
    } else {
      return this.cached;
    }
  }

  public void invalidate() {
    this.loadedAt = 0L;
  }
}
