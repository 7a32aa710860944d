/*
 * Same timed reload rule for a primitive long value.
 */
package io.zalnetia.common.util.structs;

import java.time.Duration;
import java.util.function.LongSupplier;

public final class TimedLongCache {
  private volatile long cached = 0;
  private final long ttlNanos;
  private volatile long loadedAt;

  public TimedLongCache(Duration ttl) {
    this.ttlNanos = ttl.toNanos();
    this.loadedAt = 0;
  }

  public long getOrLoad(LongSupplier supplier) {
    long now = System.nanoTime();
    long last = this.loadedAt;
    // With a 1-second TTL (1,000,000,000 ns), a call 1.5 s after the load reloads. A call at
    // exactly 1 s still returns the cached value, because the test is strictly greater.
    if (last == 0L || (now - last) > ttlNanos) {
      long newValue = supplier.getAsLong();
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
