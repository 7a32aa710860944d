package io.zalnetia;

import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Objects;

@FunctionalInterface
public interface StatsHandler {
    /**
     * Handles the time-stamped values.
     */
    void handle(Map<Long, Long> timeStampedValueMap);

    /**
     * Creates a handler that combines time-stamped values and updates a {@link LongSummaryStatistics}
     * with the values of all the combined stats.
     *
     * @param stats the stats to update.
     * @return a new instance of {@link StatsHandler}.
     */
    static StatsHandler forStats(LongSummaryStatistics stats) {
        Objects.requireNonNull(stats, "stats");
        return timeStampedValueMap -> {
            // Locks the stats instance itself. Other code touching the same statistics must
            // synchronize on it too.
            synchronized (stats) {
                // An empty map combines an empty summary, which leaves count, sum, min and max
                // unchanged.
                LongSummaryStatistics summaryStatistics = timeStampedValueMap.values().stream()
                        .mapToLong(Long::longValue).summaryStatistics();
                stats.combine(summaryStatistics);
            }
        };
    }

    /**
     * Creates a handler that updates each {@link LongSummaryStatistics} in a map. The 'stats' map is
     * updated by a call to {@link Map#computeIfAbsent} for a new {@link LongSummaryStatistics} instance
     * for each missing key in the map. This is done for each time-stamp (key) in the time-stamped map.
     * Then each received value is accepted by the {@link LongSummaryStatistics} of its time-stamp.
     *
     * @param stats a map of stats.
     * @return a new instance of {@link StatsHandler}.
     */
    static StatsHandler forStatsMap(Map<Long, LongSummaryStatistics> stats) {
        Objects.requireNonNull(stats, "statsMap");
        return timeStampedValueMap -> {
            // All access goes through the lock on the map, so a plain HashMap works as long as no
            // other code touches it without that lock.
            synchronized (stats) {
                timeStampedValueMap.forEach((timeStamp, value) -> {
                    LongSummaryStatistics summaryStatistics = stats.computeIfAbsent(timeStamp,
                            k -> new LongSummaryStatistics());
                    // A null value in the map throws NullPointerException while the lock is held.
                    summaryStatistics.accept(value.longValue());
                });
            }
        };
    }

}
