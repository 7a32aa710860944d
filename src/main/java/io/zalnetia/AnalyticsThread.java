/*
 * Every 60 seconds this thread takes the pending per-volume snapshots from the core's analytics
 * backend and a usage snapshot from its analytics service. It turns both into one AnalyticsRequest
 * and sends it through the platform client. It then reads the per-item success flags in the reply:
 * acknowledged volumes have their backend snapshots cleared, accepted usage types are recorded,
 * and the usage snapshot is handed back through restore. Until setCore is called, each cycle does
 * nothing. An unauthorized reply becomes a CredentialsException, which ends the loop and reports
 * the state change through ClientEventHooks.
 */
package io.zalnetia;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.common.collect.TreeRangeMap;

import io.zalnetia.client.exceptions.server.GenericServerException;
import io.zalnetia.client.model.AnalyticsRequest;
import io.zalnetia.client.model.CacheAnalyticsResponse;
import io.zalnetia.client.model.CacheData;
import io.zalnetia.client.model.CloudObjectsUpdateInfo;
import io.zalnetia.client.model.CloudResponseType;
import io.zalnetia.client.model.DailyCloudObjectsUpdateInfo;
import io.zalnetia.client.model.DataPoint;
import io.zalnetia.client.model.GhostSpaceReleaseInfo;
import io.zalnetia.client.model.LatencyStats;
import io.zalnetia.client.model.LatencyStatsType;
import io.zalnetia.client.model.QueueAnalyticsResponse;
import io.zalnetia.client.model.SendAnalyticsResponse;
import io.zalnetia.client.model.ThroughputAnalyticsResponse;
import io.zalnetia.client.model.Volume;
import io.zalnetia.client.model.VolumeAnalytics;
import io.zalnetia.client.model.VolumeAnalyticsResponse;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCache;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;
import io.zalnetia.objectStorage.client.messages.ResponseType;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class AnalyticsThread extends Thread {
    /**
     * The sleep comes before each send, so the first request goes out a full interval after the
     * thread starts.
     */
    private static final Duration INTERVAL = Duration.ofSeconds(60);

    /**
     * Decides which volume entries in the reply count as accepted; only those have their snapshots
     * cleared in applyBucketStatuses.
     */
    private static final Predicate<VolumeAnalyticsResponse> ACCESS_FILTER =
        v -> v.getResponse().isSuccess();
    /**
     * Each usage type is paired with the success flag of its field in the throughput reply;
     * applyUsageStats calls recordUsage only for the types whose check passes.
     */
    private static final Map<AnalyticsTypeForVolume, Predicate<ThroughputAnalyticsResponse>> VOLUME_PREDICATES = Map.of(
        AnalyticsTypeForVolume.ZALNETIA_READ, v -> v.getZalnetiaReadThroughput().isSuccess(),
        AnalyticsTypeForVolume.ZALNETIA_WRITE, v -> v.getZalnetiaWriteThroughput().isSuccess(),
        AnalyticsTypeForVolume.BANDWIDTH_READ, v -> v.getBandwidthReadThroughput().isSuccess(),
        AnalyticsTypeForVolume.BANDWIDTH_WRITE, v -> v.getBandwidthWriteThroughput().isSuccess());
    /**
     * A null upload-count result counts as accepted. The two size fields are dereferenced
     * directly.
     */
    private static final Map<AnalyticsTypeForVolume, Predicate<QueueAnalyticsResponse>> SIZE_PREDICATES = Map.of(
        AnalyticsTypeForVolume.UPLOAD_SIZE, v -> v.getDataToUpload().isSuccess(),
        AnalyticsTypeForVolume.DOWNLOAD_SIZE, v -> v.getDataToDownload().isSuccess(),
        AnalyticsTypeForVolume.UPLOAD_COUNT, v -> v.getDataToUploadCount() == null || v.getDataToUploadCount().isSuccess());
    /**
     * Both cache types read the same cachePoints flag, so they are always recorded together or not
     * at all.
     */
    private static final Map<AnalyticsTypeForCache, Predicate<CacheAnalyticsResponse>> CACHE_PREDICATES = Map.of(
        AnalyticsTypeForCache.USED_SPACE, v -> v.getCachePoints().isSuccess(),
        AnalyticsTypeForCache.FREE_SPACE, v -> v.getCachePoints().isSuccess());
    /**
     * Looked up by exact Range equality in toLatencyStats, so histogram ranges must equal the
     * fragment ranges to get a type.
     */
    private static final Map<Range<Long>, LatencyStatsType> LATENCY_RANGES = latencyStatsByRange();

    /**
     * Numbers the fragment ranges in the order asRanges yields them: the first gets fromValue(0),
     * the second fromValue(1), the third fromValue(2), and so on.
     */
    private static Map<Range<Long>, LatencyStatsType> latencyStatsByRange() {
        Map<Range<Long>, LatencyStatsType> ranges = new HashMap<>();
        int i = 0;
        for (Range<Long> range : StorageAccessor.FRAGMENT_RANGES.asRanges()) {
            ranges.put(range, LatencyStatsType.fromValue(i));
            i++;
        }
        return ranges;
    }

    /**
     * Volatile because setCore is called from another thread while run reads the field each cycle.
     */
    private volatile FileSystemCore core;

    public void setCore(FileSystemCore core) {
        // Null is rejected, so once a core is set the field never returns to null.
        this.core = Objects.requireNonNull(core);
    }

    @Override
    public void run() {
        setName("AnalyticsThread-" + this.threadId());
        try {
            while (!Thread.currentThread().isInterrupted()) {
                sleep(INTERVAL);
                sendAnalytics();
            }
        } catch (InterruptedException ex) {
            // time to exit
        } catch (CredentialsException e) {
            ClientEventHooks.getInstance().onS3StateChanged(true);
        } catch (Throwable t) {
            Loggers.systemLogger.error("AnalyticsThread exited with unexpected error!", t);
        }
    }

    private void sendAnalytics() throws CredentialsException {
        // Copied to a local so that a whole cycle works against one core even if setCore runs
        // meanwhile.
        FileSystemCore core = this.core;
        if (core == null) {
            return;
        }

        // Both snapshots are taken before the request is built; the reply is later matched against
        // these same objects.
        List<PlatformVolumeAnalytics> batch = core.getAnalyticsBackend().getSnapshots();
        AnalyticsSnapshot usage = core.getAnalyticsService().snapshot();
        AnalyticsRequest request = buildAnalyticsRequest(core, batch, usage);
        // Null means every source was empty, so no call is made this cycle.
        if (request == null) {
            return;
        }

        try {
            var response = ZalnetiaClientManager.getClient().exchange(request).getData();
            // Both steps run only after exchange returns data. If the exchange throws, no snapshot
            // is cleared and restore is not called.
            applyBucketStatuses(core, response, batch);
            applyUsageStats(core, response, usage);
        } catch (GenericServerException e) {
            Loggers.systemLogger.info("Unauthorized received from server! Force logout.");
            throw new CredentialsException();
        } catch (ZalnetiaException e) {
            Loggers.systemLogger.error("Could not send analytics to platform!", e);
        } catch (Exception e) {
            Loggers.systemLogger.error("Unexpected exception!", e);
        }
    }

    /**
     * Returns null when the batch and all three usage maps are empty. Volume, throughput and queue
     * entries are dropped when their id does not resolve to a known volume through
     * findVolumeByCloudId. Cache entries are always added.
     */
    private static AnalyticsRequest buildAnalyticsRequest(FileSystemCore core,
            List<PlatformVolumeAnalytics> batch, AnalyticsSnapshot usage) {
        if (batch.isEmpty()
            && usage.getVolumeUsages().isEmpty()
            && usage.getContainerUsages().isEmpty()
            && usage.getCacheUsages().isEmpty()) {
            return null;
        }
        // Starts with four empty mutable lists so the loops below can add to them, and sections
        // with nothing in them are sent as empty lists.
        AnalyticsRequest req = AnalyticsRequest.builder()
            .setVolumes(new ArrayList<>())
            .setThroughputs(new ArrayList<>())
            .setQueues(new ArrayList<>())
            .setCaches(new ArrayList<>())
            .build();

        for (PlatformVolumeAnalytics b : batch) {
            // The snapshot's namespace id is looked up through findVolumeByCloudId. With no match
            // the snapshot is left out of this request.
            String volumeId = resolveCloudId(core, b.getNamespaceId());
            if (volumeId != null) {
                // The inode counters are read from the core at build time, not from the snapshot,
                // so they reflect the moment of sending.
                VolumeAnalytics container = VolumeAnalytics.builder()
                    .ts(b.getTs())
                    .volumeId(volumeId)
                    .nextInodeNumber(core.getNextInodeNumber(b.getNamespaceId()))
                    .auxNextInodeNumber(core.getAuxNextInodeNumber(b.getNamespaceId()))
                    .liveSpace(b.getLiveSpace())
                    .liveVersioningSpace(b.getLiveVersioningSpace())
                    .liveNumOfFiles(b.getLiveNumOfFiles())
                    .liveNumOfBlocks(b.getLiveNumOfBlocks())
                    .trashSpace(b.getTrashSpace())
                    .trashVersioningSpace(b.getTrashVersioningSpace())
                    .trashNumOfFiles(b.getTrashNumOfFiles())
                    .trashNumOfBlocks(b.getTrashNumOfBlocks())
                    .newDownloads(b.getNewDownloads())
                    .newUploads(b.getNewUploads())
                    .newDeletes(b.getNewDeletes())
                    .newAggregations(b.getNewAggregations())
                    .deletedAggregations(b.getDeletedAggregations())
                    .newLastCloudUsedSize(b.getNewLastCloudUsedSize())
                    .deletedLastCloudUsedSize(b.getDeletedLastCloudUsedSize())
                    .newGhostSpace(toInstantCounts(b.getNewGhostSpace()))
                    .dailyCloudObjectsUpdate(toPoolStats(b.getNewCloudObjectUpdates()))
                    .build();
                req.getVolumes().add(container);
            }
        }

        // One throughput entry per volume usage, holding the sample series for each of the four
        // volume usage types.
        for (AnalyticsSnapshot.VolumeUsage volumeUsage : usage.getVolumeUsages().values()) {
            String volumeId = resolveCloudId(core, volumeUsage.getCloudId());
            if (volumeId != null) {
                io.zalnetia.client.model.ThroughputAnalytics throughput =
                    io.zalnetia.client.model.ThroughputAnalytics.builder()
                        .volumeId(volumeId)
                        .zalnetiaReadThroughput(toLongCounts(volumeUsage.getSamples(AnalyticsTypeForVolume.ZALNETIA_READ)))
                        .zalnetiaWriteThroughput(toLongCounts(volumeUsage.getSamples(AnalyticsTypeForVolume.ZALNETIA_WRITE)))
                        .bandwidthReadThroughput(toLongCounts(volumeUsage.getSamples(AnalyticsTypeForVolume.BANDWIDTH_READ)))
                        .bandwidthWriteThroughput(toLongCounts(volumeUsage.getSamples(AnalyticsTypeForVolume.BANDWIDTH_WRITE)))
                        .build();
                req.getThroughputs().add(throughput);
            }
        }
        // One queue entry per container usage, with the upload size, download size and upload
        // count series.
        for (AnalyticsSnapshot.ContainerUsage containerUsage : usage.getContainerUsages().values()) {
            String volumeId = resolveCloudId(core, containerUsage.getCloudId());
            if (volumeId != null) {
                io.zalnetia.client.model.QueueAnalytics queue =
                    io.zalnetia.client.model.QueueAnalytics.builder()
                        .volumeId(volumeId)
                        .dataToUpload(toLongCounts(containerUsage.getSamples(AnalyticsTypeForVolume.UPLOAD_SIZE)))
                        .dataToDownload(toLongCounts(containerUsage.getSamples(AnalyticsTypeForVolume.DOWNLOAD_SIZE)))
                        .dataToUploadCount(toLongCounts(containerUsage.getSamples(AnalyticsTypeForVolume.UPLOAD_COUNT)))
                        .build();
                req.getQueues().add(queue);
            }
        }
        // Caches are keyed by their own cache id and are not resolved against volumes.
        for (AnalyticsSnapshot.CacheUsage cacheUsage : usage.getCacheUsages().values()) {
            io.zalnetia.client.model.CacheAnalytics cache = io.zalnetia.client.model.CacheAnalytics.builder()
                .setCacheId(cacheUsage.getCacheId())
                .setCachePoints(toCacheUsage(cacheUsage.getSnapshots()))
                .build();
            req.getCaches().add(cache);
        }

        return req;
    }

    /**
     * For each volume in the reply, the id is mapped to a namespace id through findVolumeById.
     * Backend snapshots under that id are cleared only when the volume's result is a success.
     * Volumes that fail or do not resolve keep their snapshots.
     */
    private static void applyBucketStatuses(FileSystemCore core,
        SendAnalyticsResponse response, List<PlatformVolumeAnalytics> batch) {

        for (VolumeAnalyticsResponse volume : response.getVolumes()) {
            String volumeId = resolveVolumeId(core, volume.getVolumeId());
            if (volumeId != null && ACCESS_FILTER.test(volume)) {
                core.getAnalyticsBackend().clearSnapshots(volumeId);
            }
        }
    }

    /**
     * Each reply entry is resolved to a namespace id and used to find the matching usage in the
     * snapshot that was sent. Every usage type whose success check passes gets recordUsage.
     * Entries with no matching usage are skipped.
     */
    private static void applyUsageStats(FileSystemCore core,
            SendAnalyticsResponse response, AnalyticsSnapshot usage) {
        for (ThroughputAnalyticsResponse v : response.getThroughputs()) {
            String volumeId = resolveVolumeId(core, v.getVolumeId());
            if (volumeId != null) {
                AnalyticsSnapshot.VolumeUsage volumeUsage = usage.getVolumeUsages().get(volumeId);
                if (volumeUsage != null) {
                    VOLUME_PREDICATES.forEach((k, p) -> {
                        if (p.test(v)) {
                            volumeUsage.recordUsage(k);
                        }
                    });
                }
            }
        }
        for (QueueAnalyticsResponse q : response.getQueues()) {
            String volumeId = resolveVolumeId(core, q.getVolumeId());
            if (volumeId != null) {
                AnalyticsSnapshot.ContainerUsage containerUsage = usage.getContainerUsages().get(volumeId);
                if (containerUsage != null) {
                    SIZE_PREDICATES.forEach((k, p) -> {
                        if (p.test(q)) {
                            containerUsage.recordUsage(k);
                        }
                    });
                }
            }
        }
        for (CacheAnalyticsResponse c : response.getCaches()) {
            // Cache replies are matched by cache id directly, with no volume lookup.
            AnalyticsSnapshot.CacheUsage cacheUsage = usage.getCacheUsages().get(c.getCacheId());
            if (cacheUsage != null) {
                CACHE_PREDICATES.forEach((k, p) -> {
                    if (p.test(c)) {
                        cacheUsage.recordUsage(k);
                    }
                });
            }
        }

        // The whole snapshot is handed back to the service even when no entry matched, after the
        // recordUsage calls above.
        core.getAnalyticsService().restore(usage);
    }

    /**
     * Returns the id of the volume found by cloud id, or null when there is none; callers drop the
     * entry on null.
     */
    private static String resolveCloudId(FileSystemCore core, String cloudId) {
        Volume volume = core.findVolumeByCloudId(cloudId);
        return volume != null ? volume.getVolumeId() : null;
    }

    /**
     * Returns the namespace id of the volume found by id, not its volume id, or null when there is
     * none.
     */
    private static String resolveVolumeId(FileSystemCore core, String volumeId) {
        Volume volume = core.findVolumeById(volumeId);
        return volume != null ? volume.getNamespaceId() : null;
    }

    /**
     * One release entry per map entry, in the ascending key order of the NavigableMap.
     */
    private static List<GhostSpaceReleaseInfo> toInstantCounts(
        NavigableMap<Instant, Long> counts
    ) {
        return counts.entrySet().stream()
            .map(e -> new GhostSpaceReleaseInfo(e.getKey(), e.getValue()))
            .collect(Collectors.toList());
    }

    /**
     * One data point per sample, in list order; an empty list gives an empty list.
     */
    private static List<DataPoint<Long>> toLongCounts(
            List<UsageSample> counts) {
        return counts.stream()
                .map(e -> new DataPoint<>(e.getTimestamp(), e.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * A missing size defaults to 0. A snapshot holding only USED_SPACE = 500 becomes usedSpace 500
     * and freeSpace 0.
     */
    private static List<DataPoint<CacheData>> toCacheUsage(
            List<TypedUsageSnapshot<AnalyticsTypeForCache>> snapshots) {

        return snapshots.stream()
            .map(s -> new DataPoint<>(s.getTimestamp(), CacheData.builder()
                .usedSpace(s.getSize(AnalyticsTypeForCache.USED_SPACE, 0L))
                .freeSpace(s.getSize(AnalyticsTypeForCache.FREE_SPACE, 0L))
                .build()))
            .collect(Collectors.toList());
    }

    /**
     * One daily entry per timestamp key. Each holds a map from the same integer keys to update
     * info built from that key's counters. The response counts go through mapResponseTypes, and
     * the size histogram goes through toLatencyStats. The outer list comes from Stream.toList and
     * cannot be modified.
     */
    private static List<DailyCloudObjectsUpdateInfo> toPoolStats(
            ImmutableMap<Instant, Map<Integer, CloudObjectUpdates>> updates) {
        return updates.entrySet().stream()
            .map(e -> new DailyCloudObjectsUpdateInfo(
                e.getKey(),
                e.getValue().entrySet().stream().collect(Collectors.toMap(
                    Map.Entry::getKey,
                    ie -> CloudObjectsUpdateInfo.builder()
                        .dataObjectsAdded(ie.getValue().getDataObjectsAdded())
                        .dataSizeAdded(ie.getValue().getDataSizeAdded())
                        .dataObjectsRemoved(ie.getValue().getDataObjectsRemoved())
                        .dataSizeRemoved(ie.getValue().getDataSizeRemoved())
                        .detailedErrors(mapResponseTypes(ie.getValue().getResponseCounts()))
                        .errorsSize(ie.getValue().getResponseBytes())
                        .timeouts(ie.getValue().getDeleteCount())
                        .timeoutsSize(ie.getValue().getDeleteBytes())
                        .latencyStats(toLatencyStats(ie.getValue().getSizeHistogram()))
                        .build()))
            )).toList();
    }

    /**
     * Null in gives null out. Entries whose type maps to null, such as OK, are dropped, so an
     * all-OK map yields an empty map.
     */
    private static Map<CloudResponseType, Long> mapResponseTypes(
        Map<ResponseType, Long> counts) {
        if (counts == null) {
            return null;
        }
        Map<CloudResponseType, Long> out = new HashMap<>(counts.size());
        for (Map.Entry<ResponseType, Long> e : counts.entrySet()) {
            CloudResponseType mapped = toCloudResponseType(e.getKey());
            if (mapped != null) {
                out.put(mapped, e.getValue());
            }
        }
        return out;
    }

    /**
     * Success-like and pending states map to null so the caller drops them. With no default
     * branch, the switch expression must name every ResponseType constant to compile. Several
     * source types fold into one category, for example TIMEOUT and NO_CONNECTION both become
     * CONNECTION_ERROR.
     */
    private static CloudResponseType toCloudResponseType(ResponseType type) {
        return switch (type) {
            case OK, INVALID_OBJECT_ARCHIVE_STATE, SIGNER_PENDING -> null;
            case FAIL, OUTDATED_SERIALIZATION, META_UPGRADE_REQUIRED, CANCELLED_OPERATION,
                OTHER_EXCEPTION -> CloudResponseType.OTHER_EXCEPTION;
            case NO_SUCH_KEY, NOT_EXIST -> CloudResponseType.NO_SUCH_KEY;
            case NO_SUCH_BUCKET -> CloudResponseType.NO_SUCH_BUCKET;
            case ACCESS_DENIED -> CloudResponseType.ACCESS_DENIED;
            case INVALID_CREDENTIALS -> CloudResponseType.INVALID_CREDENTIALS;
            case THROTTLING -> CloudResponseType.THROTTLING;
            case CLOUD_CONFIGURATION_ERROR -> CloudResponseType.CLOUD_CONFIGURATION_ERROR;
            case CONNECTION_ERROR, TIMEOUT, NO_CONNECTION -> CloudResponseType.CONNECTION_ERROR;
            case CLOUD_SERVICE_EXCEPTION -> CloudResponseType.CLOUD_SERVICE_EXCEPTION;
            case SDK_CLIENT_EXCEPTION -> CloudResponseType.SDK_CLIENT_EXCEPTION;
        };
    }

    /**
     * Walks the histogram in ascending range order and keeps only buckets with samples. A bucket
     * with count 3, min 10, max 40 and sum 75 becomes LatencyStats(type, 10, 40, 75, 3), where
     * type comes from LATENCY_RANGES. Empty buckets are omitted, not sent as zeros.
     */
    private static List<LatencyStats> toLatencyStats(TreeRangeMap<Long, LongSummaryStatistics> values) {
        List<LatencyStats> stats = new ArrayList<>();
        for (Map.Entry<Range<Long>, LongSummaryStatistics> entry: values.asMapOfRanges().entrySet()) {
            Range<Long> range = entry.getKey();
            LongSummaryStatistics s = entry.getValue();
            long count = s.getCount();
            if (count > 0) {
                stats.add(new LatencyStats(
                    LATENCY_RANGES.get(range),
                    s.getMin(),
                    s.getMax(),
                    s.getSum(),
                    count));
            }
        }
        return stats;
    }
}
