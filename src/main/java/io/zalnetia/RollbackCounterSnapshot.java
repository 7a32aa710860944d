/*
 * Converts a sorted map of per-minute counts to a compact Jackson form and back: a UTC base
 * timestamp of pattern yyyyMMddHHmm under property "1", and under "2" a list of diffs giving
 * minutes since the previous key with its count. Keys 10:00 with 4 and 10:03 with 1 become base
 * ending 1000 and diffs "0_4", "3_1"; an empty map gives a null base and no diffs.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import io.zalnetia.common.Loggers;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;

final class RollbackCounterSnapshot {

  private static final ZoneOffset utcOffset = ZoneOffset.UTC;
  private static final DateTimeFormatter timestampFormat =
      DateTimeFormatter.ofPattern("yyyyMMddHHmm");

  /** Granularity of the counter buckets and of the serialized diffs. */
  static final ChronoUnit diffUnit = ChronoUnit.MINUTES;

  private final String baseTimestamp;
  private final List<CounterDiff> diffs;

  /**
   * The base may be null for an empty snapshot, but diffs must be present.
   */
  @JsonCreator
  RollbackCounterSnapshot(
      @JsonProperty("1") String baseTimestamp, @JsonProperty("2") List<CounterDiff> diffs) {
    this.baseTimestamp = baseTimestamp;
    this.diffs = Objects.requireNonNull(diffs);
  }

  @JsonProperty("1")
  String getBaseTimestamp() {
    return baseTimestamp;
  }

  @JsonProperty("2")
  List<CounterDiff> getDiffs() {
    return diffs;
  }

  @JsonIgnore
  NavigableMap<Instant, Long> toCounterMap(NavigableMap<Instant, Long> counterMap) {
    var timestamp = parseTimestamp(baseTimestamp);
    if (timestamp != null) {
      for (var diff : diffs) {
        // Deltas accumulate from the previous entry, so the first diff's 0 lands on the base
        // itself.
        timestamp = addMinutes(timestamp, diff.getMinuteDelta());
        counterMap.put(timestamp, diff.getCount());
      }
    }
    return counterMap;
  }

  static RollbackCounterSnapshot fromCounterMap(NavigableMap<Instant, Long> counterMap) {
    if (counterMap.isEmpty()) {
      return new RollbackCounterSnapshot(null, List.of());
    }
    var prev = counterMap.firstKey();
    var baseTimestamp = formatTimestamp(prev);
    var diffs = new ArrayList<CounterDiff>();
    for (var entry : counterMap.entrySet()) {
      var current = entry.getKey();
      // Whole minutes only: seconds in a key are dropped by both the base format and this delta.
      var minuteDelta = minutesBetween(prev, current);
      diffs.add(new CounterDiff(minuteDelta, entry.getValue()));
      prev = current;
    }
    return new RollbackCounterSnapshot(baseTimestamp, diffs);
  }

  private static Instant parseTimestamp(String timestamp) {
    if (timestamp == null) {
      return null;
    }
    try {
      return LocalDateTime.parse(timestamp, timestampFormat).toInstant(utcOffset);
    } catch (DateTimeParseException e) {
      Loggers.systemLogger.warn(
          "Could not parse rollback counter timestamp, will try parsing with old format");
    }
    // Falls back to hour precision; if that pattern fails too, its DateTimeParseException reaches
    // the caller.
    return LocalDateTime.parse(timestamp, DateTimeFormatter.ofPattern("yyyyMMddHH"))
        .toInstant(utcOffset);
  }

  private static String formatTimestamp(Instant timestamp) {
    return timestamp == null ? null : LocalDateTime.ofInstant(timestamp, utcOffset).format(timestampFormat);
  }

  private static Instant addMinutes(Instant timestamp, long minuteDelta) {
    return timestamp.plus(minuteDelta, diffUnit);
  }

  private static long minutesBetween(Instant t1, Instant t2) {
    return diffUnit.between(t1, t2);
  }
}
