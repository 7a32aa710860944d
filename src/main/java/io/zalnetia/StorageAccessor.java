/*
 * Routes object-storage work for volumes onto one of three ObjectStorageBuilder worker pools. The
 * work covers data uploads and downloads, fragments, metadata, the next inode number, locks,
 * rehydration, last-modified queries and deletes. Each asynchronous method checks connectivity and
 * asks VolumeManager for the volume's nodes, committing NO_INTERNET or ERROR straight to the
 * caller's callback when either is missing. Otherwise it builds a DataUnit with the keys the
 * operation needs and wraps the callback with andThen to add timing logs and, for some operations,
 * analytics or key caching. The Sync wrappers complete a CompletableFuture from that callback and
 * block in awaitResult, which also returns once shutdown completes shutdownFuture. The directory
 * service, signer cache, volume manager and usage tracker arrive through setters after
 * construction, so they must be set before any operation that reads them.
 */
package io.zalnetia;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;

import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.onPrem.proxy.UseSpecificProxySettings;
import io.zalnetia.core.general.volumes.MetadataSignerTracker;
import io.zalnetia.core.general.volumes.VolumeManager;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.storageService.cache.CacheManager;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.CallbackExecutor;
import io.zalnetia.objectStorage.client.MetadataSnapshot;
import io.zalnetia.objectStorage.client.ConnectionFactory;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectRef;
import io.zalnetia.objectStorage.client.ObjectStorageBuilder;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.client.UploadMode;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.security.PublicKey;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * Holds the shared proxy manager, connection map, callback executor, statistics and worker pools
 * for the program's storage traffic; instances start usable for throttling and proxy changes but
 * need their setters called before storage operations run.
 */
public class StorageAccessor {
  private final CloudProxyManager proxyManager;
  /**
   * Connection objects keyed by string, built from proxyManager and handed to all three builders;
   * shutdown clears the cache of every entry.
   */
  private final ConcurrentMap<String, LockManager> objectStorageClients;
  private final CallbackExecutor callbackExecutor;
  private final SpeedStatsReporter analytics;
  private final UsageStats usageStats;
  /**
   * Data traffic, metadata-type traffic (fragments, metadata, next inode number, locks,
   * rehydration, last-modified) and deletes each go to their own pool.
   */
  private final ObjectStorageBuilder dataBuilder, metadataBuilder, gcBuilder;
  /**
   * Completed once, by shutdown, with an ERROR result; awaitResult races every blocking call
   * against it so that waiting callers are released when the accessor shuts down.
   */
  private final CompletableFuture<Result> shutdownFuture;

  private final FileSystemCore fileSystemCore;
  /**
   * Volatile because the setter runs on one thread while the wrapped callbacks and resolver
   * lambdas that read these fields may run on worker threads; each is null until its setter is
   * called.
   */
  private volatile DirectoryService directoryService;
  private volatile CacheManager signerCache;
  private volatile VolumeManager volumeManager;
  private volatile UsageTracker usageTracker;

  /**
   * Nine byte ranges, each closed and exactly 1048576 bytes wide, with upper bound k × 1048576 − 1
   * for range k; for example 1048575 lies in range 1 and 1048576 in range 2. The last range is
   * open-ended from 8388608, so 9000000 falls in range 9. Adjacent closed ranges leave a gap
   * between n and n + 1, so Guava does not treat them as connected and copyOf keeps all nine
   * separate instead of merging them.
   */
  public static final ImmutableRangeSet<Long> FRAGMENT_RANGES = ImmutableRangeSet.copyOf(List.of(Range.closed(0L, 1048575L), // 1
                                                                                                 Range.closed(1048576L, 2097151L), // 2
                                                                                                 Range.closed(2097152L, 3145727L), // 3
                                                                                                 Range.closed(3145728L, 4194303L), // 4
                                                                                                 Range.closed(4194304L, 5242879L), // 5
                                                                                                 Range.closed(5242880L, 6291455L), // 6
                                                                                                 Range.closed(6291456L, 7340031L), // 7
                                                                                                 Range.closed(7340032L, 8388607L), // 8
                                                                                                 Range.atLeast(8388608L) // 9
  ));


  /**
   * Static, so the common-pool warning in warnIfOnCommonPool is logged at most once for all
   * instances in the class loader, not once per accessor.
   */
  private static final AtomicBoolean commonPoolWarned = new AtomicBoolean(false);

  /**
   * Construction order matters: the proxy manager must exist before ConnectionFactory builds the
   * connections from it, and the callback executor, analytics reporter and connection map must
   * exist before the builders that receive them.
   */
  public StorageAccessor(final FileSystemCore fileSystemCore, ZalnetiaSettings zalnetiaSettings) {
    this.proxyManager = createProxyManager(zalnetiaSettings);
    this.objectStorageClients = ConnectionFactory.createConnections(proxyManager);

    // The heap size is divided by 1024 with integer division and then clamped by
    // ObjectStorageCodec.clampedBlockSize; for example a heap value of 4294967296 gives 4194304
    // before clamping. The clamped value becomes the CallbackExecutor's weight limit.
    final int maxWeight = ObjectStorageCodec.clampedBlockSize(zalnetiaSettings.getJvmHeapSize() / 1024L);

    this.callbackExecutor = new CallbackExecutor(maxWeight);

    this.analytics = new SpeedStatsReporter();

    // UsageStats is sized by the same configured worker count that the data pool uses.
    this.usageStats = new UsageStats(zalnetiaSettings.getWorkers());
    // Only the data pool takes its two counts from the settings; all three pools share the same
    // analytics reporter, connection map and callback executor.
    this.dataBuilder = new ObjectStorageBuilder(ObjectStorageBuilder.WorkerType.DATA, zalnetiaSettings.getWorkers(), zalnetiaSettings.getPreWorkers(), analytics, objectStorageClients, callbackExecutor); // data uploads and downloads
    // Fixed counts of 12 and 2 sit where the data pool takes the configured workers and
    // pre-workers, so the metadata and GC pools do not grow with the settings.
    this.metadataBuilder = new ObjectStorageBuilder(ObjectStorageBuilder.WorkerType.METADATA, 12, 2, analytics, objectStorageClients, callbackExecutor); // metadata, fragment, lock and rehydration operations
    this.gcBuilder = new ObjectStorageBuilder(ObjectStorageBuilder.WorkerType.GC, 8, 2, analytics, objectStorageClients, callbackExecutor); // garbage collection (deletes)


    this.shutdownFuture = new CompletableFuture<>();
    this.fileSystemCore = Objects.requireNonNull(fileSystemCore);

    // The limits currently stored in the file-system core are applied at startup; a value of zero
    // or below removes the corresponding throttle instead of setting it.
    setUploadBandwidth(fileSystemCore.getUploadLimit());
    setDownloadBandwidth(fileSystemCore.getDownloadLimit());
  }

