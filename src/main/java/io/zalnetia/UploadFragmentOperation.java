/*
 * Encodes one fragment's bytes into per-cloud pieces, passes them to
 * ObjectStorageCodec.writeFragments under the fragment id and container, then sends each piece to
 * its cloud through UploadFragmentCloudOperation. OK is reported once successful answers reach
 * cloud count minus fault tolerance. More failures than the tolerance, or answers from every cloud
 * without reaching the threshold, lead to tryRetry and then to ERROR. A smaller non-zero number of
 * failures retries at once.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.OperationContext;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.ConnectionFactory;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UploadFragmentOperation extends StorageOperation {
    private final String fragmentId;

    /**
     * Cleared after encoding, so it holds the raw bytes only until the first execute.
     */
    private byte[] fragmentData;
    private int successThreshold;

    public UploadFragmentOperation(DataUnit metadata, ResultCallback target, OperationContext context,
                                   CloudProxyManager proxyManager, byte[] fragmentData, String fragmentId) {
        super(metadata, 5, target, context, proxyManager);

        // A null fragmentData already throws here, so the requireNonNull below cannot fire for it;
        // fragmentId is checked only by requireNonNull.
        if (metadata.getContainerId() == null || metadata.getDataKey() == null || fragmentData == null
                || !(metadata.getCloudCount() == 1 || metadata.getCloudCount() == 4)) {

            throw new RuntimeException("UploadFragmentOperation: a required argument is null");
        }

        this.fragmentData = Objects.requireNonNull(fragmentData);
        this.fragmentId = Objects.requireNonNull(fragmentId);
    }

    @Override
    public ObjectStorageOperationType getOperationType() {
        return ObjectStorageOperationType.UPLOAD_FRAGMENT;
    }

    @Override
    protected void execute() throws InterruptedException {
        try {
            // Both values are cloud count minus fault tolerance, for example 3 of 4.
            sentCount = settings.getCloudCount() - settings.getFaultTolerance();
            successThreshold = settings.getCloudCount() - settings.getFaultTolerance();

            var allCloudFragments = ObjectStorageCodec.writeData(settings, fragmentData);

            fragmentData = null; // be nice to the GC

            // Fragments are written through the codec before any cloud task is built; a
            // StorageCloudException anywhere in this block is logged and reported as ERROR.
            ObjectStorageCodec.writeFragments(fragmentId, allCloudFragments, settings.getContainerId());

            var clouds = settings.getClouds();
            List operations = new ArrayList<>(settings.getCloudCount());

            for (int i = 0; i < clouds.length; i++) {
                var cloud = clouds[i];
                var cloudDestination = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, cloud.getId(), cloud.getDriverId());
                LockManager cloudDestinationProxy = null;
                if (settings.getProxyCloud() != null && settings.getProxyCloud().getIndex() == i) {
                    cloudDestinationProxy = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getProxyCloud().getId(), settings.getProxyCloud().getDriverId());
                }
                // Piece i goes to cloud i along with the current attempt number.
                operations.add(new UploadFragmentCloudOperation(this, cloudDestination, cloudDestinationProxy, i, retryState.getAttempt(), allCloudFragments.get(i)));
            }

            restart(operations);
        } catch (StorageCloudException rex) {
            Loggers.systemLogger.error("!!! could not start execution of fragment upload !!!", rex);
            ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
        }
    }

    @Override
    protected void executeOn(StorageResponse message, int attempt) throws InterruptedException {
        synchronized (this) {
            if (cancelled || attempt != retryState.getAttempt()) {
                return;
            }

            // successCount counts recorded answers and indexes messages; failureCount counts
            // successful ones.
            messages[successCount] = message;
            ++successCount;

            if (message.isSuccess()) {
                ++failureCount;
            }

            if (message.isTimedOut() || message.isError() || message.isUnreachable()) {
                ++timeoutCount;
            }

            // With four clouds and tolerance one, the third successful answer reports OK and
            // cancels the operation.
            if (successThreshold == failureCount) {
                ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.OK), callbackExecutor);
                markCancelled(true);
                return;
            }

            // Both branches return, so the immediate retry below is not also requested.
            if (timeoutCount > settings.getFaultTolerance() || successCount == settings.getCloudCount()) {
                if (!tryRetry()) {
                    ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
                    markCancelled(false);
                }
                return;
            }

            // Any failure within tolerance triggers retryNow rather than waiting for the remaining
            // answers.
            if (timeoutCount > 0) {
                retryNow();
            }
        }
    }
}
