/*
 * Counts events per minute in liveCounts beside committedCounts, the state last snapshotted or
 * restored. Queries merge both maps within a Guava Range and drop minutes before the volume's
 * rollback instant. takeSnapshot prunes both maps, serializes their merge, makes that merge the
 * committed map and clears the live one; restoreSnapshot replaces only the committed map. Every
 * public method synchronizes on the instance.
 */
package io.zalnetia;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.BoundType;
import com.google.common.collect.Range;
import io.zalnetia.client.model.Volume;
import io.zalnetia.core.general.rollback.RollbackService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class RollbackCounterStore {

  private static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final NavigableMap<Instant, Long> liveCounts = newCountMap();
  private NavigableMap<Instant, Long> committedCounts = newCountMap();

  public synchronized void recordNow() {
    recordAt(Instant.now());
  }

  public synchronized void recordAt(Instant timestamp) {
    // Truncation puts 10:03:01 and 10:03:59 in the 10:03 bucket; addExact throws
    // ArithmeticException instead of wrapping on overflow.
    liveCounts.merge(truncateToUnit(timestamp), 1L, Math::addExact);
  }

  public synchronized NavigableMap<Instant, Long> getCountsInRange(
      Range<Instant> range, Volume volume) {
    var oldestRollbackInstant = RollbackService.getRollbackInstant(volume);
    NavigableMap<Instant, Long> stats;
    if (range.hasLowerBound() && range.hasUpperBound()) {
      // Sub-map views are copied into a fresh map by mergeCounts, so the pruning below never
      // touches the stored maps; bound types map to inclusive flags one to one.
      stats =
          mergeCounts(
              committedCounts.subMap(
                  range.lowerEndpoint(),
                  isClosedBound(range.lowerBoundType()),
                  range.upperEndpoint(),
                  isClosedBound(range.upperBoundType())),
              liveCounts.subMap(
                  range.lowerEndpoint(),
                  isClosedBound(range.lowerBoundType()),
                  range.upperEndpoint(),
                  isClosedBound(range.upperBoundType())));
    } else if (range.hasLowerBound()) {
      stats =
          mergeCounts(
              committedCounts.tailMap(
                  range.lowerEndpoint(), isClosedBound(range.lowerBoundType())),
              liveCounts.tailMap(range.lowerEndpoint(), isClosedBound(range.lowerBoundType())));
    } else if (range.hasUpperBound()) {
      stats =
          mergeCounts(
              committedCounts.headMap(
                  range.upperEndpoint(), isClosedBound(range.upperBoundType())),
              liveCounts.headMap(range.upperEndpoint(), isClosedBound(range.upperBoundType())));
    } else {
      stats = mergeCounts(committedCounts, liveCounts);
    }
    // headMap with false removes keys strictly before the rollback instant and keeps the instant
    // itself.
    return dropBefore(oldestRollbackInstant, stats);
  }

  public synchronized byte[] takeSnapshot(Volume volume) {
    var oldestRollbackInstant = RollbackService.getRollbackInstant(volume);
    // Unlike a query, this pruning is permanent.
    dropBefore(oldestRollbackInstant, liveCounts);
    dropBefore(oldestRollbackInstant, committedCounts);
    var snapshot = mergeCounts(committedCounts, liveCounts);
    byte[] res;
    try {
      // Serializing before swapping state leaves both maps unchanged, apart from pruning, if
      // writing fails.
      res = MAPPER.writeValueAsBytes(RollbackCounterSnapshot.fromCounterMap(snapshot));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // The merged map becomes committed and live is cleared, so no count appears twice in later
    // merges.
    committedCounts = snapshot;
    liveCounts.clear();
    return res;
  }

  public synchronized void restoreSnapshot(byte[] snapshot) throws IOException {
    // Live counts recorded before a restore survive and are merged into queries; a failed read
    // leaves the committed map as it was.
    committedCounts = MAPPER.readValue(snapshot, RollbackCounterSnapshot.class).toCounterMap(newCountMap());
  }

  private static NavigableMap<Instant, Long> dropBefore(Instant from, NavigableMap<Instant, Long> counts) {
    counts.headMap(from, false).clear();
    return counts;
  }

  private static NavigableMap<Instant, Long> mergeCounts(
      NavigableMap<Instant, Long> left,
      NavigableMap<Instant, Long> right) {
    var merged = newCountMap();
    merged.putAll(left);
    right.forEach(
        (timestamp, count) -> merged.merge(timestamp, count, (Long x, Long y) -> Math.addExact(x, y)));
    return merged;
  }

  private static Instant truncateToUnit(Instant timestamp) {
    return timestamp.truncatedTo(RollbackCounterSnapshot.diffUnit);
  }

  private static boolean isClosedBound(BoundType boundType) {
    return boundType.equals(BoundType.CLOSED);
  }

  private static NavigableMap<Instant, Long> newCountMap() {
    return new TreeMap<>();
  }
}
