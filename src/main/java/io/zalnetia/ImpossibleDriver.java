/*
 * Driver settings for this provider: storage class is always STANDARD, tagging is off, and the
 * identifier comes from DriverId.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import software.amazon.awssdk.services.s3.model.StorageClass;

public class ImpossibleDriver extends CloudDriver {
    /**
     * Computed once from DriverId; getDriverId returns this value.
     */
    public static final String DRIVER_ID = DriverId.IMPOSSIBLE.asString();

    public ImpossibleDriver(CloudProxyManager proxyManager) {
        super(proxyManager);
    }

    @Override
    public String getDriverId() {
        // Returns the shared constant instead of recomputing it.
        return DRIVER_ID;
    }

    @Override
    protected StorageClass storageClassFor(CloudClientBuilder client, StorageConfig config) {
        return StorageClass.STANDARD; //All objects use the Standard storage-class
    }
    //Do not attempt to tag objects
    @Override
    protected boolean supportsTagging() {
        return false;
    }
}
