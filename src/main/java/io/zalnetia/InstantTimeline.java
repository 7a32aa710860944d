/*
 * Navigable map from Instant to SequencedInstant that forwards every call to a private TreeMap, so
 * entries stay in time order and floor or ceiling lookups work by instant.
 */
package io.zalnetia;

import com.google.common.collect.ForwardingNavigableMap;

import java.time.Instant;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class InstantTimeline extends ForwardingNavigableMap<Instant, SequencedInstant> implements NavigableMap<Instant, SequencedInstant> {
    private final NavigableMap<Instant, SequencedInstant> entries = new TreeMap<>();

    @Override
    protected NavigableMap<Instant, SequencedInstant> delegate() {
        return entries;
    }
}
