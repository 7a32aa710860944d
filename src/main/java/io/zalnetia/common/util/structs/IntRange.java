/*
 * Immutable closed integer interval backed by Apache Commons Lang Range, offering min, max,
 * membership and clamping.
 */
package io.zalnetia.common.util.structs;

import java.util.Objects;

import org.apache.commons.lang3.Range;

public final class IntRange {
  private final Range<Integer> range;

  /**
   * Range.between accepts its bounds in either order, so between(5, 2) gives min 2 and max 5.
   */
  public static IntRange between(int fromInclusive, int toInclusive) {
    return new IntRange(
        Range.between(Integer.valueOf(fromInclusive), Integer.valueOf(toInclusive)));
  }

  public static IntRange exactly(int x) {
    return new IntRange(Range.is(Integer.valueOf(x)));
  }

  private IntRange(Range<Integer> range) {
    this.range = Objects.requireNonNull(range);
  }

  public int getMin() {
    return this.range.getMinimum().intValue();
  }

  public int getMax() {
    return this.range.getMaximum().intValue();
  }

  public boolean contains(int x) {
    return this.range.contains(x);
  }

  /**
   * Clamps x into the interval. With range 2..5, fit(9) returns 5, fit(0) returns 2 and fit(3)
   * returns 3.
   */
  public int fit(int x) {
    return this.range.fit(x).intValue();
  }

  @Override
  public int hashCode() {
    return this.range.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof IntRange && this.range.equals(((IntRange) obj).range);
  }

  @Override
  public String toString() {
    return this.range.toString();
  }
}
