package io.zalnetia;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps intervals in ascending unsigned order. A value joins a neighbouring interval only if the
 * span stays below the limit; otherwise it becomes a new single-value interval.
 */
public class IntervalSet {

  // Максимальное значение для беззнакового 64-битного целого (2^64 - 1)
  private static final BigInteger UNSIGNED_MAX = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
  // Лимит для объединения. Используем как BigInteger для безопасного вычисления разности.
  private final BigInteger limit;
  private final List<Interval> intervals;

  public IntervalSet(int limitValue) {
    this.limit = BigInteger.valueOf(limitValue);
    this.intervals = new ArrayList<>();
  }

  /**
   * Добавляет значение long в множество с учетом беззнакового представления.
   * @param value Значение long (может быть трактовано как беззнаковое).
   */
  public void addValue(long value) {
    // Трактуем value как беззнаковое значение, преобразуя его к BigInteger
    BigInteger unsignedData = BigInteger.valueOf(value).and(UNSIGNED_MAX);
    boolean merged = false;

    // Бинарный поиск позиции для вставки
    int low = 0;
    // Binary search over interval ends using unsigned order. Afterwards low is the first interval
    // whose end is not below the value, or the exact match.
    int high = intervals.size() - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      int cmp = intervals.get(mid).compareToEnd(value);
      if (cmp < 0) high = mid - 1;
      else if (cmp > 0) low = mid + 1;
      else { low = mid; break; }
    }

    if (low <= intervals.size()) {
      Interval prev = (low > 0) ? intervals.get(low - 1) : null;
      Interval next = (low < intervals.size()) ? intervals.get(low) : null;

      // With limit 10 and interval [100,105]: value 108 gives span 8, so it extends the interval
      // to [100,108]. Value 112 gives span 12 and does not merge.
      if (prev != null && prev.isBeforeStart(value)) {
        if (prev.canMergeLeft(unsignedData, limit)) { prev.extend(value, unsignedData); merged = true; }
      } else if (prev != null && (next == null || next.isBeforeStart(value))
          && prev.canMergeRight(unsignedData, limit)) {
        prev.extend(value, unsignedData); merged = true;
      } else if (next != null && next.isBeforeStart(value)) {
        if (next.canMergeLeft(unsignedData, limit)) { next.extend(value, unsignedData); merged = true; }
      } else if (next != null && next.canMergeRight(unsignedData, limit)) {
        next.extend(value, unsignedData); merged = true;
      }
    }

    if (!merged) {
      // Inserting at low keeps the list sorted. A value equal to an existing end can still land
      // here if that interval's span check fails.
      intervals.add(low, new Interval(value, unsignedData));
    }
  }

  public List<Interval> getIntervals() {
    // Returns the live list, so callers can change the set directly.
    return intervals;
  }

  public void clear(){
    intervals.clear();
  }

}
