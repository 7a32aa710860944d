package io.zalnetia.core.rocksdb.repository.blockAggregation;

import io.zalnetia.AggregationKey;

import java.util.Map;
import java.util.Set;

/**
 * Outcome of removing block links from aggregated objects: the objects left without links, which
 * can be deleted from the cloud, and the fragments whose store was not found.
 */
public final class AggregationDeletionResult {
    private final Map<AggregationKey, AggregationLinkInfo> removed;
    private final Set<String> missingFragments;

    public AggregationDeletionResult(Map<AggregationKey, AggregationLinkInfo> removed, Set<String> missingFragments) {
        this.removed = Map.copyOf(removed);
        this.missingFragments = Set.copyOf(missingFragments);
    }

    public Map<AggregationKey, AggregationLinkInfo> getRemoved() {
        return removed;
    }

    public Set<String> getMissingFragments() {
        return missingFragments;
    }

    public boolean isEmpty() {
        return removed.isEmpty() && missingFragments.isEmpty();
    }
}
