/*
 * Requests rehydration of one data unit from every cloud through RehydrateDataCloudOperation tasks
 * and reports once the expected number of successful answers has arrived. Answers are recorded
 * under the operation's monitor; late answers from older attempts or after cancellation are
 * dropped. Exceeding the fault tolerance in timed-out answers, or hearing from every cloud without
 * enough successes, leads to tryRetry and then to ERROR.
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
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.util.ArrayList;
import java.util.List;

public class RehydrateDataOperation extends StorageOperation {
    private int requiredSuccessCount;

    public RehydrateDataOperation(DataUnit metadata, ResultCallback target, OperationContext context, CloudProxyManager proxyManager) {
        super(metadata, 5, target, context, proxyManager);

        // Only one or four clouds, with a container id and a data key, pass this check.
        if (metadata.getContainerId() == null || metadata.getDataKey() == null || !(metadata.getCloudCount() == 1 || metadata.getCloudCount() == 4)) {
            throw new RuntimeException("RehydrateDataOperation: a required argument is null");
        }
    }

    @Override
    public ObjectStorageOperationType getOperationType() {
        return ObjectStorageOperationType.REHYDRATE_DATA;
    }

    @Override
    protected void execute() throws InterruptedException {
        sentCount = settings.getCloudCount();
        // Fixed per attempt from settings and compared with the tally of successful answers.
        requiredSuccessCount = settings.getExpectedSuccessCount();

        var clouds = settings.getClouds();
        List operations = new ArrayList<>(settings.getCloudCount());

        for (int i = 0; i < clouds.length; i++) {
            var cloud = clouds[i];
            var cloudDestination = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, cloud.getId(), cloud.getDriverId());
            LockManager cloudDestinationProxy = null;
            if (settings.getProxyCloud() != null && settings.getProxyCloud().getIndex() == i) {
                cloudDestinationProxy = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getProxyCloud().getId(), settings.getProxyCloud().getDriverId());
            }
            operations.add(new RehydrateDataCloudOperation(this, cloudDestination, cloudDestinationProxy, i, retryState.getAttempt()));
        }

        restart(operations);
    }

    @Override
    protected void executeOn(StorageResponse response, int attempt) throws InterruptedException {
        synchronized (this) {
            if (cancelled || attempt != retryState.getAttempt()) {
                return;
            }

            // successCount is the running number of recorded answers and the next free slot in
            // messages.
            messages[successCount] = response;
            ++successCount;

            if (response.isSuccess()) {
                ++failureCount;
            }

            if (response.isTimedOut() || response.isError() || response.isUnreachable()) {
                ++timeoutCount;
            }

            // When successes reach the expected count, the result is built from every recorded
            // message, and cancelling stops later answers from being counted.
            if (requiredSuccessCount == failureCount) {
                ObjectStorageCodec.runCallback(getOperationType(), target, buildAllSucceededResult(), callbackExecutor);
                markCancelled(true);
                return;
            }

            // tryRetry is consulted only once the tolerance is exceeded or every cloud has
            // answered; ERROR goes out when it declines.
            if ((timeoutCount > settings.getFaultTolerance() || successCount == settings.getCloudCount()) && !tryRetry()) {
                ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
                markCancelled(false);
            }
        }
    }

    private Result buildAllSucceededResult() {
        // The flag turns false as soon as any successful answer reports it is not rehydrated,
        // while failed answers and empty slots leave it alone; for example, successes reporting
        // true, true, false give false.
        boolean allSucceeded = true;
        for (var message : messages) {
            if (message == null) {
                continue;
            }
            if (message.isSuccess() && !message.isRehydrated()) {
                allSucceeded = false;
                break;
            }
        }
        // The outcome is carried on the result through setLocked.
        return new Result()
                .setLocked(allSucceeded);
    }
}
