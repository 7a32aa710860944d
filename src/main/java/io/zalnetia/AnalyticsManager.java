/*
 * Collects volume and cache usage and persists it as time series in an AnalyticsStore every five
 * seconds, with runs placed on boundaries of that interval, while also answering queries over the
 * stored data. Callers feed object events through the volume collector's sinks, and cloud-node
 * byte counts go straight into the store. start() schedules collectAndPersist on a single
 * scheduler thread. Each run drains both collectors, writes per-namespace, per-cache and total
 * points, then purges data older than one day. Queries clamp the requested range to the retention
 * window and the current slot before reading. snapshot() and restore() export and reload counters,
 * and shutdown() stops the scheduler before closing the store.
 */
package io.zalnetia;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import io.zalnetia.common.util.TimeUtils;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.rocksdb.repository.AnalyticsStore;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCache;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCloudNode;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AnalyticsManager implements AnalyticsFacade, AnalyticsService {
    /**
     * Period of the persistence task, and the step to which sample timestamps and clamped query
     * bounds are aligned.
     */
    private static final Duration FLUSH_INTERVAL = Duration.ofSeconds(5);
    /**
     * Data older than this is purged, and clamped query ranges never start before it.
     */
    private static final Duration RETENTION_PERIOD = Duration.ofDays(1);

    /**
     * Reserved key under which platform-wide volume totals are recorded; the per-namespace query
     * rejects it.
     */
    private static final String EMPTY_NAMESPACE = "";
    /**
     * Reserved key for cache totals, rejected by the per-cache query.
     */
    private static final String EMPTY_CACHE = "";

    /**
     * Written by the scheduler thread and also directly by recordUsage on caller threads.
     */
    private final AnalyticsStore repository = new AnalyticsStore();
    private final VolumeAnalyticsCollector volumeCollector;
    private final CacheAnalyticsCollector cacheCollector;
    /**
     * Makes start() idempotent: only the first call schedules the task.
     */
    private final AtomicBoolean started;
    /**
     * Once set, later runs skip volume collection, while cache collection and purging continue
     * until shutdown().
     */
    private final AtomicBoolean stopped;
    private final ScheduledExecutorService scheduler;

    public AnalyticsManager(DirectoryService directoryService, FileEventNotifier fileEventNotifier)
            throws DbInitException {
        this.volumeCollector = new VolumeAnalyticsCollector(directoryService, fileEventNotifier, FLUSH_INTERVAL);
        this.cacheCollector = new CacheAnalyticsCollector(fileEventNotifier);
        this.started = new AtomicBoolean(false);
        this.stopped = new AtomicBoolean(false);
        // Nothing is scheduled until start() is called.
        this.scheduler = createScheduler();
    }

    private static ScheduledExecutorService createScheduler() {
        // A single thread means runs of collectAndPersist never overlap, and DiscardPolicy drops
        // tasks submitted after shutdown silently instead of throwing RejectedExecutionException.
        ScheduledThreadPoolExecutor s = new ScheduledThreadPoolExecutor(
                1,
                r -> new Thread(r, "AnalyticsScheduler"),
                new ThreadPoolExecutor.DiscardPolicy());
        // With both policies false, shutdown() cancels pending and periodic runs, so
        // awaitTermination waits at most for the run already in progress.
        s.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        s.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return s;
    }

    private static Instant alignToFlushInterval(Instant time) {
        return TimeUtils.truncateSecondsStep(time, FLUSH_INTERVAL.toSeconds());
    }

    private static Instant truncateToSecond(Instant time) {
        return TimeUtils.truncateSecondsStep(time, 1);
    }

    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }

        // Purges right away instead of waiting for the first run.
        purgeExpiredData();

        Instant now = Instant.now();
        // Worked example with T as the aligned slot start: if now is T+3.2s, the first run fires
        // after 1.8s at T+5s and then every 5s, so each run lands on a slot boundary.
        Instant nextFlush = alignToFlushInterval(now).plus(FLUSH_INTERVAL);
        scheduler.scheduleAtFixedRate(
                this::collectAndPersist,
                Duration.between(now, nextFlush).toNanos(),
                FLUSH_INTERVAL.toNanos(),
                TimeUnit.NANOSECONDS);
    }

    public void stop() {
        stopped.set(true);
    }

    private void collectAndPersist() {
        Instant now = Instant.now();
        // Additions are stamped with the start of the current slot, and removals with a
        // whole-second instant one minute back.
        Instant timestamp = alignToFlushInterval(now);
        Instant discoveryCutoff = truncateToSecond(now.minus(1, ChronoUnit.MINUTES));

        if (!stopped.get()) {
            // The collector receives the store and both instants, and returns this run's
            // additions, removals and totals.
            VolumeAnalyticsCollector.VolumeAnalyticsBatch batch = volumeCollector.collect(repository, timestamp,
                    discoveryCutoff);

            // Additions go to each namespace's regular series at the slot timestamp.
            batch.additions().forEach((namespace, entries) -> entries.forEach(
                    (type, value) -> repository.recordVolume(namespace, type, timestamp, value)));

            // Removals go to the platform series at the one-minute-back cutoff; snapshot() reads
            // that series for QUEUE types.
            batch.removals().forEach((namespace, entries) -> entries.forEach(
                    (type, value) -> repository.recordVolumeForPlatform(namespace, type, discoveryCutoff, value)));

            batch.totals().forEach((type, value) -> repository.recordVolume(EMPTY_NAMESPACE, type, timestamp, value));
        }

        // Cache collection runs even after stop(), and per-cache values and totals share the slot
        // timestamp.
        CacheAnalyticsCollector.CacheAnalyticsReport cacheReport = cacheCollector.collectReport(repository, timestamp);
        cacheReport.getUsageByCache()
                .forEach((cacheId, entries) -> entries.forEach(
                        (type, value) -> repository.recordCache(cacheId, type, timestamp, value)));
        cacheReport.getTotals()
                .forEach((type, value) -> repository.recordCache(EMPTY_CACHE, type, timestamp, value));

        // Purging on every run is relative to the current time, so the store keeps about one day
        // of data at five-second granularity.
        purgeExpiredData();
    }

    private void purgeExpiredData() {
        repository.purgeBefore(Instant.now().minus(RETENTION_PERIOD));
    }

    @Override
    public AnalyticsSnapshot snapshot() {
        AnalyticsSnapshot.AnalyticsSnapshotBuilder snapshotBuilder = AnalyticsSnapshot.builder();
        // Every snapshot range is computed against this single instant.
        Instant now = AnalyticsSnapshot.timestamp();

        // Only namespaces the collector currently reports are exported.
        for (String namespaceId : volumeCollector.getNamespaces()) {
            VolumeCounter volume = repository.getVolumeCounter(namespaceId);
            // IdentityHashMap compares keys by reference, so readers must look entries up with the
            // same type instances.
            Map<AnalyticsTypeForVolume, InstantTimeline> serieses = new IdentityHashMap<>();

            for (AnalyticsTypeForVolume volumeType : VolumeAnalyticsCollector.volumeTypes) {
                // The counter decides which part of each type's series goes into the snapshot.
                Range<Instant> snapshotRange = volume.rangeFor(volumeType, now);
                InstantTimeline series;

                // THROUGHPUT reads the series written from additions and QUEUE reads the platform
                // series written from removals. Any other subtype aborts the whole snapshot, so a
                // new subtype needs a case here.
                switch (volumeType.getSubType()) {
                    case THROUGHPUT:
                        series = repository.getVolumeSeries(namespaceId, volumeType, snapshotRange);
                        // Empty series are left out, so the map can hold fewer entries than
                        // volumeTypes.
                        if (!series.isEmpty()) {
                            serieses.put(volumeType, series);
                        }

                        break;
                    case QUEUE:
                        series = repository.getVolumeForPlatformSeries(namespaceId, volumeType, snapshotRange);
                        if (!series.isEmpty()) {
                            serieses.put(volumeType, series);
                        }

                        break;
                    default:
                        throw new UnsupportedOperationException(
                                String.format("Unsupported analytics subtype '%s' for volume", volumeType.getSubType()));
                }
            }

            // The counter is added even when no series was kept.
            snapshotBuilder.addVolume(volume, serieses);
        }

        // Caches follow the same pattern with a single series kind.
        for (String cacheId : cacheCollector.getCacheNames()) {
            CacheAnalytics cache = repository.getCacheCounter(cacheId);
            Map<AnalyticsTypeForCache, InstantTimeline> serieses = new IdentityHashMap<>();

            for (AnalyticsTypeForCache cacheType : CacheAnalyticsCollector.cacheTypes) {
                Range<Instant> snapshotRange = cache.rangeFor(cacheType, now);
                InstantTimeline series = repository.getCacheSeries(cacheId, cacheType, snapshotRange);
                if (!series.isEmpty()) {
                    serieses.put(cacheType, series);
                }
            }

            snapshotBuilder.addCache(cache, serieses);
        }

        return snapshotBuilder.build();
    }

    @Override
    public void restore(AnalyticsSnapshot snapshot) {
        // getXCounter creates the entry first, since the store updates only counters it holds.
        for (VolumeCounter volume : snapshot.volumeCounters().values()) {
            repository.getVolumeCounter(volume.getName());
            repository.updateVolumeCounter(volume);
        }
        for (CacheAnalytics cache : snapshot.cacheCounters().values()) {
            repository.getCacheCounter(cache.getName());
            repository.updateCacheCounter(cache);
        }
    }

    @Override
    public SampleSeries getSamples(AnalyticsTypeForVolume volumeType, String namespaceId, Range<Instant> range) {
        // The totals key is refused here; totals are read through getSamplesInRange instead.
        if (namespaceId.equals(EMPTY_NAMESPACE)) {
            throw new UnsupportedOperationException("Unsupported empty namespace ID");
        }

        Range<Instant> clampedRange = clampRange(range);
        InstantTimeline series = repository.getVolumeSeries(namespaceId, volumeType, clampedRange);
        // The point found for the clamped range is passed to buildAnalytics as the preceding
        // value, or null when none exists.
        SequencedInstant point = repository.findVolumePoint(namespaceId, volumeType, clampedRange).orElse(null);
        return new SampleSeries(buildAnalytics(clampedRange, series, point));
    }

    @Override
    public SampleSeries getSamples(AnalyticsTypeForCache cacheType, String cacheId, Range<Instant> range) {
        if (cacheId.equals(EMPTY_CACHE)) {
            throw new UnsupportedOperationException("Unsupported empty cache ID");
        }

        Range<Instant> clampedRange = clampRange(range);
        InstantTimeline series = repository.getCacheSeries(cacheId, cacheType, clampedRange);
        SequencedInstant point = repository.findCachePoint(cacheId, cacheType, clampedRange).orElse(null);
        return new SampleSeries(buildAnalytics(clampedRange, series, point));
    }

    @Override
    public Optional<SequencedInstant> findSample(AnalyticsTypeForCloudNode type, String namespaceId,
            Range<Instant> range) {
        // Unlike the other queries, this one passes the range through without clamping.
        return repository.findCloudNodePoint(namespaceId, type, range);
    }

    @Override
    public SampleSeries getSamplesInRange(AnalyticsTypeForVolume volumeType, Range<Instant> range) {
        // Reads the totals written under the reserved key by collectAndPersist.
        String namespaceId = EMPTY_NAMESPACE;
        Range<Instant> clampedRange = clampRange(range);
        InstantTimeline series = repository.getVolumeSeries(namespaceId, volumeType, clampedRange);
        SequencedInstant point = repository.findVolumePoint(namespaceId, volumeType, clampedRange).orElse(null);
        return new SampleSeries(buildAnalytics(clampedRange, series, point));
    }

    @Override
    public SampleSeries getSamplesInRange(AnalyticsTypeForCache cacheType, Range<Instant> range) {
        String namespaceId = EMPTY_NAMESPACE;
        Range<Instant> clampedRange = clampRange(range);
        InstantTimeline series = repository.getCacheSeries(namespaceId, cacheType, clampedRange);
        SequencedInstant point = repository.findCachePoint(namespaceId, cacheType, clampedRange).orElse(null);
        return new SampleSeries(buildAnalytics(clampedRange, series, point));
    }

    @Override
    public Duration getFlushInterval() {
        return FLUSH_INTERVAL;
    }

    @Override
    public Instant alignTime(Instant instant) {
        return alignToFlushInterval(instant);
    }

    @Override
    public void addObject(AnalyticsTypeForVolume volumeType, String namespaceId, String objectId) {
        // Goes to the collector's sink rather than directly to the store.
        volumeCollector.sinkFor(namespaceId, volumeType).record(objectId);
    }

    @Override
    public void addObjectWithSize(AnalyticsTypeForVolume volumeType, String namespaceId, String objectId, long size) {
        volumeCollector.sinkFor(namespaceId, volumeType).record(objectId, size);
    }

    @Override
    public void removeObjectWithSize(AnalyticsTypeForVolume volumeType, String namespaceId, String objectId, long size) {
        volumeCollector.sinkFor(namespaceId, volumeType).record(objectId, size, true);
    }

    @Override
    public void removeObject(AnalyticsTypeForVolume volumeType, String namespaceId, String objectId) {
        volumeCollector.sinkFor(namespaceId, volumeType).record(objectId, 0, false);
    }

    @Override
    public void recordUsage(AnalyticsTypeForCloudNode cloudNodeType, String cloudNode, long bytes) {
        // Cloud-node usage bypasses the collectors and is written at once, stamped with the
        // unaligned current time.
        Instant now = Instant.now();
        repository.recordCloudNode(cloudNode, cloudNodeType, now, bytes);
    }

    @Override
    public long getTotal(AnalyticsTypeForVolume type, String namespaceId) {
        return volumeCollector.getUsage(namespaceId, type, false);
    }

    @Override
    public long getTotal(AnalyticsTypeForCache type, String namespaceId) {
        return cacheCollector.getCacheUsage(namespaceId, type);
    }

    @Override
    public long getTotalAll(AnalyticsTypeForVolume type) {
        return volumeCollector.getTotalUsage(type);
    }

    @Override
    public long getTotalAll(AnalyticsTypeForCache type) {
        return cacheCollector.getTotalUsage(type);
    }

    /**
     * Removes {@link AnalyticsManager} tracked data for {@code namespaceId}
     * 
     * @param namespaceId Namespace ID
     */
    public void removeNamespace(String namespaceId) {
        // Drops collector state first, then the stored volume data, then each cloud-node key.
        volumeCollector.removeNamespace(namespaceId);

        repository.deleteVolume(namespaceId);
        // Cloud node entries are stored per namespace under four indexed keys.
        for (int shard = 0; shard < 4; ++shard) {
            repository.deleteCloudNode(shardKey(namespaceId, shard));
        }
    }

    /**
     * Example: shardKey("ns", 2) yields "ns_2".
     */
    private String shardKey(String base, int index) {
        return base + "_" + "" + index;
    }

    public void removeCache(String cacheId) {
        // Notifies the collector before the stored cache data is deleted.
        cacheCollector.onCacheChanged(cacheId);
        repository.deleteCache(cacheId);
    }

    public void shutdown() {
        // Waits for any run in progress before closing the store, so no run writes into a closed
        // repository.
        scheduler.shutdown();
        try {
            // Long.MAX_VALUE nanoseconds makes the wait effectively unbounded.
            scheduler.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt status, and the store is closed anyway.
            Thread.currentThread().interrupt();
        }
        repository.close();

        // The collector shuts down last, after the store.
        volumeCollector.shutdown();
    }

    private static Range<Instant> clampRange(Range<Instant> range) {
        Instant lowerBound = clampLowerBound(range);
        Instant upperBound = clampUpperBound(range);
        // The result is always closed below and open above. Guava throws IllegalArgumentException
        // if the lower bound ends above the upper one, for example when the request starts past
        // the end of the current slot.
        return Range.closedOpen(lowerBound, upperBound);
    }

    private static Instant clampLowerBound(Range<Instant> range) {
        /*
         * Earliest instant still inside the retention period
         */
        Instant retentionFloor = alignToFlushInterval(Instant.now().minus(RETENTION_PERIOD));

        // An unbounded start begins at the retention floor.
        if (!range.hasLowerBound()) {
            return retentionFloor;
        } else {

            /*
             * Has a lower bound but out of retention period
             */
            if (range.lowerEndpoint().isBefore(retentionFloor)) {
                return retentionFloor;
            }

            // Worked example with T as a slot start: a closed bound at T keeps T, while an open
            // bound at T, or any bound at T+2s, moves to T+5s. So a slot is included only if its
            // start lies inside the requested range.
            Instant lowerInstant = alignToFlushInterval(range.lowerEndpoint());
            if (range.lowerEndpoint().equals(lowerInstant)) {
                if (range.lowerBoundType().equals(BoundType.CLOSED)) {
                    return range.lowerEndpoint();
                }
            }

            /*
             * Otherwise start at the next flush boundary.
             */
            return lowerInstant.plus(FLUSH_INTERVAL);
        }
    }

    private static Instant clampUpperBound(Range<Instant> range) {
        /*
         * Current flush slot
         */
        Instant futureFloor = alignToFlushInterval(Instant.now());

        // An unbounded end stops at the end of the current slot.
        if (!range.hasUpperBound()) {
            return futureFloor.plus(FLUSH_INTERVAL);
        } else {

            /*
             * Has an upper bound but is in the future.
             */
            if (range.upperEndpoint().isAfter(futureFloor)) {
                return futureFloor.plus(FLUSH_INTERVAL);
            }

            // Worked example with T as a slot start no later than the current one: an open bound
            // at T ends at T, while a closed bound at T, or any bound at T+2s, ends at T+5s. So
            // every slot the range touches is included.
            Instant upperInstant = alignToFlushInterval(range.upperEndpoint());
            if (range.upperEndpoint().equals(upperInstant)) {
                if (range.upperBoundType().equals(BoundType.OPEN)) {
                    return range.upperEndpoint();
                }
            }

            /*
             * Otherwise end after the flush slot holding the upper endpoint.
             */
            return upperInstant.plus(FLUSH_INTERVAL);
        }
    }

    /**
     * Hands the clamped endpoints, the flush interval and the preceding point, which may be null,
     * to UsageSamples.fromTimeline to build the sample list.
     */
    private static List<UsageSample> buildAnalytics(Range<Instant> range, InstantTimeline series,
            SequencedInstant preceding) {
        return UsageSamples.fromTimeline(series, preceding, range.lowerEndpoint(), range.upperEndpoint(),
                FLUSH_INTERVAL);
    }
}
