package io.zalnetia;

import io.zalnetia.common.Loggers;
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
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an erasure-coded object: asks as many nodes as the read quorum (k) needs, more when some
 * fail, and decodes once k blocks have arrived. The result carries the decoded data.
 */
public class DownloadDataOperation extends StorageOperation {

    private boolean encrypted = true;

    public DownloadDataOperation(DataUnit dataUnit, ResultCallback target, OperationContext context, CloudProxyManager proxyManager) {
        super(dataUnit, 5, target, context, proxyManager);
    }

    /**
     * Whether the object's blocks are encrypted; logged with failures.
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    public ObjectStorageOperationType getOperationType() {
        return ObjectStorageOperationType.DOWNLOAD_DATA;
    }

    protected Operation createOperation(LockManager connection, LockManager secondary, int index) {
        return new DownloadDataCloudOperation(this, connection, secondary, index, retryState.getAttempt(), settings.getMetadataRepository());
    }

    @Override
    protected void execute() throws InterruptedException {
        sentCount = settings.getDataReadQuorum();
        var clouds = settings.getClouds();
        List<Operation> operations = new ArrayList<>(clouds.length);
        for (int i = 0; i < clouds.length; i++) {
            var cloud = clouds[i];
            var connection = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, cloud.getId(), cloud.getDriverId());
            LockManager secondary = null;
            if (settings.getProxyCloud() != null && settings.getProxyCloud().getIndex() == i) {
                secondary = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getProxyCloud().getId(), settings.getProxyCloud().getDriverId());
            }
            operations.add(createOperation(connection, secondary, i));
        }
        restart(operations);
    }

    /**
     * Counts answers of the current attempt: k OK blocks decode the object; a block still archived
     * ends in INVALID_OBJECT_ARCHIVE_STATE; more failures than the other nodes can make up for end
     * the attempt in a retry or an ERROR; any other failure asks the next node at once.
     */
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

            if (message.isInvalidObjectArchiveState()) {
                finish(new Result(Result.Type.INVALID_OBJECT_ARCHIVE_STATE), true);
                return;
            }
            if (successCount == settings.getDataReadQuorum()) {
                Result result;
                try {
                    result = new Result(Result.Type.OK).setData(ObjectStorageCodec.readDataOnly(settings, messages, pendingOps));
                } catch (StorageCloudException e) {
                    Loggers.systemLogger.error("{} - could not decode {} (encrypted: {})", getOperationType(), settings, encrypted, e);
                    result = new Result(Result.Type.ERROR);
                }
                finish(result, true);
                return;
            }
            if (failureCount > settings.getN() - settings.getDataReadQuorum()) {
                if (!tryRetry()) {
                    finish(new Result(Result.Type.ERROR), false);
                }
                return;
            }
            if (!message.isSuccess()) {
                retryNow();
            }
        }
    }

    private void finish(Result result, boolean externally) throws InterruptedException {
        ObjectStorageCodec.runCallback(getOperationType(), target, result, callbackExecutor);
        markCancelled(externally);
    }
}
