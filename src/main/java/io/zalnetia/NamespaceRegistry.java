package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The upload queue's persisted bookkeeping: the last order sequence handed out and the queue
 * counters of each namespace. Callers hold the queue's lock.
 */
public final class NamespaceRegistry {
    private long sequence;
    private final Map<String, QueueCounters> counters;

    public NamespaceRegistry() {
        this(0L, new HashMap<>());
    }

    @JsonCreator
    public NamespaceRegistry(@JsonProperty("1") long sequence,
                             @JsonProperty("2") Map<String, QueueCounters> counters) {
        this.sequence = sequence;
        this.counters = counters == null ? new HashMap<>() : new HashMap<>(counters);
    }

    @JsonProperty("1")
    public long getSequence() {
        return sequence;
    }

    @JsonProperty("2")
    public Map<String, QueueCounters> getCounters() {
        return counters;
    }

    private QueueCounters countersOf(String namespace) {
        return counters.computeIfAbsent(namespace, k -> new QueueCounters(true));
    }

    /** Order keys sort as text, so the sequence is zero-padded to 19 digits. */
    @JsonIgnore
    public String nextSequenceId() {
        return String.format("%019d", ++sequence);
    }

    @JsonIgnore
    public void recordIncrement(String namespace, long size) {
        QueueCounters c = countersOf(namespace);
        c.addQueuedSize(size);
        c.incrementBlocksAdded();
    }

    @JsonIgnore
    public void recordDecrement(String namespace, long size, int count) {
        QueueCounters c = countersOf(namespace);
        c.removeQueuedSize(size);
        c.addBlocksRemoved(count);
    }

    /**
     * The namespaces whose block count has to be recounted, each with 0: those never counted, or
     * all of them when forced.
     */
    @JsonIgnore
    public Map<String, Integer> snapshotCounts(boolean force) {
        Map<String, Integer> result = new LinkedHashMap<>();
        counters.forEach((namespace, c) -> {
            if (force || c.isBlockCountUnset()) {
                result.put(namespace, 0);
            }
        });
        return result;
    }

    @JsonIgnore
    public void applyCount(String namespace, int count) {
        countersOf(namespace).setBlockCount(count);
    }

    /** Blocks queued over all namespaces, as of the last count plus the changes since. */
    @JsonIgnore
    public long totalQueued() {
        long total = 0;
        for (QueueCounters c : counters.values()) {
            if (c.getBlockCount() != null) {
                total += c.getBlockCount() + c.getBlocksAdded() - c.getBlocksRemoved() - c.getBlocksRemovedSnapshot();
            }
        }
        return total;
    }

    /**
     * The namespace's queued block count. With reset the pending changes are folded into the
     * stored count; without, they are only added up.
     */
    @JsonIgnore
    public long drainCount(String namespace, boolean reset) {
        QueueCounters c = counters.get(namespace);
        if (c == null || c.getBlockCount() == null) {
            return 0;
        }
        if (reset) {
            return c.snapshotBlocks();
        }
        return (long) c.getBlockCount() + c.getBlocksAdded() - c.getBlocksRemoved() - c.getBlocksRemovedSnapshot();
    }

    /**
     * The namespace's queued bytes and blocks, the changes folded in (the analytics flush takes
     * one snapshot each time).
     */
    @JsonIgnore
    public UsageCount getStats(String namespace) {
        QueueCounters c = counters.get(namespace);
        if (c == null) {
            return new UsageCount(0, 0, null);
        }
        return new UsageCount(c.snapshotQueue(true), c.getPlatformSize(), c.snapshotBlocks());
    }
}
