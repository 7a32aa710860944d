/*
 * Immutable per-namespace record, taken at instant ts, of live and trash space, file and block
 * counts, per-interval activity counts, and two time-keyed maps. Lombok @Value generates getters,
 * equals, hashCode and toString, and @Builder supplies a builder for the many fields. @NonFinal
 * keeps the class open to subclassing despite @Value.
 */
package io.zalnetia;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class PlatformVolumeAnalytics {
    private final Instant ts;
    private final String namespaceId;
    private final long liveSpace;
    private final long liveVersioningSpace;
    private final long liveNumOfFiles;
    private final long liveNumOfBlocks;
    private final long trashSpace;
    private final long trashVersioningSpace;
    private final long trashNumOfFiles;
    private final long trashNumOfBlocks;
    private final long newUploads;
    private final long newDownloads;
    private final long newDeletes;
    private final long newAggregations;
    private final long deletedAggregations;
    private final long newLastCloudUsedSize;
    private final long deletedLastCloudUsedSize;
    /**
     * ImmutableSortedMap keeps the entries ordered by their instant keys.
     */
    private final ImmutableSortedMap<Instant, Long> newGhostSpace;
    private final ImmutableMap<Instant, Map<Integer, CloudObjectUpdates>> newCloudObjectUpdates;
}
