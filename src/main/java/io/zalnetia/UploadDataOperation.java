/*
 * Uploads one block, read from its cached versions and aggregated when there are several, as
 * per-cloud fragments encoded by ObjectStorageCodec. execute decides whether one cloud index is
 * held as pending, builds one UploadDataCloudOperation per cloud and starts them; executeOn,
 * evaluateResponses and onTimeout then share the counters and selectedCloudIndex under the
 * operation's monitor. The full expected count of successes reports at once. With some failures, a
 * selected cloud lets the minimal count suffice, fallback mode retries and then errors, and
 * otherwise the attempt is retried. retryAll can switch to fallback mode and re-run execute.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.storageService.cache.CachedBlock;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.ConnectionFactory;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.OperationContext;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.client.ResponseBitmap;
import io.zalnetia.objectStorage.client.ResponseSummary;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.SequencedMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

public class UploadDataOperation extends StorageOperation {
    /**
     * Used only to show each block version's cache path in toString.
     */
    private final PathResolver pathResolver;
    /**
     * Asked in execute whether the block would exceed the last cloud's usage quota.
     */
    private final QuotaChecker quotaTracker;
    private final List<CachedBlock> blockVersions;
    /**
     * A null value selects no cloud; -1 selects the last cloud only when its quota would be
     * exceeded; zero or more picks that index directly.
     */
    private final Integer initialBlockCloudIndex;
    /**
     * Read when a cancelled-operation answer arrives, to choose between OUTDATED_VERSION and
     * ERROR; it is also handed to each cloud task.
     */
    private final BooleanSupplier outdated;

    private int expectedSuccessCount;
    private int minimalSuccessCount;
    /**
     * The index reported as pending by isPending; null means no cloud is selected, which is what
     * hasFallbackCloud tests.
     */
    private Integer selectedCloudIndex;

    public UploadDataOperation(DataUnit metadata, ResultCallback target, OperationContext context,
                               PathResolver pathResolver, QuotaChecker quotaTracker, CloudProxyManager proxyManager,
                               List<CachedBlock> blockVersions, Integer initialBlockCloudIndex, BooleanSupplier outdated) {
        super(metadata, 5, target, context, proxyManager);

        // A null blockVersions fails here with RuntimeException, whereas a null pathResolver or
        // quotaTracker fails below with NullPointerException.
        if (metadata.getContainerId() == null || metadata.getDataKey() == null || blockVersions == null
                || !(metadata.getCloudCount() == 1 || metadata.getCloudCount() == 4)) {

            throw new RuntimeException("UploadDataOperation: a required argument is null");
        }

        this.pathResolver = Objects.requireNonNull(pathResolver);
        this.quotaTracker = Objects.requireNonNull(quotaTracker);
        this.blockVersions = blockVersions;
        this.initialBlockCloudIndex = initialBlockCloudIndex;
        this.outdated = outdated;
        this.selectedCloudIndex = null;
    }

    @Override
    public ObjectStorageOperationType getOperationType() {
        return ObjectStorageOperationType.UPLOAD_DATA;
    }

    @Override
    protected void execute() throws InterruptedException {
        try {
            // Here sentCount is the expected success count, not the cloud count.
            sentCount = settings.getExpectedSuccessCount();
            expectedSuccessCount = settings.getExpectedSuccessCount();
            minimalSuccessCount = settings.getMinimalSuccessCount();

            var blockData = readBlockData();
            // A null read reports UPLOAD_NO_DATA_IN_CACHE and returns without starting any cloud
            // task.
            if (blockData == null) {
                ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.UPLOAD_NO_DATA_IN_CACHE), callbackExecutor);
                return;
            }

            var allCloudFragments = ObjectStorageCodec.writeData(settings, blockData);
            // phase records the size of the first fragment and the size of the whole block.
            phase = new OperationContext.DataSizes(allCloudFragments.getFirst().length, blockData.length);

            // Worked cases with four clouds: fallback mode or a null index selects none; -1 over
            // quota selects index 3; -1 within quota selects none; 2 selects 2. Because this is
            // evaluated on every execute, a later run in fallback mode clears the selection.
            if (settings.isFallbackMode() || initialBlockCloudIndex == null) {
                selectedCloudIndex = null;
            } else if (initialBlockCloudIndex == -1 && quotaTracker.willExceedLastCloudUsageQuota(settings.getContainerId(), blockData.length)) {
                selectedCloudIndex = settings.getCloudCount() - 1;
            } else if (initialBlockCloudIndex > -1) {
                selectedCloudIndex = initialBlockCloudIndex;
            } else {
                selectedCloudIndex = null;
            }

            var clouds = settings.getClouds();
            List operations = new ArrayList<>(settings.getCloudCount());

            for (int i = 0; i < clouds.length; i++) {
                var cloud = clouds[i];
                var cloudDestination = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, cloud.getId(), cloud.getDriverId());
                LockManager cloudDestinationProxy = null;
                if (settings.getProxyCloud() != null && settings.getProxyCloud().getIndex() == i) {
                    cloudDestinationProxy = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getProxyCloud().getId(), settings.getProxyCloud().getDriverId());
                }
                // Fragment i is sent to cloud i, tagged with the current attempt.
                operations.add(new UploadDataCloudOperation(this, cloudDestination, cloudDestinationProxy, i, retryState.getAttempt(), allCloudFragments.get(i), outdated));
            }

            restart(operations);
        } catch (NamedException nex) {
            Loggers.systemLogger.error("!!! block cannot be aggregated, requeueing it on its own !!! [block_id: {}]",
                                        nex.getName(), nex);
            ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR).setErrorMessage(nex.getName()), callbackExecutor);
        } catch (IOException iex) {
            Loggers.systemLogger.error("!!! could not read data from disk for data upload !!!", iex);
            ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
        } catch (StorageCloudException rex) {
            Loggers.systemLogger.error("!!! could not start execution of data upload !!!", rex);
            ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
        }
    }

    @Override
    protected void executeOn(StorageResponse message, int attempt) throws InterruptedException {
        synchronized (this) {
            // Responses for cancelled operations are dropped without being counted. The first cancelled upload of
            // this attempt ends the operation, and it is let go: reported as an outdated version when a later version
            // of its block is under its object name (or it was refused as outdated), otherwise (a task left from an
            // earlier attempt or upload under the name, as in an outage of the store) as an error: sent again.
            if (message.isCancelledOperation() && !cancelled && attempt == retryState.getAttempt()) {
                ObjectStorageCodec.runCallback(getOperationType(), target, new Result(outdated.getAsBoolean() ? Result.Type.OUTDATED_VERSION : Result.Type.ERROR), callbackExecutor);
                markCancelled(false);
            }
            if (cancelled || attempt != retryState.getAttempt() || message.isCancelledOperation()) {
                return;
            }

            // As in the other operations, successCount counts recorded answers and indexes
            // messages, while failureCount counts successes.
            messages[successCount] = message;
            ++successCount;

            if (message.isSuccess()) {
                ++failureCount;
            }

            if (message.isTimedOut() || message.isError() || message.isUnreachable()) {
                ++timeoutCount;
            }

            // Reaching the full expected count reports the complete result immediately; otherwise
            // the partial state is judged.
            if (expectedSuccessCount == failureCount) {
                ObjectStorageCodec.runCallback(getOperationType(), target, buildUploadResult(), callbackExecutor);
                markCancelled(true);
            } else {
                evaluateResponses(attempt);
            }
        }
    }

    private void evaluateResponses(int attempt) throws InterruptedException {
        // This takes the same reentrant monitor the caller already holds and re-checks
        // cancellation and attempt before deciding.
        synchronized (this) {
            if (cancelled || attempt != retryState.getAttempt()) {
                return;
            }

            // More failed answers than the tolerance go to tryRetry; any smaller non-zero number
            // takes one of three paths, depending on whether a cloud is selected or fallback mode
            // is on.
            if (timeoutCount > settings.getFaultTolerance()) {
                if (!tryRetry()) {
                    ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
                    markCancelled(false);
                }
                return;
            } else if (timeoutCount > 0) {
                if (hasFallbackCloud()) {
                    // With a selected cloud, the upload is accepted once successes equal the
                    // minimal count; until then it waits for more answers.
                    if (minimalSuccessCount == failureCount) {
                        ObjectStorageCodec.runCallback(getOperationType(), target, buildUploadResult(), callbackExecutor);
                        markCancelled(true);
                    }
                } else if (settings.isFallbackMode()) {
                    if (!tryRetry()) {
                        ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
                        markCancelled(false);
                    }
                } else {
                    // With neither a selected cloud nor fallback mode, the attempt is retried
                    // straight away.
                    retryNow();
                }
            }
        }
    }

    @Override
    protected void onTimeout(Duration elapsedTime, int attempt) throws InterruptedException {
        // Makes the same three-way choice as evaluateResponses, triggered by elapsed time instead
        // of a failed answer; the last path delays the retry by the elapsed time.
        synchronized (this) {
            if (cancelled || attempt != retryState.getAttempt()) {
                return;
            }

            if (hasFallbackCloud()) {
                if (minimalSuccessCount == failureCount) {
                    ObjectStorageCodec.runCallback(getOperationType(), target, buildUploadResult(), callbackExecutor);
                    markCancelled(true);
                }
            } else if (settings.isFallbackMode()) {
                if (!tryRetry()) {
                    ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
                    markCancelled(false);
                }
            } else {
                retryAfter(elapsedTime);
            }
        }
    }

    @Override
    protected void retryAll() throws InterruptedException {
        // When no cloud is selected and settings switch to fallback mode, the whole upload is
        // re-encoded and restarted through execute; otherwise the base retry runs.
        if (!hasFallbackCloud() && settings.switchToFallbackMode()) {
            Loggers.systemLogger.info("Switched to fallback upload mode for {}", settings);
            execute();
        } else {
            super.retryAll();
        }
    }

    private boolean hasFallbackCloud() {
        // Reads selectedCloudIndex under the same monitor as the response and timeout handlers.
        synchronized (this) {
            return selectedCloudIndex != null;
        }
    }

    @Override
    protected boolean isPending(int cloudIndex) {
        synchronized (this) {
            // The Integer is unboxed for the comparison, so only the selected index counts as
            // pending, and the result is false for every index when none is selected.
            return selectedCloudIndex != null && selectedCloudIndex == cloudIndex;
        }
    }

    private byte[] readBlockData() throws IOException, NamedException {
        // Several versions are combined by UploadHandler.aggregateBlocks, and a single version is
        // read whole; an empty list throws at getFirst.
        if (blockVersions.size() > 1) {
            return UploadHandler.aggregateBlocks(blockVersions);
        }
        return blockVersions.getFirst().readFullBlock(false);
    }

    private Result buildUploadResult() {
        // Insertion-ordered sets list clouds in answer order and keep a cloud seen twice only
        // once.
        var succeededClouds = new LinkedHashSet<Integer>();
        SequencedMap failedClouds = new LinkedHashMap<>();
        var notRetryingClouds = new LinkedHashSet<Integer>();

        // starts at -1 so that it can be detected when none of the clouds has sent back a data size
        int timeoutSeconds = -1;
        var mapSecondsByCloudId = new HashMap<Integer, Long>();

        for (var message : messages) {
            if (message != null && message.isSuccess()) {
                var cloudId = message.getCloudId();
                if (cloudId == null) {
                    continue;
                }

                succeededClouds.add(cloudId);

                // Only the first successful answer's data size is taken.
                if (timeoutSeconds == -1) {
                    timeoutSeconds = message.getDataSize();
                }
                if (message.getDuration() != null) {
                    mapSecondsByCloudId.put(cloudId, message.getDuration().toMillis());
                }
            } else if (message != null && !message.isSuccess() && message.getCloudId() != null) {
                // A later failure from the same cloud overwrites the stored type but keeps the
                // cloud's position in the map.
                failedClouds.put(message.getCloudId(), message.getResultType());
            }
        }

        // Pending tasks whose cloud neither succeeded nor failed are reported as not retrying.
        pendingOps.forEach((op, pending) -> {
            if (pending) {
                Integer destinationId = settings.getClouds()[op.getExecutionIndex()].getCloudId();
                if (destinationId != null && !succeededClouds.contains(destinationId) && !failedClouds.containsKey(destinationId)) {
                    notRetryingClouds.add(destinationId);
                }
            }
        });

        // Example: a first data size of 10 with two failed clouds gives 20; with no successful
        // answer both totals are 0.
        long failedSeconds = timeoutSeconds == -1 ? 0 : (long) failedClouds.size() * timeoutSeconds;
        long notRetryingSeconds = timeoutSeconds == -1 ? 0 : (long) notRetryingClouds.size() * timeoutSeconds;

        // Durations per cloud are in milliseconds, keyed by cloud id.
        return new Result()
                .setUploadMode(settings.getUploadMode())
                .setCloudLocation(new ResponseBitmap(succeededClouds, timeoutSeconds))
                .setCloudType(new ResponseSummary(failedClouds, failedSeconds, notRetryingClouds, notRetryingSeconds))
                .setSizes(mapSecondsByCloudId);
    }

    @Override
    public String toString() {
        // Lists each block version with its resolved cache path, one per line.
        return super.toString() + " | initialBlockCloudWithIndex = %s | blockVersionDataList = [%n%s%n]"
                .formatted(
                        initialBlockCloudIndex,
                        blockVersions.stream()
                                .map(x -> "(id = %s, size-from-db = %d, encrypted = %s, path = %s)"
                                        .formatted(x.getName(),
                                                    x.getBlockSize(),
                                                    x.isEncrypted(),
                                                    pathResolver.getPath(x.getCacheEntry().getId(), x.getBlockId())))
                                .collect(Collectors.joining(System.lineSeparator()))
                );
    }
}
