/*
 * Holds one long counter, starting at zero or at a given value, which callers can only read.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import java.util.concurrent.atomic.AtomicLong;

public final class OldBlockVersionNumberGenerator {
  private final AtomicLong num;

  public OldBlockVersionNumberGenerator() {
    this(0);
  }

  public OldBlockVersionNumberGenerator(long initialValue) {
    this.num = new AtomicLong(initialValue);
  }

  public long get() {
    return num.get();
  }
}
