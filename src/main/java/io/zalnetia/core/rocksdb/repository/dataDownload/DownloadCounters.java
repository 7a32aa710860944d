/*
 * Tracks queued download bytes per key, each key with its own QueueCounters created on first add.
 * All methods are synchronized on the instance, and the map is serialized under property "1".
 */
package io.zalnetia.core.rocksdb.repository.dataDownload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.QueueCounters;
import io.zalnetia.common.Loggers;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class DownloadCounters {
    private final Map<String, QueueCounters> counters;

    public DownloadCounters() {
        this.counters = new HashMap<>();
    }

    @JsonCreator
    public DownloadCounters(@JsonProperty("1") final Map<String, QueueCounters> counters) {
        // Keeps the given map itself rather than a copy.
        this.counters = Objects.requireNonNull(counters);
    }

    @JsonProperty("1")
    public synchronized Map<String, QueueCounters> getCounters() {
        // Copies only the map; the QueueCounters values inside are the same objects.
        return new HashMap<>(counters);
    }

    @JsonIgnore
    public synchronized long getTotal() {
        return counters.values().stream().mapToLong(QueueCounters::getQueueSize).sum();
    }

    @JsonIgnore
    public synchronized long getPendingBytes(final String key, final boolean alreadyReservedPermit) {
        final var stats = counters.get(key);
        // An unknown key counts as zero bytes, here and in getBytesForKey.
        if (stats == null) {
            return 0;
        } else {
            return stats.snapshotQueue(alreadyReservedPermit);
        }
    }

    @JsonIgnore
    public synchronized long getBytesForKey(final String key) {
        final var stats = counters.get(key);
        if (stats == null) {
            return 0;
        } else {
            return stats.snapshotPlatform();
        }
    }

    @JsonIgnore
    public synchronized void addBytes(final String key, final long size) {
        // Creates the QueueCounters on the first use of a key, passing false to its constructor.
        this.counters.computeIfAbsent(key, (ignored) -> new QueueCounters(false)).addQueuedSize(size);
    }

    @JsonIgnore
    public synchronized void removeBytes(final String key, final long size) {
        final QueueCounters stats = counters.get(key);
        // A decrement for a key that was never added is only logged; no entry is created.
        if (stats != null) {
            stats.removeQueuedSize(size);
        } else {
            Loggers.systemLogger.error("DataUploadQueue - No increment found this {} decrement for {}", size, key);
        }
    }
}
