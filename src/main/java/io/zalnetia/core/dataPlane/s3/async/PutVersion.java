/*
 * Pairs a fixed generation number with a thread-safe counter that starts at INITIAL_VALUE (zero)
 * and only rises through atomic increments, so readers see the latest count without a lock.
 */
package io.zalnetia.core.dataPlane.s3.async;

import java.util.concurrent.atomic.AtomicInteger;

public final class PutVersion {
  public static final int INITIAL_VALUE = 0;

  private final long generation;
  private final AtomicInteger count;

  public PutVersion(long generation) {
    this.generation = generation;
    this.count = new AtomicInteger(INITIAL_VALUE);
  }

  public long getGeneration() {
    return generation;
  }

  public void increment() {
    count.incrementAndGet();
  }

  public int getCount() {
    return count.get();
  }
}
