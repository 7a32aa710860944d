package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCache;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The analytics not yet acknowledged by the platform: per namespace the throughput series
 * (VolumeUsage) and the queue series (ContainerUsage), per cache its space series, each with the
 * counter that remembers up to which instant a type was sent. recordUsage moves that instant to
 * the last sample of the type, so the next snapshot starts after it.
 */
public final class AnalyticsSnapshot {
    private final Map<String, VolumeCounter> volumeCounters;
    private final Map<String, CacheAnalytics> cacheCounters;
    private final Map<String, VolumeUsage> volumeUsages;
    private final Map<String, ContainerUsage> containerUsages;
    private final Map<String, CacheUsage> cacheUsages;

    private AnalyticsSnapshot(AnalyticsSnapshotBuilder builder) {
        this.volumeCounters = Collections.unmodifiableMap(builder.volumeCounters);
        this.cacheCounters = Collections.unmodifiableMap(builder.cacheCounters);
        this.volumeUsages = Collections.unmodifiableMap(builder.volumeUsages);
        this.containerUsages = Collections.unmodifiableMap(builder.containerUsages);
        this.cacheUsages = Collections.unmodifiableMap(builder.cacheUsages);
    }

    public static AnalyticsSnapshotBuilder builder() {
        return new AnalyticsSnapshotBuilder();
    }

    /**
     * The instant a snapshot is taken at: the end of the open ranges it reads.
     */
    public static Instant timestamp() {
        return Instant.now();
    }

    public Map<String, VolumeCounter> volumeCounters() {
        return volumeCounters;
    }

    public Map<String, CacheAnalytics> cacheCounters() {
        return cacheCounters;
    }

    public Map<String, VolumeUsage> getVolumeUsages() {
        return volumeUsages;
    }

    public Map<String, ContainerUsage> getContainerUsages() {
        return containerUsages;
    }

    public Map<String, CacheUsage> getCacheUsages() {
        return cacheUsages;
    }

    private static List<UsageSample> toSamples(InstantTimeline series) {
        List<UsageSample> samples = new ArrayList<>();
        if (series != null) {
            series.forEach((instant, point) -> samples.add(new UsageSample(instant, point.getSequence(), point.getFlags() != 0)));
        }
        return samples;
    }

    private static Instant lastInstant(InstantTimeline series) {
        return series == null || series.isEmpty() ? null : series.lastKey();
    }

    /**
     * The series of one namespace, for the types of one subtype.
     */
    public static class VolumeUsage {
        private final VolumeCounter counter;
        private final Map<AnalyticsTypeForVolume, InstantTimeline> series;

        VolumeUsage(VolumeCounter counter, Map<AnalyticsTypeForVolume, InstantTimeline> series) {
            this.counter = counter;
            this.series = series;
        }

        public String getCloudId() {
            return counter.getName();
        }

        public List<UsageSample> getSamples(AnalyticsTypeForVolume type) {
            return toSamples(series.get(type));
        }

        public void recordUsage(AnalyticsTypeForVolume type) {
            Instant last = lastInstant(series.get(type));
            if (last != null) {
                counter.setInstant(type, last);
            }
        }
    }

    public static class ContainerUsage extends VolumeUsage {
        ContainerUsage(VolumeCounter counter, Map<AnalyticsTypeForVolume, InstantTimeline> series) {
            super(counter, series);
        }
    }

    public static class CacheUsage {
        private final CacheAnalytics counter;
        private final Map<AnalyticsTypeForCache, InstantTimeline> series;

        CacheUsage(CacheAnalytics counter, Map<AnalyticsTypeForCache, InstantTimeline> series) {
            this.counter = counter;
            this.series = series;
        }

        public String getCacheId() {
            return counter.getName();
        }

        /**
         * One snapshot per instant that any type has a sample at, in time order.
         */
        public List<TypedUsageSnapshot<AnalyticsTypeForCache>> getSnapshots() {
            Map<Instant, TypedUsageSnapshot<AnalyticsTypeForCache>> byInstant = new TreeMap<>();
            series.forEach((type, timeline) -> timeline.forEach((instant, point) ->
                    byInstant.computeIfAbsent(instant, TypedUsageSnapshot::new).putSize(type, point.getSequence())));
            return new ArrayList<>(byInstant.values());
        }

        public void recordUsage(AnalyticsTypeForCache type) {
            Instant last = lastInstant(series.get(type));
            if (last != null) {
                counter.setInstant(type, last);
            }
        }
    }

    public static final class AnalyticsSnapshotBuilder {
        private final Map<String, VolumeCounter> volumeCounters = new LinkedHashMap<>();
        private final Map<String, CacheAnalytics> cacheCounters = new LinkedHashMap<>();
        private final Map<String, VolumeUsage> volumeUsages = new LinkedHashMap<>();
        private final Map<String, ContainerUsage> containerUsages = new LinkedHashMap<>();
        private final Map<String, CacheUsage> cacheUsages = new LinkedHashMap<>();

        private AnalyticsSnapshotBuilder() {
        }

        /**
         * Throughput series go to the volume usage, queue series to the container usage; a
         * namespace without series of a subtype gets no entry for it.
         */
        public AnalyticsSnapshotBuilder addVolume(VolumeCounter counter, Map<AnalyticsTypeForVolume, InstantTimeline> series) {
            Map<AnalyticsTypeForVolume, InstantTimeline> throughput = new LinkedHashMap<>();
            Map<AnalyticsTypeForVolume, InstantTimeline> queue = new LinkedHashMap<>();
            series.forEach((type, timeline) ->
                    (type.getSubType() == AnalyticsTypeForVolume.SubType.QUEUE ? queue : throughput).put(type, timeline));
            volumeCounters.put(counter.getName(), counter);
            if (!throughput.isEmpty()) {
                volumeUsages.put(counter.getName(), new VolumeUsage(counter, throughput));
            }
            if (!queue.isEmpty()) {
                containerUsages.put(counter.getName(), new ContainerUsage(counter, queue));
            }
            return this;
        }

        public AnalyticsSnapshotBuilder addCache(CacheAnalytics counter, Map<AnalyticsTypeForCache, InstantTimeline> series) {
            cacheCounters.put(counter.getName(), counter);
            if (!series.isEmpty()) {
                cacheUsages.put(counter.getName(), new CacheUsage(counter, series));
            }
            return this;
        }

        public AnalyticsSnapshot build() {
            return new AnalyticsSnapshot(this);
        }
    }
}
