package io.zalnetia;

import java.math.BigInteger;

/**
 * Keeps the bounds as raw longs in unsigned order, plus BigInteger copies so spans can be
 * subtracted without 64-bit overflow.
 */
class Interval {

  private long start;
  private long end;
  private BigInteger startData;
  private BigInteger endData;

  Interval(long start, BigInteger data) {
    this.start = start;
    this.end = start;
    this.startData = data;
    this.endData = data;
  }

  long getStart() { return start; }
  long getEnd() { return end; }

  /**
   * Unsigned order: -1L counts as 2^64-1 and sorts above every non-negative value.
   */
  int compareToEnd(long value) {
    return compareUnsigned(value, end);
  }

  boolean isBeforeStart(long value) {
    return compareUnsigned(value, start) < 0;
  }

  /**
   * Проверяет возможность объединения текущего интервала слева с новым значением.
   */
  boolean canMergeLeft(BigInteger unsignedValue, BigInteger limit) {
    // Здесь интервал [value, end]. Минимум - это value.
    // Длина = end - value. Так как value < start, формула корректна.
    return endData.subtract(unsignedValue).compareTo(limit) < 0;
  }

  /**
  * Проверяет возможность объединения текущего интервала справа с новым значением.
  */
 boolean canMergeRight(BigInteger unsignedValue, BigInteger limit) {
   // Здесь интервал [start, unsignedValue]. Минимум - это start.
   // Длина = unsignedValue - start. Так как start < value, формула корректна.
   return unsignedValue.subtract(startData).compareTo(limit) < 0;
 }


  /**
   * Moves only the bound that the value lies outside of. A value already within [start,end] leaves
   * the interval unchanged.
   */
  void extend(long value, BigInteger data) {
    if (compareUnsigned(value, start) < 0) {
      start = value;          // Обновляем минимум до меньшего беззнакового
      startData = data; 
    }
    else if (compareUnsigned(value, end) > 0) {
      end = value;
      endData = data; // Обновляем максимум до большего беззнакового
    }
  }

  @Override
  public String toString() {
    // %d prints values in signed form, so unsigned values at or above 2^63 show as negative.
    return String.format("[%d,%d]", start, end);
  }

  private static int compareUnsigned(long a, long b) {
    return Long.compareUnsigned(a, b);
  }
}
