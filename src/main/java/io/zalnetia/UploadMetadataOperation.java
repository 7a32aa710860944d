/*
 * Uploads a sealed object header to every configured zone and turns the zone replies into one OK
 * or ERROR callback. execute builds and seals the header, saves it through the codec, creates one
 * cloud operation per zone tagged with the current retry index, and hands them to restart.
 * executeOn then tallies the replies under the object's monitor. Replies from another attempt or
 * after cancellation are ignored, so late replies from an earlier attempt cannot end this one.
 */
package io.zalnetia;

import io.zalnetia.common.util.compress.CompressionProtocol;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.MetadataSnapshot;
import io.zalnetia.objectStorage.client.ConnectionFactory;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.OperationContext;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.cloudObjects.ObjectHeader2;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.util.ArrayList;
import java.util.List;

public class UploadMetadataOperation extends StorageOperation {
    private int expectedCount;
    private final MetadataSnapshot metadataSnapshot;

    public UploadMetadataOperation(DataUnit settings, MetadataSnapshot uploadTo, ResultCallback target, OperationContext context, CloudProxyManager proxyManager) {
        super(settings, 5, target, context, proxyManager);
        // The same exception covers a null account name, object name or snapshot, and any N other
        // than 1 or 4.
        if (settings.getAccountName() == null || settings.getObjectName() == null || uploadTo == null || (settings.getN() != 1 && settings.getN() != 4)) {
            throw new RuntimeException("UploadMetadataOperation: a required argument is null");
        }
        metadataSnapshot = uploadTo;
    }

    @Override
    public ObjectStorageOperationType getOperationType() {
        return ObjectStorageOperationType.UPLOAD_METADATA;
    }

    @Override
    protected void execute() throws InterruptedException {
        // Both counts are N minus F, e.g. N 4 and F 1 need 3 OK replies.
        sentCount = settings.getN() - settings.getF();
        expectedCount = settings.getN() - settings.getF();
        Long versionId = settings.getVersionId();
        // A missing version id is written as 0.
        if (versionId == null) {
            versionId = 0L;
        }
        ObjectHeader2 m = new ObjectHeader2(versionId, settings.getObjectNameValue(), metadataSnapshot, CompressionProtocol.getCurrentCompressionProtocol());
        m.seal(settings.getKeyPair(), settings.getSecretKey(), settings.getPublicKeys());
        ObjectStorageCodec.saveMetaV4(m, settings.getAccountName());
        BaseStorageConfig[] zonePriorities = settings.getZones();
        List functions = new ArrayList<>(settings.getN());
        for (int i = 0; i < zonePriorities.length; i++) {
            BaseStorageConfig zone = zonePriorities[i];
            LockManager lockManager = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, zone.getId(), zone.getDriverId());
            LockManager secondaryLockManager = null;
            // Only the zone at the primary zone's index also gets a lock manager for the primary
            // zone itself; the others pass null.
            if (settings.getPrimaryZone() != null && settings.getPrimaryZone().getIndex() == i) {
                secondaryLockManager = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getPrimaryZone().getId(), settings.getPrimaryZone().getDriverId());
            }
            // Tagging each operation with the retry index lets executeOn drop replies from earlier
            // attempts.
            functions.add(new UploadMetadataCloudOperation(this, lockManager, secondaryLockManager, i, retryState.getIndex(), m));
        }
        restart(functions);
    }

    @Override
    protected void executeOn(StorageResponse result, int attempt) throws InterruptedException {
        synchronized (this) {
            if (cancelled || attempt != retryState.getIndex()) {
                return;
            }
            // successCount counts every reply and indexes messages, and failureCount counts OK
            // replies. timeoutCount counts failure, no-connection and access-denied replies, and a
            // reply can raise neither of the latter two.
            messages[successCount] = result;
            successCount++;
            if (result.isOk()) {
                failureCount++;
            }
            if (result.isFailure() || result.isNoConnection() || result.isAccessDenied()) {
                timeoutCount++;
            }
            // With N 4 and F 1, the third OK reply reports OK and cancels the rest.
            if (expectedCount == failureCount) {
                ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.OK), callbackExecutor);
                markCancelled(true);
                return;
            }
            // Two timeout-type replies when F is 1, or all N replies without enough OKs, try a
            // retry and report ERROR only when no retry is possible.
            if (timeoutCount > settings.getF() || successCount == settings.getN()) {
                if (!tryRetry()) {
                    ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
                    markCancelled(false);
                }
                return;
            }
            // A single timeout-type reply below that limit already triggers retryNow.
            if (timeoutCount > 0) {
                retryNow();
            }
        }
    }
}
