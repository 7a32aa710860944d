/*
 * Holds the trash deletion-time window and the state filters taken from one ObjectListQuery, and
 * tests nodes and states against them. Missing state filters become empty sets, and an empty set
 * accepts every state, including null. The match methods return true when a node should be left
 * out, not when it passes.
 */
package io.zalnetia.core.general;

import io.zalnetia.TrashInodes;
import io.zalnetia.client.model.TrashRetentionPolicy;
import io.zalnetia.common.model.object.FeObjectCachedState;
import io.zalnetia.common.model.object.FeObjectImmutabilityState;
import io.zalnetia.common.model.object.FeObjectRehydrationState;
import io.zalnetia.common.model.object.FeObjectTransitState;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;

final class ObjectFilter {

    private final TrashRetentionPolicy retention;
    private final Instant fromTime;
    private final Instant toTime;
    private final Set<FeObjectImmutabilityState> immutabilityStates;
    private final Set<FeObjectCachedState> cachedStates;
    private final Set<FeObjectTransitState> transitStates;
    private final Set<FeObjectRehydrationState> rehydrationStates;

    ObjectFilter(ObjectListQuery query, TrashRetentionPolicy retention) {
        this.retention = retention;
        this.fromTime = query.getNotDeletedBefore();
        this.toTime = query.getNotDeletedAfter();
        this.immutabilityStates = orEmpty(query.getImmutabilityStateFilter());
        this.cachedStates = orEmpty(query.getCachedStateFilter());
        this.transitStates = orEmpty(query.getTransitStateFilter());
        this.rehydrationStates = orEmpty(query.getRehydrationStateFilter());
    }

    /**
     * Returns true when TrashInodes.isDeletedBetween reports the node was not deleted between the
     * window start and toTime. The start combines the query's fromTime, through CommonUtils.max,
     * with now minus the retention days that apply at the node's deletion time; with no retention
     * policy that limit is now itself.
     */
    boolean isOutsideRetention(FileNode node) {
        Instant now = Instant.now();
        Instant retentionLimit = retention != null
                ? now.minus(retention.getRetentionDaysAt(node.getDeletedAt()), ChronoUnit.DAYS) : now;
        Instant from = fromTime != null ? CommonUtils.max(fromTime, retentionLimit) : retentionLimit;
        return !TrashInodes.isDeletedBetween(from, toTime, node);
    }

    boolean matchesImmutability(FeObjectImmutabilityState immutabilityState) {
        return isExcluded(immutabilityState, immutabilityStates);
    }

    /**
     * True as soon as any one of the three states is rejected by its non-empty filter.
     */
    boolean matchesState(FileDataStates states) {
        return isExcluded(states.getCachedState(), cachedStates)
                || isExcluded(states.getTransitState(), transitStates)
                || isExcluded(states.getRehydrationState(), rehydrationStates);
    }

    boolean hasStateFilters() {
        return hasCachedFilter() || hasTransitFilter() || hasRehydrationFilter();
    }

    boolean hasCachedFilter() {
        return !cachedStates.isEmpty();
    }

    boolean hasTransitFilter() {
        return !transitStates.isEmpty();
    }

    boolean hasRehydrationFilter() {
        return !rehydrationStates.isEmpty();
    }

    private static <T> Set<T> orEmpty(Set<T> set) {
        return set != null ? set : Set.of();
    }

    private static <T> boolean isExcluded(T state, Set<T> include) {
        // With a filter holding only state X, a null state or any state other than X gives true;
        // with an empty filter every state gives false.
        return !include.isEmpty() && (state == null || !include.contains(state));
    }
}
