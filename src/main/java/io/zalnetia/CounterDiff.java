/*
 * Holds one counter bucket as minutes since the previous bucket plus its count; Jackson maps it to
 * and from one underscore-joined string, e.g. delta 3 with count 12 as "3_12".
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

final class CounterDiff {

  private static final char SEPARATOR = '_';

  private final long minuteDelta;
  private final long count;

  CounterDiff(long minuteDelta, long count) {
    this.minuteDelta = minuteDelta;
    this.count = count;
  }

  @JsonCreator
  CounterDiff(String tsDiff) {
    var separatorAt = tsDiff.indexOf(SEPARATOR);
    if (separatorAt < 0) {
      throw new IllegalArgumentException("missing diff separator char");
    }
    // Splits at the first underscore; an empty side or a second underscore makes parseLong throw
    // NumberFormatException.
    this.minuteDelta = Long.parseLong(tsDiff, 0, separatorAt, 10);
    this.count = Long.parseLong(tsDiff, separatorAt + 1, tsDiff.length(), 10);
  }

  @JsonValue
  String toJsonString() {
    return String.format("%d%c%d", minuteDelta, SEPARATOR, count);
  }

  @JsonIgnore
  long getMinuteDelta() {
    return minuteDelta;
  }

  @JsonIgnore
  long getCount() {
    return count;
  }
}