  /**
   * Starts from the global proxy in the settings and adds per-volume overrides; only entries that
   * are UseSpecificProxySettings add one, and every other entry kind gives its volume no
   * volume-specific proxy.
   */
  private static CloudProxyManager createProxyManager(ZalnetiaSettings zalnetiaSettings) {
    final var proxyManager = new CloudProxyManager(zalnetiaSettings.getGlobalProxy().toProxy());
    zalnetiaSettings.getOnPremProxies().forEach((volumeName, proxySettings) -> {
      if (proxySettings instanceof UseSpecificProxySettings specificProxySettings) {
        proxyManager.setVolumeProxy(volumeName, specificProxySettings.getConfig().toProxy());
      }
    });
    return proxyManager;
  }

  /**
   * ThrottleControl is used through static methods, so the limit applies process-wide rather than
   * to this instance alone; for example 0 or −1 clears the upload limit, while 1 sets it.
   */
  public void setUploadBandwidth(final long limit) {
    if (limit > 0) {
      ThrottleControl.setUploadLimit(limit);
    } else {
      ThrottleControl.clearUploadLimit();
    }
  }

  /**
   * Same rule as setUploadBandwidth: positive values set the process-wide download limit, and zero
   * or below clears it.
   */
  public void setDownloadBandwidth(final long limit) {
    if (limit > 0) {
      ThrottleControl.setDownloadLimit(limit);
    } else {
      ThrottleControl.clearDownloadLimit();
    }
  }

  /**
   * The budget only becomes the flush threshold of the speed statistics reporter; nothing else in
   * this class reads it.
   */
  public void setMemoryBudget(final long budget) {
    this.analytics.setFlushThreshold(budget);
  }

  /**
   * Replaces the global proxy that createProxyManager set from the settings; per-volume overrides
   * stay as they are.
   */
  public void setProxySettings(final ProxyConfig proxyConfig) {
    this.proxyManager.setGlobalProxy(proxyConfig.toProxy());
  }

  /**
   * A null config is passed on as a null proxy rather than being dereferenced, so callers can hand
   * null to this method.
   */
  public void setProxySettingsForVolume(final String publicKey, final ProxyConfig proxyConfig) {
    this.proxyManager.setVolumeProxy(publicKey, proxyConfig == null ? null : proxyConfig.toProxy());
  }

  /**
   * Rejects null at set time, so a missing collaborator surfaces as a NullPointerException here
   * rather than inside a later operation or callback.
   */
  public void setDirectoryService(final DirectoryService directoryService) {
    this.directoryService = Objects.requireNonNull(directoryService);
  }

  public void setSignerCache(final CacheManager cacheManager) {
    this.signerCache = Objects.requireNonNull(cacheManager);
  }

  public void setVolumeManager(final VolumeManager volumeManager) {
    this.volumeManager = Objects.requireNonNull(volumeManager);
  }

  /**
   * The notification sender goes to UsageStats, the object also passed to every operation built
   * below.
   */
  public void setUsageListener(final NotificationSender notificationSender) {
    this.usageStats.setNotificationSender(notificationSender);
  }

  public void setUsageTracker(final UsageTracker usageTracker) {
    this.usageTracker = Objects.requireNonNull(usageTracker);
  }

  /**
   * Installs the same analytics service and facade into both the speed reporter and the usage
   * statistics.
   */
  public void recordEvent(final AnalyticsService analyticsService, final AnalyticsFacade facade) {
    this.analytics.setAnalytics(analyticsService, facade);
    this.usageStats.setAnalytics(analyticsService, facade);
  }

  /**
   * Clears the usage statistics kept for the given volume key.
   */
  public void resetStatistics(final String publicKey) {
    this.usageStats.reset(publicKey);
  }

  /**
   * Returns the usage statistics for one volume, time window and operation type, keyed by byte
   * range.
   */
  public Map<Range<Long>, DescriptiveStatistics> getStatistics(final String publicKey, final int minutes, final ObjectStorageOperationType operationType) {
    return this.usageStats.getStatistics(publicKey, minutes, operationType);
  }

  public FileSystemCore getFileSystemCore() {
    return this.fileSystemCore;
  }

  private static final long BYTES_PER_MIB = 1024L * 1024L;

