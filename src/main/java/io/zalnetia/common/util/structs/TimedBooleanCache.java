/*
 * Holds a boolean from a supplier and reloads it once the time-to-live has passed since the last
 * load, measured with System.nanoTime.
 */
package io.zalnetia.common.util.structs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class TimedBooleanCache {
  private volatile boolean cached = false;
  private final long ttlNanos;
  private volatile long loadedAt;

  public TimedBooleanCache(Duration ttl) {
    this.ttlNanos = ttl.toNanos();
    this.loadedAt = 0;
  }

  public boolean getOrLoad(BooleanSupplier supplier) {
    long now = System.nanoTime();
    long last = this.loadedAt;
    // A loadedAt of zero means never loaded or invalidated, which forces a reload. Subtracting two
    // nanoTime readings keeps the age check correct across wraparound.
    if (last == 0L || (now - last) > ttlNanos) {
      boolean newValue = supplier.getAsBoolean();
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
