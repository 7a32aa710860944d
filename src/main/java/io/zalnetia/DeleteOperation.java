package io.zalnetia;

import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.ConnectionFactory;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.client.OperationContext;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes an object's block from every node. It succeeds once every node has answered OK (a
 * missing block counts as deleted); any failure retries the attempt, and ERROR comes when the
 * retries run out.
 */
public class DeleteOperation extends StorageOperation {

    public DeleteOperation(DataUnit dataUnit, ResultCallback target, OperationContext context, CloudProxyManager proxyManager) {
        super(dataUnit, 5, target, context, proxyManager);
    }

    @Override
    public ObjectStorageOperationType getOperationType() {
        return ObjectStorageOperationType.DELETE;
    }

    @Override
    protected void execute() throws InterruptedException {
        var clouds = settings.getClouds();
        sentCount = clouds.length;
        List<Operation> operations = new ArrayList<>(clouds.length);
        for (int i = 0; i < clouds.length; i++) {
            var cloud = clouds[i];
            var connection = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, cloud.getId(), cloud.getDriverId());
            LockManager secondary = null;
            if (settings.getProxyCloud() != null && settings.getProxyCloud().getIndex() == i) {
                secondary = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getProxyCloud().getId(), settings.getProxyCloud().getDriverId());
            }
            operations.add(new DeleteDataCloudOperation(this, connection, secondary, i, retryState.getAttempt()));
        }
        restart(operations);
    }

    @Override
    protected void executeOn(StorageResponse message, int attempt) throws InterruptedException {
        synchronized (this) {
            if (cancelled || attempt != retryState.getAttempt()) {
                return;
            }
            messages[successCount + failureCount] = message;
            if (message.isSuccess()) {
                ++successCount;
            } else {
                ++failureCount;
            }
            if (successCount == settings.getN()) {
                ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.OK), callbackExecutor);
                markCancelled(true);
            } else if (successCount + failureCount == settings.getN()) {
                if (!tryRetry()) {
                    ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
                    markCancelled(false);
                }
            }
        }
    }
}