  /**
   * Blocking form of uploadData: the result reaches the future through future::complete, and
   * awaitResult waits for it or for shutdown.
   */
  private Result uploadDataSync(final Aggregation aggregation, final ResultCallback onCompletedCallback) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    uploadData(aggregation, future::complete);
    return awaitResult(future);
  }

  /**
   * Records the volume's quota, resolves nodes, cache node, upload mode and volume version, starts
   * write analytics and submits an UploadDataOperation to the data pool. Early NO_INTERNET or
   * ERROR results are committed to the caller's callback directly, so they skip both the logging
   * wrapper and the analytics onStart call.
   */
  public void uploadData(final Aggregation aggregation, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final String volumeName = aggregation.getName();
    // This total is used three ways: as the quota passed to setQuota, as the size in the log lines
    // and as the amount reported to analytics on success.
    final int numberOfBlocks = aggregation.getTotalSize();
    // The quota is recorded before the node lookup, so it is set even when the call then commits
    // ERROR because the volume has no nodes or no upload mode.
    this.usageTracker.setQuota(volumeName, numberOfBlocks);

    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(volumeName);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(volumeName);
    // The cache node is passed on as returned without a check, while a missing upload mode ends
    // the call with ERROR before anything is submitted.
    final UploadMode uploadMode = this.volumeManager.getUploadMode(volumeName);
    if (uploadMode == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    // The version may be null; it is passed to the operation as returned.
    final Integer currentVolumeVersion = this.volumeManager.getVolumeVersion(volumeName);

    // The object reference combines the volume, the aggregation's object name and its first block
    // index; the unit carries the aggregation's key, the volume manager's key pair and the upload
    // mode.
    final DataUnit dataUnit = new DataUnit(ObjectRef.forData(volumeName, aggregation.getObjectName(), aggregation.getFirstBlockIndex()), nodes, cacheNode).with(aggregation.getKey()).with(this.volumeManager.getKeyPair()).with(uploadMode);

    // The start timestamp is both the base for the duration and the operation_id in every log line
    // of this call, so the log lines of one upload can be matched by that value.
    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start uploading DATA [operation_id: {}, object_id: {}, num_of_bytes: {}]", startTime, dataUnit.getObjectName(), numberOfBlocks);

    // From here on each result that reaches the wrapped callback ends in exactly one of onSuccess
    // or onFailure for the same object name, pairing with this onStart.
    this.analytics.onStart(writeAnalyticsType, volumeName, dataUnit.getObjectName());

    // A null result or any non-ok type, including NO_INTERNET raised by the operation, counts as a
    // failure for analytics; only ERROR results are logged at debug level.
    final ResultCallback onCompletedCallbackWithCounter = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: DATA upload took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
        this.analytics.onSuccess(writeAnalyticsType, volumeName, dataUnit.getObjectName(), numberOfBlocks);
      } else {
        if (isError(res)) Loggers.systemLogger.debug("Storage Accessor: error on uploading DATA [operation_id: {}, object_id: {}, num_of_bytes: {}]", startTime, dataUnit.getObjectName(), numberOfBlocks);
        this.analytics.onFailure(writeAnalyticsType, volumeName, dataUnit.getObjectName());
      }
    });
    // The operation receives a path resolver, a per-volume byte counter that feeds usageTracker,
    // the proxy manager, the aggregation's blocks, the volume version and a staleness check.
    dataBuilder.submitOperation(new UploadDataOperation(dataUnit, onCompletedCallbackWithCounter, this.usageStats, (nsId, inodeId) -> {
      try {
        // The path comes from the volume's metadata repository via findNode with the LIVE fragment
        // type; a missing volume, missing node or missing path all fall through to the
        // placeholder.
        return Optional.ofNullable(this.directoryService.getVolume(nsId)).map(volume -> volume.getMetadataRepository().findNode(inodeId, null, true, FragmentType.LIVE)).map(FileNode::getPath).orElse("<unknown-path>");
      } catch (Exception ex) {
        // Exceptions from the lookup are logged and turned into the same placeholder, so none
        // leaves the resolver.
        Loggers.systemLogger.error("Could not retrieve path of nsId = {} | inode = {}", nsId, inodeId, ex);
        return "<unknown-path>";
      }
    }, (nsId, bytes) -> this.usageTracker.getStats(nsId).addBytes(bytes), this.proxyManager, aggregation.getBlocks(), currentVolumeVersion,
        () -> this.fileSystemCore.getFileEventNotifier().getUploadQueue().isOutdated(aggregation)));
  }

  /**
   * Blocking form of uploadFragment.
   */
  public Result uploadFragmentSync(final String publicKey, final String objectName, final long fragmentNumber, final long originalSize, final byte[] bytes) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.uploadFragment(publicKey, objectName, fragmentNumber, originalSize, bytes, future::complete);
    return awaitResult(future);
  }

  /**
   * Unlike uploadData this needs no upload mode and records no analytics, and it runs on the
   * metadata pool rather than the data pool. The volume's secret key is attached as returned,
   * without a null check.
   */
  public void uploadFragment(final String publicKey, final String objectName, final long fragmentNumber, final long originalSize, final byte[] bytes, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final SecretKey secretKey = this.volumeManager.getSecretKey(publicKey);
    // The fragment reference uses objectName exactly as passed, while downloadFragment builds a
    // longer name before creating its reference.
    final DataUnit dataUnit = new DataUnit(ObjectRef.forFragment(publicKey, objectName, fragmentNumber), nodes, cacheNode).with(secretKey).with(originalSize).with(this.volumeManager.getKeyPair());

    // The logged size is the payload length, which can differ from originalSize carried in the
    // DataUnit.
    final int fragmentSize = bytes.length;
    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.info("Storage Accessor: start uploading FRAGMENT [operation_id: {}, object_id: {}, num_of_bytes: {}]", startTime, dataUnit.getObjectName(), fragmentSize);
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: FRAGMENT upload took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on uploading FRAGMENT [operation_id: {}, object_id: {}, num_of_bytes: {}]", startTime, dataUnit.getObjectName(), fragmentSize);
      }
    });

    // The raw bytes and the object name travel to the operation separately from the DataUnit.
    this.metadataBuilder.submitOperation(new UploadFragmentOperation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager, bytes, objectName));
  }

  /**
   * Used only by uploadMetadataSync, which needs the inode number stored before the metadata.
   */
  private Result uploadNextInodeNumSync(final String publicKey, final long nextId) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.uploadNextInodeNum(publicKey, nextId, future::complete);
    return awaitResult(future);
  }

  /**
   * @param nextId next inode number to store
   */
  private void uploadNextInodeNum(final String publicKey, final long nextId, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    // Carries the volume manager's key pair and node id but no secret key; the number itself is
    // passed to the operation separately.
    final DataUnit dataUnit = new DataUnit(ObjectRef.forNextInodeNumber(publicKey), nodes, cacheNode).with(this.volumeManager.getKeyPair()).with(this.volumeManager.getNodeId());

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start uploading NEXT-INODE-NUM [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: NEXT-INODE-NUM upload took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on uploading NEXT-INODE-NUM [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });

    this.metadataBuilder.submitOperation(new UploadNextInodeNumberOperation(dataUnit, nextId, finalResultCallback, this.usageStats, this.proxyManager));
  }

  /**
   * Uploads the next inode number first, if the metadata carries one, and then the metadata itself.
   */
  public Result uploadMetadataSync(final String volumeName, final MetadataSnapshot metadata, final long lockId) {
    final Long nextId = metadata.getNextInodeNumber();
    // A null next inode number skips this step. If it is present and its upload fails, that failed
    // result is returned and the metadata upload is never started.
    if (nextId != null) {
      final Result result = this.uploadNextInodeNumSync(volumeName, nextId.longValue());
      if (!result.isOk()) {
        return result;
      }
    }

    // Second step: the metadata itself is uploaded and awaited only after the inode number step
    // succeeded or was skipped.
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.uploadMetadata(volumeName, metadata, lockId, future::complete);
    return awaitResult(future);
  }

  /**
   * Builds a metadata DataUnit carrying the lock id, secret key, key pair, signers and node id,
   * and submits an UploadMetadataOperation to the metadata pool.
   */
  private void uploadMetadata(final String volumeName, final MetadataSnapshot metadata, final long lockId, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(volumeName);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(volumeName);
    final SecretKey secretKey = this.volumeManager.getSecretKey(volumeName);
    // The secret key goes into the signer cache before the upload is submitted, so it is cached
    // whatever the upload's outcome.
    this.signerCache.putKey(volumeName, secretKey);
    // The lock id is boxed to Long before being attached to the unit.
    final DataUnit dataUnit = new DataUnit(ObjectRef.forMetadata(volumeName), nodes, cacheNode)
        .with(Long.valueOf(lockId))
        .with(secretKey)
        .with(this.volumeManager.getKeyPair())
        .with(this.volumeManager.getSigners(volumeName))
        .with(this.volumeManager.getNodeId());

    // The fragment counts are taken once, up front, so the start and error log lines report the
    // same values; both arrays must be non-null.
    final int numberOfLiveFragments = metadata.getLiveFragments().length;
    final int numberOfTrashFragments = metadata.getTrashFragments().length;
    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start uploading METADATA [operation_id: {}, object_id: {}, live_fr_len: {}, trash_fr_len: {}]", startTime, dataUnit.getObjectName(), numberOfLiveFragments, numberOfTrashFragments);
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: METADATA upload took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on uploading METADATA [operation_id: {}, object_id: {}, live_fr_len: {}, trash_fr_len: {}]", startTime, dataUnit.getObjectName(), numberOfLiveFragments, numberOfTrashFragments);
      }
    });

    this.metadataBuilder.submitOperation(new UploadMetadataOperation(dataUnit, metadata, finalResultCallback, this.usageStats, this.proxyManager));
  }

  /**
   * A DownloadQuotaExceededException from downloadData is thrown before anything is submitted, so
   * it propagates from here without waiting on the future.
   */
  public Result downloadDataSync(final ObjectDescriptor objectDescriptor) throws DownloadQuotaExceededException {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    downloadData(objectDescriptor, future::complete);
    return awaitResult(future);
  }

  /**
   * The descriptor's object name is the key for every volume lookup in this method, for
   * usageTracker and for analytics.
   */
  public void downloadData(final ObjectDescriptor objectDescriptor, final ResultCallback onCompletedCallback) throws DownloadQuotaExceededException {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final String volume = objectDescriptor.getObjectName();
    final Volume zalnetiaVolume = this.volumeManager.getVolumeByKey(volume);
    if (zalnetiaVolume == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    // Quota exhaustion is thrown rather than committed to the callback, so callers must handle
    // both the exception and callback results. An unknown volume is checked first and yields
    // ERROR, not the exception.
    if (this.usageTracker.getStats(volume).isQuotaExceeded()) {
      throw new DownloadQuotaExceededException(zalnetiaVolume.getName());
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(volume);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(volume);
    // Metadata, secret key and upload mode come from the descriptor rather than from
    // VolumeManager, and the object reference is built from its storage key and size.
    final DataUnit dataUnit = new DataUnit(ObjectRef.forData(volume, objectDescriptor.getStorageKey(), objectDescriptor.getSize()), nodes, cacheNode).with(objectDescriptor.getMetadata()).with(objectDescriptor.getSecretKey()).with(objectDescriptor.getUploadMode());

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start downloading DATA [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());

    // Read analytics start here; each result that reaches the wrapped callback then records
    // exactly one onSuccess or onFailure below.
    this.analytics.onStart(readAnalyticsType, volume, dataUnit.getObjectName());

    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: DATA download took {} ms [operation_id: {}, object_id: {}, num_of_bytes: {}]", endTime - startTime, startTime, dataUnit.getObjectName(), res.getData().length);
        // Only non-prefixed objects update the volume's threshold, using the number of bytes
        // downloaded.
        if (!objectDescriptor.isPrefixed()) {
          this.usageTracker.setThreshold(volume, res.getData().length);
        }
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on downloading DATA [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      } else if (isInvalidArchiveState(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on downloading DATA due to it not being rehydrated [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());

      }
      // Analytics follow the presence of data, not the result type: any result carrying data is
      // recorded as a success with its byte count, and a null result or null data as a failure.
      if (res != null && res.getData() != null) {
        final int byteSize = res.getData().length;
        this.analytics.onSuccess(readAnalyticsType, volume, dataUnit.getObjectName(), byteSize);
      } else {
        this.analytics.onFailure(readAnalyticsType, volume, dataUnit.getObjectName());
      }
    });
    final DownloadDataOperation operation = new DownloadDataOperation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager);
    // The encryption flag is set on the operation before submission, because a pool may start the
    // operation as soon as it is queued.
    operation.setEncrypted(objectDescriptor.isEncrypted());
    dataBuilder.submitOperation(operation);
  }

  /**
   * Has no connectivity check and no callback; it builds the same data reference as downloadData
   * and passes it to the data pool's submitLock.
   */
  public void submitDataRequest(final ObjectDescriptor objectDescriptor) {
    final ObjectRef objectRef = ObjectRef.forData(objectDescriptor.getObjectName(), objectDescriptor.getStorageKey(), objectDescriptor.getSize());
    dataBuilder.submitLock(objectRef);
  }

  /**
   * Always uses the non-handler object name form.
   */
  public Result downloadFragmentSync(final boolean uploadedByOldVersion, final String publicKey, final String objectName, final long fragmentNumber, final long originalSize) {
    return downloadFragmentSyncWithFlag(uploadedByOldVersion, publicKey, objectName, fragmentNumber, originalSize, false);
  }

  /**
   * Blocking form of downloadFragment with the handler flag chosen by the caller.
   */
  public Result downloadFragmentSyncWithFlag(final boolean uploadedByOldVersion, final String publicKey, final String objectName, final long fragmentNumber, final long originalSize, final boolean uploadedByHandler) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.downloadFragment(uploadedByOldVersion, publicKey, objectName, fragmentNumber, originalSize, uploadedByHandler, future::complete);
    return awaitResult(future);
  }

  /**
   * Asynchronous form that always uses the non-handler object name form.
   */
  public void downloadFragmentAsync(final boolean uploadedByOldVersion, final String publicKey, final String objectName, final long fragmentNumber, final long originalSize, final ResultCallback onCompletedCallback) {
    this.downloadFragment(uploadedByOldVersion, publicKey, objectName, fragmentNumber, originalSize, false, onCompletedCallback);
  }

  /**
   * Runs on the metadata pool with the volume's secret key, the fragment's original size and the
   * key pair; the two flags decide how the object is named and read.
   */
  public void downloadFragment(final boolean uploadedByOldVersion, final String publicKey, final String objectName, final long fragmentNumber, final long originalSize, final boolean uploadedByHandler, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final SecretKey secretKey = this.volumeManager.getSecretKey(publicKey);
    // Handler uploads take their name from UploadHandler.fragmentObjectName; otherwise the name is
    // the volume key, ".fr" and the object name, for example "vol" and "42" give "vol.fr42".
    final String completeObjectName = uploadedByHandler ? UploadHandler.fragmentObjectName(publicKey, objectName) : publicKey + ".fr" + objectName;
    final DataUnit dataUnit = new DataUnit(ObjectRef.forFragment(publicKey, completeObjectName, fragmentNumber), nodes, cacheNode).with(secretKey).with(originalSize).with(this.volumeManager.getKeyPair());

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start downloading FRAGMENT [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: FRAGMENT download took {} ms [operation_id: {}, object_id: {}, num_of_bytes: {}]", endTime - startTime, startTime, dataUnit.getObjectName(), res.getData().length);
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on downloading FRAGMENT [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });
    final DownloadFragmentOperation operation = new DownloadFragmentOperation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager);
    // The old-version flag must be set before submission, for the same reason as the encryption
    // flag in downloadData.
    operation.setUploadedByOldVersion(uploadedByOldVersion);
    this.metadataBuilder.submitOperation(operation);
  }

  /**
   * Used by the V2, V3 and V4 metadata sync downloads when the downloaded metadata needs the
   * separately stored inode number.
   */
  private Result downloadNextInodeNumSync(final String publicKey) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.downloadNextInodeNum(publicKey, future::complete);
    return awaitResult(future);
  }

  private void downloadNextInodeNum(final String publicKey, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    // Reading needs the key pair and the volume's remote signers; no secret key is attached.
    final DataUnit dataUnit = new DataUnit(ObjectRef.forNextInodeNumber(publicKey), nodes, cacheNode).with(this.volumeManager.getKeyPair()).with(this.volumeManager.getRemoteSigners(publicKey));

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start downloading NEXT-INODE-NUM [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: NEXT-INODE-NUM download took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on downloading NEXT-INODE-NUM [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });
    this.metadataBuilder.submitOperation(new DownloadNextInodeNumberOperation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager));
  }

  /**
   * Blocks on the V4 metadata download and, only when it succeeds, may block a second time for the
   * next inode number; a failed first download is returned alone.
   */
  public Result downloadMetadataV4Sync(final String publicKey) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.downloadMetadataV4(publicKey, future::complete);
    final Result result = awaitResult(future);
    // the next inode number is stored separately once the metadata goes beyond the v1 range
    if (result.isOk() && InodeAllocator.isBeyondV1Range(result.getArchiveInfo().getLastInodeNumber())) {
      // The metadata result and the inode number result are merged by Result.combine into the
      // single value returned.
      return Result.combine(result, this.downloadNextInodeNumSync(publicKey));
    }
    return result;
  }

  /**
   * Chooses the secret key when one is cached for the volume and the key pair otherwise, then
   * attaches the remote signers and the shared signer tracker in either case.
   */
  private void downloadMetadataV4(final String publicKey, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final SecretKey secretKey = this.volumeManager.getSecretKey(publicKey);
    final DataUnit dataUnit;
    if (secretKey != null) {
      dataUnit = new DataUnit(ObjectRef.forMetadata(publicKey), nodes, cacheNode).with(secretKey);
    } else {
      dataUnit = new DataUnit(ObjectRef.forMetadata(publicKey), nodes, cacheNode).with(this.volumeManager.getKeyPair());
    }
    final MetadataSignerTracker signerTracker = this.volumeManager.getSignerTracker();
    // The return value of with is discarded here, so these calls rely on with adding to dataUnit
    // itself.
    dataUnit.with(this.volumeManager.getRemoteSigners(publicKey)).with(signerTracker);

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start downloading METADATA V4 [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    // On success the returned secret key is stored in both VolumeManager and the signer cache, the
    // pending mark is cleared and the tracker's signers become the key set of the returned public
    // keys.
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        this.volumeManager.putSecretKey(publicKey, res.getSecretKey());
        this.signerCache.putKey(publicKey, res.getSecretKey());
        signerTracker.clearPending(publicKey);
        signerTracker.setSigners(publicKey, res.getPublicKeys().keySet());
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: METADATA V4 download took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (res != null && res.getType() == Result.Type.SIGNER_PENDING) {
        // writes stay paused for this volume until the session info has been fetched again
        signerTracker.markPending(publicKey);
        // Fires the client's session-start hook after the volume is marked pending.
        ClientEventHooks.getInstance().onSessionStart();
        Loggers.systemLogger.warn("Storage Accessor: METADATA V4 signer not known yet, writes paused until session info is refetched [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      } else {
        // Every other outcome, including a null result, clears the pending mark; only ERROR
        // results are logged.
        signerTracker.clearPending(publicKey);
        if (isError(res)) {
          Loggers.systemLogger.error("Storage Accessor: error on downloading METADATA V4 [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
        }
      }
    });
    this.metadataBuilder.submitOperation(new DownloadMetadataV4Operation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager));
  }

  /**
   * Same two-step blocking pattern as the V4 sync download, with the uploadedByV1 flag passed
   * through.
   */
  public Result downloadMetadataV3Sync(final String publicKey, final boolean uploadedByV1) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.downloadMetadataV3(publicKey, uploadedByV1, future::complete);
    final Result result = awaitResult(future);
    if (result.isOk() && InodeAllocator.isBeyondV1Range(result.getArchiveInfo().getLastInodeNumber())) {
      return Result.combine(result, this.downloadNextInodeNumSync(publicKey));
    }
    return result;
  }

  /**
   * Like the V4 download but with the uploadedByV1 flag attached in both key branches and no
   * signer tracker; a success only caches the returned secret key.
   */
  private void downloadMetadataV3(final String publicKey, final boolean uploadedByV1, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final SecretKey secretKey = this.volumeManager.getSecretKey(publicKey);
    final DataUnit dataUnit;
    if (secretKey != null) {
      dataUnit = new DataUnit(ObjectRef.forMetadata(publicKey), nodes, cacheNode).with(secretKey).with(uploadedByV1);
    } else {
      dataUnit = new DataUnit(ObjectRef.forMetadata(publicKey), nodes, cacheNode).with(this.volumeManager.getKeyPair()).with(uploadedByV1);
    }
    dataUnit.with(this.volumeManager.getRemoteSigners(publicKey));

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start downloading METADATA V3 [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        this.volumeManager.putSecretKey(publicKey, res.getSecretKey());
        this.signerCache.putKey(publicKey, res.getSecretKey());
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: METADATA V3 download took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on downloading METADATA V3 [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });
    this.metadataBuilder.submitOperation(new DownloadMetadataV3Operation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager));
  }

  /**
   * Same two-step blocking pattern as the V3 sync download.
   */
  public Result downloadMetadataV2Sync(final String publicKey, final boolean uploadedByV1) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.downloadMetadataV2(publicKey, uploadedByV1, future::complete);
    final Result result = awaitResult(future);
    if (result.isOk() && InodeAllocator.isBeyondV1Range(result.getArchiveInfo().getLastInodeNumber())) {
      return Result.combine(result, this.downloadNextInodeNumSync(publicKey));
    }
    return result;
  }

  /**
   * Same construction as downloadMetadataV3, submitting the V2 operation instead.
   */
  private void downloadMetadataV2(final String publicKey, final boolean uploadedByV1, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final SecretKey secretKey = this.volumeManager.getSecretKey(publicKey);
    final DataUnit dataUnit;
    if (secretKey != null) {
      dataUnit = new DataUnit(ObjectRef.forMetadata(publicKey), nodes, cacheNode).with(secretKey).with(uploadedByV1);
    } else {
      dataUnit = new DataUnit(ObjectRef.forMetadata(publicKey), nodes, cacheNode).with(this.volumeManager.getKeyPair()).with(uploadedByV1);
    }
    dataUnit.with(this.volumeManager.getRemoteSigners(publicKey));

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start downloading METADATA V2 [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        this.volumeManager.putSecretKey(publicKey, res.getSecretKey());
        this.signerCache.putKey(publicKey, res.getSecretKey());
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: METADATA V2 download took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on downloading METADATA V2 [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });
    this.metadataBuilder.submitOperation(new DownloadMetadataV2Operation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager));
  }

  /**
   * Unlike the V2–V4 sync downloads, no next-inode-number download follows this one.
   */
  public Result downloadMetadataV1Sync(final String publicKey, final boolean uploadedByOldVersion) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.downloadMetadataV1(publicKey, uploadedByOldVersion, future::complete);
    return awaitResult(future);
  }

  /**
   * Same construction as the V2 and V3 downloads, with the uploadedByOldVersion flag attached in
   * both key branches.
   */
  public void downloadMetadataV1(final String publicKey, final boolean uploadedByOldVersion, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final SecretKey secretKey = this.volumeManager.getSecretKey(publicKey);
    final DataUnit dataUnit;
    if (secretKey != null) {
      dataUnit = new DataUnit(ObjectRef.forMetadata(publicKey), nodes, cacheNode).with(secretKey).with(uploadedByOldVersion);
    } else {
      dataUnit = new DataUnit(ObjectRef.forMetadata(publicKey), nodes, cacheNode).with(this.volumeManager.getKeyPair()).with(uploadedByOldVersion);
    }
    dataUnit.with(this.volumeManager.getRemoteSigners(publicKey));

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start downloading METADATA V1 [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        this.volumeManager.putSecretKey(publicKey, res.getSecretKey());
        this.signerCache.putKey(publicKey, res.getSecretKey());
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: METADATA V1 download took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on downloading METADATA V1 [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });

    this.metadataBuilder.submitOperation(new DownloadMetadataV1Operation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager));
  }

  /**
   * Blocking form of downloadMetadataV0, also without a next-inode-number follow-up.
   */
  public Result downloadMetadataV0Sync(final String publicKey) {

    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.downloadMetadataV0(publicKey, future::complete);
    return awaitResult(future);
  }

  /**
   * The only metadata download here that attaches no version flag; key choice, signers and key
   * caching on success match the other versions.
   */
  public void downloadMetadataV0(final String publicKey, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final SecretKey secretKey = this.volumeManager.getSecretKey(publicKey);
    final DataUnit dataUnit;
    if (secretKey != null) {
      dataUnit = new DataUnit(ObjectRef.forMetadata(publicKey), nodes, cacheNode).with(secretKey);
    } else {
      dataUnit = new DataUnit(ObjectRef.forMetadata(publicKey), nodes, cacheNode).with(this.volumeManager.getKeyPair());
    }
    dataUnit.with(this.volumeManager.getRemoteSigners(publicKey));

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start downloading METADATA V0 [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        this.volumeManager.putSecretKey(publicKey, res.getSecretKey());
        this.signerCache.putKey(publicKey, res.getSecretKey());
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: METADATA V0 download took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on downloading METADATA V0 [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });

    this.metadataBuilder.submitOperation(new DownloadMetadataV0Operation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager));
  }

  /**
   * Blocking form of rehydrateData.
   */
  public Result rehydrateDataSync(final StorageKey storageKey) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.rehydrateData(storageKey, future::complete);
    return awaitResult(future);
  }

  /**
   * The storage key's path is the volume key for all lookups; the DataUnit carries only the data
   * reference and upload mode, with no keys, and the request runs on the metadata pool.
   */
  public void rehydrateData(final StorageKey storageKey, final ResultCallback onCompletedCallback) {
    final String publicKey = storageKey.getPath();
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final DataUnit dataUnit = new DataUnit(ObjectRef.forData(publicKey, storageKey.getKey(), storageKey.getSize()), nodes, cacheNode).with(storageKey.getUploadMode());

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start REHYDRATING DATA [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());

    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: REHYDRATE DATA took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on REHYDRATING DATA [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });

    this.metadataBuilder.submitOperation(new RehydrateDataOperation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager));
  }

  public Result getRehydrationStateSync(final StorageKey storageKey) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.getRehydrationState(storageKey, future::complete);
    return awaitResult(future);
  }

  /**
   * Built exactly like rehydrateData but submits a state query instead of a rehydration request.
   */
  public void getRehydrationState(final StorageKey storageKey, final ResultCallback onCompletedCallback) {
    final String publicKey = storageKey.getPath();
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final DataUnit dataUnit = new DataUnit(ObjectRef.forData(publicKey, storageKey.getKey(), storageKey.getSize()), nodes, cacheNode).with(storageKey.getUploadMode());

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start GETTING REHYDRATION STATE [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: GET REHYDRATION STATE took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on GETTING REHYDRATION STATE [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });
    this.metadataBuilder.submitOperation(new GetRehydrateDataStateOperation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager));
  }

  public Result getLastModifiedSync(final String publicKey) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.getLastModified(publicKey, future::complete);
    return awaitResult(future);
  }

  /**
   * The DataUnit for this metadata query carries no keys, signers or flags, only the metadata
   * reference, nodes and cache node.
   */
  public void getLastModified(final String publicKey, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final DataUnit dataUnit = new DataUnit(ObjectRef.forMetadata(publicKey), nodes, cacheNode);

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start get lastTimeModified METADATA [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: get lastTimeModified METADATA took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on get lastTimeModified METADATA [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });

    this.metadataBuilder.submitOperation(new GetLastModifiedOperation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager));
  }

  public Result deleteDataSync(final String volumeName, final String objectName, final long fragmentNumber) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.deleteData(volumeName, objectName, fragmentNumber, future::complete);
    return awaitResult(future);
  }

  /**
   * Data deletes go to the GC pool using a data reference built from the object name and size.
   */
  public void deleteData(final String publicKey, final String objectName, final long size, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final DataUnit dataUnit = new DataUnit(ObjectRef.forData(publicKey, objectName, size), nodes, cacheNode);

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start DELETING DATA [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: DELETE DATA took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on DELETING DATA [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });
    this.gcBuilder.submitOperation(new DeleteOperation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager));
  }

  public Result deleteFragmentSync(final String publicKey, final String objectName, final long fragmentNumber) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.deleteFragment(publicKey, objectName, fragmentNumber, future::complete);
    return awaitResult(future);
  }

  /**
   * Fragment deletes share the GC pool and the DeleteOperation type with data deletes; only the
   * object reference differs.
   */
  public void deleteFragment(final String publicKey, final String objectName, final long fragmentNumber, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final DataUnit dataUnit = new DataUnit(ObjectRef.forFragment(publicKey, objectName, fragmentNumber), nodes, cacheNode);

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start DELETING FRAGMENT [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: DELETE FRAGMENT took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on DELETING FRAGMENT [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });
    this.gcBuilder.submitOperation(new DeleteOperation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager));
  }

  /**
   * Blocking form of lock.
   */
  public Result lockSync(final String volumeName, final long lockId, final String objectName) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.lock(volumeName, lockId, objectName, future::complete);
    return awaitResult(future);
  }

  /**
   * Lock requests carry the key pair, remote signers, node id and the machine id as client id; the
   * volume's public key is passed to the operation separately.
   */
  public void lock(final String publicKey, final long lockId, final String objectName, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final DataUnit dataUnit = new DataUnit(ObjectRef.forLock(publicKey), nodes, cacheNode)
        .with(this.volumeManager.getKeyPair())
        .with(this.volumeManager.getRemoteSigners(publicKey))
        .with(this.volumeManager.getNodeId())
        .withClientId(ZalnetiaSettings.machineIdHolder.getValue());

    // Read before submission, so the operation receives the public key held at call time.
    final PublicKey pk = this.volumeManager.getPublicKey(publicKey);

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start LOCKING [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: LOCK took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else {
        Loggers.systemLogger.info("UNLOCKING BECAUSE LOCK FAILED");
        // unlockSync blocks the thread that delivers the lock result until the unlock finishes or
        // the accessor shuts down, and it goes through awaitResult's common-pool check.
        this.unlockSync(publicKey, objectName);
        if (isError(res)) {
          Loggers.systemLogger.error("Storage Accessor: error on LOCKING [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
        }
      }
    });

    this.metadataBuilder.submitOperation(new LockOperation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager, lockId, objectName, pk));
  }

  public Result unlockSync(final String volumeName, final String objectName) {
    final CompletableFuture<Result> future = new CompletableFuture<>();
    this.unlock(volumeName, objectName, future::complete);
    return awaitResult(future);
  }

  /**
   * Unlock requests carry only the node id and the machine id as client id, with no key pair or
   * signers, and run on the metadata pool.
   */
  public void unlock(final String publicKey, final String objectName, final ResultCallback onCompletedCallback) {
    if (!ConnectionMonitor.isConnected()) {
      onCompletedCallback.commit(new Result(Result.Type.NO_INTERNET));
      return;
    }
    final BaseStorageConfig[] nodes = this.volumeManager.getNodes(publicKey);
    if (nodes == null) {
      onCompletedCallback.commit(new Result(Result.Type.ERROR));
      return;
    }
    final BaseStorageConfig cacheNode = this.volumeManager.getCacheNode(publicKey);
    final DataUnit dataUnit = new DataUnit(ObjectRef.forLock(publicKey), nodes, cacheNode).with(this.volumeManager.getNodeId()).withClientId(ZalnetiaSettings.machineIdHolder.getValue());

    final long startTime = System.currentTimeMillis();
    Loggers.systemLogger.debug("Storage Accessor: start UNLOCKING [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
    final ResultCallback finalResultCallback = onCompletedCallback.andThen(res -> {
      if (isSuccess(res)) {
        final long endTime = System.currentTimeMillis();
        Loggers.systemLogger.debug("Storage Accessor: UNLOCK took {} ms [operation_id: {}, object_id: {}]", endTime - startTime, startTime, dataUnit.getObjectName());
      } else if (isError(res)) {
        Loggers.systemLogger.error("Storage Accessor: error on UNLOCKING [operation_id: {}, object_id: {}]", startTime, dataUnit.getObjectName());
      }
    });

    this.metadataBuilder.submitOperation(new UnlockOperation(dataUnit, finalResultCallback, this.usageStats, this.proxyManager, objectName));
  }


  /**
   * Stops analytics, shuts down the metadata, GC and data pools, then the callback executor,
   * clears every connection's cache, and last completes shutdownFuture so blocked Sync callers
   * return ERROR.
   */
  public void shutdown() {

    System.out.println("----------------------------- KILLING OBJECT STORAGE");

    this.analytics.stop();
    this.metadataBuilder.shutdown();
    this.gcBuilder.shutdown();
    this.dataBuilder.shutdown();
    this.callbackExecutor.shutdown();
    for (LockManager lockManager : this.objectStorageClients.values()) {
      lockManager.clearCache();
    }

    // CompletableFuture.complete has effect only the first time, so a repeated shutdown leaves the
    // stored ERROR result unchanged; once completed, later Sync calls can be released by it.
    this.shutdownFuture.complete(new Result(Result.Type.ERROR));

    System.out.println("----------------------------- END KILLING OBJECT STORAGE");
  }

  /**
   * Waits until {@code future} completes or the accessor is shut down, whichever comes first; after a shutdown the
   * result is an {@link Result.Type#ERROR} result.
   */
  private Result awaitResult(final CompletableFuture<Result> future) {
    warnIfOnCommonPool();
    // Both inputs are CompletableFuture<Result>, so the Object produced by anyOf is a Result
    // whichever future completes it.
    return (Result) CompletableFuture.anyOf(future, this.shutdownFuture).join();
  }

  /**
   * Logs once if a blocking storage operation is invoked from a worker of the common fork-join pool.
   */
  private static void warnIfOnCommonPool() {
    // ForkJoinTask.getPool yields the pool only for fork-join worker threads and null otherwise,
    // so ordinary threads never warn. The pool check runs before compareAndSet, so only a
    // common-pool call uses up the single warning, and later common-pool calls still block but log
    // nothing.
    if (ForkJoinTask.getPool() == ForkJoinPool.commonPool()
        && commonPoolWarned.compareAndSet(false, true)) {
      Loggers.systemLogger.error(
          "Storage Accessor: blocking storage operation invoked from a common-pool worker; this risks starving the common pool -"
              + " the caller must run on an executor whose threads may block",
          new IllegalStateException("a blocking storage operation was called on ForkJoinPool.commonPool()"));
    }
  }

  /**
   * A null result counts as not successful.
   */
  private static boolean isSuccess(final Result result) {
    return result != null && result.isOk();
  }

  /**
   * Null-safe; only the ERROR type matches, so NO_INTERNET and other types are not errors here.
   */
  private static boolean isError(final Result result) {
    return result != null && result.getType().equals(Result.Type.ERROR);
  }

  /**
   * Null-safe check for the archive-state result that downloadData logs separately.
   */
  private static boolean isInvalidArchiveState(final Result result) {
    return result != null && result.getType().equals(Result.Type.INVALID_OBJECT_ARCHIVE_STATE);
  }

  /**
   * Analytics types used by uploadData and downloadData for their onStart, onSuccess and onFailure
   * calls.
   */
  private static final AnalyticsTypeForVolume writeAnalyticsType = AnalyticsTypeForVolume.ZALNETIA_WRITE;
  private static final AnalyticsTypeForVolume readAnalyticsType = AnalyticsTypeForVolume.ZALNETIA_READ;
}
