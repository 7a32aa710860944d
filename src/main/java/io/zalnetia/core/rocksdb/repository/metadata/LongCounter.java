/*
 * Wraps an AtomicLong as a counter that starts at zero unless given another value.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import java.util.concurrent.atomic.AtomicLong;

public class LongCounter {
  private final AtomicLong value;

  public LongCounter() {
    this(0);
  }

  public LongCounter(long initialValue) {
    this.value = new AtomicLong(initialValue);
  }

  /**
   * Returns the current value and then increments it: a fresh counter yields 0, then 1.
   */
  public synchronized long next() {
    return value.getAndIncrement();
  }

  public synchronized void set(long newValue) {
    value.set(newValue);
  }

  public long get() {
    return value.get();
  }

  public long getCounter() {
    return get();
  }
}
