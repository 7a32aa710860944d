package io.zalnetia.common.util.structs;

/**
 * A closed range of longs, [min..max].
 */
public final class LongRange {
  private final long min;
  private final long max;

  private LongRange(long min, long max) {
    this.min = min;
    this.max = max;
  }

  /**
   * Both ends are inclusive; the arguments are put in order, so of(5, 1) gives [1..5].
   */
  public static LongRange of(long a, long b) {
    return new LongRange(Math.min(a, b), Math.max(a, b));
  }

  public long getMin() {
    return min;
  }

  public long getMax() {
    return max;
  }

  public boolean contains(long x) {
    return x >= min && x <= max;
  }

  /**
   * The nearest value of the range: x itself when inside, else the end it passed.
   */
  public long clamp(long x) {
    return Math.max(min, Math.min(max, x));
  }

  @Override
  public String toString() {
    return "[" + min + ".." + max + "]";
  }
}
