package io.zalnetia;

import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.client.OperationContext;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

/**
 * Reads an erasure-coded metadata fragment the way DownloadDataOperation reads data; each block
 * must carry the fragment's write proof (its original size).
 */
public class DownloadFragmentOperation extends DownloadDataOperation {

    private boolean uploadedByOldVersion;

    public DownloadFragmentOperation(DataUnit dataUnit, ResultCallback target, OperationContext context, CloudProxyManager proxyManager) {
        super(dataUnit, target, context, proxyManager);
    }

    public void setUploadedByOldVersion(boolean uploadedByOldVersion) {
        this.uploadedByOldVersion = uploadedByOldVersion;
    }

    @Override
    public ObjectStorageOperationType getOperationType() {
        return ObjectStorageOperationType.DOWNLOAD_FRAGMENT;
    }

    @Override
    protected Operation createOperation(LockManager connection, LockManager secondary, int index) {
        return new DownloadFragmentCloudOperation(this, connection, secondary, index, retryState.getAttempt());
    }

    @Override
    public String toString() {
        return super.toString() + (uploadedByOldVersion ? " (old version)" : "");
    }
}
