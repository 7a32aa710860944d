package io.zalnetia;

import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.rocksdb.repository.AnalyticsStore;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;

import java.time.Duration;
import java.time.Instant;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory volume counts between two flushes. Throughput types add up the bytes recorded in the
 * slot; queue types are gauges, the sum over the objects currently recorded, an object leaving
 * when it is recorded as removed. Each flush records the upload queue's bytes and blocks of every
 * volume with a cache.
 */
public final class VolumeAnalyticsCollector {
    public static final List<AnalyticsTypeForVolume> volumeTypes = List.of(AnalyticsTypeForVolume.values());

    /**
     * additions go to the volume series at the flush slot, removals (the changed queue gauges) to
     * the platform series, totals to the all-namespace row.
     */
    public record VolumeAnalyticsBatch(Map<String, Map<AnalyticsTypeForVolume, Long>> additions,
                                       Map<String, Map<AnalyticsTypeForVolume, Long>> removals,
                                       Map<AnalyticsTypeForVolume, Long> totals) {
    }

    private final Map<String, Map<AnalyticsTypeForVolume, Sink>> sinks = new ConcurrentHashMap<>();
    private final long flushSeconds;
    private final FileEventNotifier fileEventNotifier;

    public VolumeAnalyticsCollector(DirectoryService directoryService, FileEventNotifier fileEventNotifier,
                                    Duration flushInterval) {
        this.fileEventNotifier = fileEventNotifier;
        this.flushSeconds = Math.max(1, flushInterval.toSeconds());
    }

    public Sink sinkFor(String namespaceId, AnalyticsTypeForVolume type) {
        return sinks.computeIfAbsent(namespaceId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, Sink::new);
    }

    public Set<String> getNamespaces() {
        return sinks.keySet();
    }

    /**
     * The bytes per second of a throughput type over the last flushed slot (its callers show a
     * rate), or the current gauge of a queue type.
     */
    public long getUsage(String namespaceId, AnalyticsTypeForVolume type, boolean reset) {
        Map<AnalyticsTypeForVolume, Sink> byType = sinks.get(namespaceId);
        Sink sink = byType == null ? null : byType.get(type);
        return sink == null ? 0 : sink.isQueue() ? sink.usage(reset) : sink.usage(reset) / flushSeconds;
    }

    public long getTotalUsage(AnalyticsTypeForVolume type) {
        long total = 0;
        for (String namespaceId : sinks.keySet()) {
            total += getUsage(namespaceId, type, false);
        }
        return total;
    }

    public VolumeAnalyticsBatch collect(AnalyticsStore repository, Instant timestamp, Instant discoveryCutoff) {
        Map<String, Map<AnalyticsTypeForVolume, Long>> additions = new HashMap<>();
        Map<String, Map<AnalyticsTypeForVolume, Long>> removals = new HashMap<>();
        Map<AnalyticsTypeForVolume, Long> totals = new EnumMap<>(AnalyticsTypeForVolume.class);
        UploadQueue queue = fileEventNotifier == null ? null : fileEventNotifier.getUploadQueue();
        if (queue != null) {
            for (String namespaceId : fileEventNotifier.getNodeCache().asMap().keySet()) {
                UsageCount waiting = queue.findRecord(namespaceId);
                sinkFor(namespaceId, AnalyticsTypeForVolume.UPLOAD_SIZE).record(namespaceId, waiting.queuedBytes());
                sinkFor(namespaceId, AnalyticsTypeForVolume.UPLOAD_COUNT).record(namespaceId, waiting.blockCount() == null ? 0 : waiting.blockCount());
            }
        }
        sinks.forEach((namespaceId, byType) -> byType.forEach((type, sink) -> {
            if (sink.isQueue()) {
                long gauge = sink.usage(false);
                totals.merge(type, gauge, Long::sum);
                if (sink.takeChanged()) {
                    if (!repository.hasVolumeSample(namespaceId, type, timestamp)) {
                        additions.computeIfAbsent(namespaceId, k -> new EnumMap<>(AnalyticsTypeForVolume.class)).put(type, gauge);
                    }
                    if (!repository.hasVolumeForPlatformSample(namespaceId, type, discoveryCutoff)) {
                        removals.computeIfAbsent(namespaceId, k -> new EnumMap<>(AnalyticsTypeForVolume.class)).put(type, gauge);
                    }
                }
            } else {
                long delta = sink.takeSlot();
                if (delta != 0) {
                    additions.computeIfAbsent(namespaceId, k -> new EnumMap<>(AnalyticsTypeForVolume.class)).put(type, delta);
                    totals.merge(type, delta, Long::sum);
                }
            }
        }));
        return new VolumeAnalyticsBatch(additions, removals, totals);
    }

    public void removeNamespace(String namespaceId) {
        sinks.remove(namespaceId);
    }

    public void shutdown() {
        sinks.clear();
    }

    /**
     * The counts of one type in one namespace.
     */
    public static final class Sink {
        private final AnalyticsTypeForVolume type;
        private final Map<String, Long> objects = new HashMap<>();
        private long slot;
        private long total;
        private boolean changed;

        Sink(AnalyticsTypeForVolume type) {
            this.type = type;
        }

        boolean isQueue() {
            return type.getSubType() == AnalyticsTypeForVolume.SubType.QUEUE;
        }

        public void record(String objectId) {
            record(objectId, 1);
        }

        /**
         * An object starts (with its size): it joins a queue gauge. A throughput type counts an
         * object's bytes once, when it ends with its size (the reporters record both).
         */
        public synchronized void record(String objectId, long size) {
            if (isQueue()) {
                objects.put(objectId, size);
                changed = true;
            }
        }

        /**
         * Records the end of an object: it leaves a queue gauge; a throughput type adds the size
         * when {@code withSize} is set.
         */
        public synchronized void record(String objectId, long size, boolean withSize) {
            if (isQueue()) {
                changed |= objects.remove(objectId) != null;
            } else if (withSize) {
                slot += size;
            }
        }

        synchronized long usage(boolean reset) {
            long value;
            if (isQueue()) {
                value = objects.values().stream().mapToLong(Long::longValue).sum();
            } else {
                value = total;
                if (reset) {
                    total = 0;
                }
            }
            return value;
        }

        synchronized long takeSlot() {
            long value = slot;
            slot = 0;
            total = value;
            return value;
        }

        synchronized boolean takeChanged() {
            boolean value = changed;
            changed = false;
            return value;
        }
    }
}
