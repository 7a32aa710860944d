/*
 * Fans one state query out to every configured cloud, one RehydrateStateOperation per cloud index,
 * and collects the answers under the operation's monitor. Answers from an earlier attempt, or that
 * arrive after cancellation, are dropped. Once successful answers equal the expected success
 * count, buildRehydrationResult folds the recorded messages into one status and the callback runs.
 * Too many timed-out or failed answers, or every cloud answering without reaching the count, hands
 * control to tryRetry, and ERROR is reported only when no retry is left.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.ConnectionFactory;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.OperationContext;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks every cloud for the rehydration state of one data unit and folds the answers into a single
 * COMPLETED, IN_PROGRESS, UNDONE or NOT_EXIST status.
 */
public class GetRehydrateDataStateOperation extends StorageOperation {
    /**
     * Copied from settings.getExpectedSuccessCount() on each execute and compared with the tally
     * of successful answers.
     */
    private int requiredSuccessCount;

    public GetRehydrateDataStateOperation(DataUnit metadata, ResultCallback target, OperationContext context, CloudProxyManager proxyManager) {
        super(metadata, 5, target, context, proxyManager);

        // Only one or four clouds are accepted, along with a non-null container id and data key;
        // every rejected case throws with the same message.
        if (metadata.getContainerId() == null || metadata.getDataKey() == null || !(metadata.getCloudCount() == 1 || metadata.getCloudCount() == 4)) {
            throw new RuntimeException("GetRehydrateDataStateOperation: a required argument is null");
        }
    }

    @Override
    public ObjectStorageOperationType getOperationType() {
        return ObjectStorageOperationType.GET_REHYDRATE_DATA_STATE;
    }

    @Override
    protected void execute() throws InterruptedException {
        // sentCount is the full cloud count because every cloud gets a request.
        sentCount = settings.getCloudCount();
        requiredSuccessCount = settings.getExpectedSuccessCount();

        var clouds = settings.getClouds();
        List operations = new ArrayList<>(settings.getCloudCount());

        for (int i = 0; i < clouds.length; i++) {
            var cloud = clouds[i];
            var cloudDestination = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, cloud.getId(), cloud.getDriverId());
            LockManager cloudDestinationProxy = null;
            // Only the cloud whose index matches the proxy cloud's index gets a second connection
            // for the proxy; all others get null.
            if (settings.getProxyCloud() != null && settings.getProxyCloud().getIndex() == i) {
                cloudDestinationProxy = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getProxyCloud().getId(), settings.getProxyCloud().getDriverId());
            }
            // Each per-cloud task carries the current attempt number so its answer can be matched
            // against retryState later.
            operations.add(new RehydrateStateOperation(this, cloudDestination, cloudDestinationProxy, i, retryState.getAttempt()));
        }

        restart(operations);
    }

    @Override
    protected void executeOn(StorageResponse response, int cloudIndex) throws InterruptedException {
        synchronized (this) {
            // The second parameter is compared with the current attempt number, so a late answer
            // from a superseded attempt is ignored rather than counted.
            if (cancelled || cloudIndex != retryState.getAttempt()) {
                return;
            }

            // successCount counts every recorded answer and is also the next free slot in
            // messages; failureCount below counts only answers whose isSuccess is true.
            messages[successCount] = response;
            ++successCount;

            if (response.isSuccess()) {
                ++failureCount;
            }

            if (response.isTimedOut() || response.isError() || response.isUnreachable()) {
                ++timeoutCount;
            }

            // With four clouds and an expected count of three, the third successful answer ends
            // the operation here, and the cancelled check above then drops any answer still
            // outstanding.
            if (requiredSuccessCount == failureCount) {
                ObjectStorageCodec.runCallback(getOperationType(), target, buildRehydrationResult(), callbackExecutor);
                markCancelled(true);
                return;
            }

            // With four clouds and tolerance one, two timed-out answers exceed the tolerance, or
            // four answers may arrive without enough successes; either way tryRetry is asked first
            // and ERROR goes out only if it returns false.
            if ((timeoutCount > settings.getFaultTolerance() || successCount == settings.getCloudCount()) && !tryRetry()) {
                ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
                markCancelled(false);
            }
        }
    }

    private Result buildRehydrationResult() {
        // A single cloud needs one COMPLETED answer; several clouds need the minimal success
        // count.
        int requiredCount = settings.getCloudCount() > 1 ? settings.getMinimalSuccessCount() : 1;
        int completedCount = 0;
        int inProgressCount = 0;
        int undoneCount = 0;
        int notApplicableCount = 0;
        Instant completedAt = null;

        // Slots never filled stay null, and failed answers or answers without a status are
        // skipped; any state other than the three named ones counts as not applicable.
        for (var message : messages) {
            if (message != null && message.isSuccess() && message.getRehydrationStatus() != null) {
                if (message.getRehydrationStatus().getState() == RehydrationState.COMPLETED) {
                    completedCount++;
                    // Among COMPLETED answers, the earliest timestamp is kept.
                    if (completedAt == null || message.getRehydrationStatus().getTimestamp().isBefore(completedAt)) {
                        completedAt = message.getRehydrationStatus().getTimestamp();
                    }
                } else if (message.getRehydrationStatus().getState() == RehydrationState.IN_PROGRESS) {
                    inProgressCount++;
                } else if (message.getRehydrationStatus().getState() == RehydrationState.UNDONE) {
                    undoneCount++;
                } else {
                    notApplicableCount++;
                }
            }
        }

        // Precedence is enough COMPLETED, then any IN_PROGRESS, then UNDONE. For example, with
        // minimal count two, the answers COMPLETED, IN_PROGRESS and UNDONE give IN_PROGRESS. With
        // no usable answers at all, both counts are zero and the result is UNDONE.
        if (completedCount >= requiredCount) {
            return new Result().setCloudObject(new RehydrationStatus(RehydrationState.COMPLETED, completedAt));
        }
        if (inProgressCount > 0) {
            return new Result().setCloudObject(new RehydrationStatus(RehydrationState.IN_PROGRESS, null));
        }
        // Clouds that all answer "rehydration does not apply" (no archive class) give NOT_EXIST.
        return new Result().setCloudObject(new RehydrationStatus(notApplicableCount > 0 && undoneCount == 0 ? RehydrationState.NOT_EXIST : RehydrationState.UNDONE, null));
    }
}
