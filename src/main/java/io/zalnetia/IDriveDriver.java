/*
 * Driver settings for IDrive storage: every object gets the STANDARD storage class regardless of
 * client or config, tagging is switched off, and object keys come from a token-based config.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import software.amazon.awssdk.services.s3.model.StorageClass;

/**
 * IDrive driver: objects are not tagged and always use the STANDARD storage class.
 */
public class IDriveDriver extends CloudDriver {
    /**
     * Shared string identifier for this driver, taken from the IDRIVE entry of DriverId.
     */
    public static final String DRIVER_ID = DriverId.IDRIVE.asString();

    public IDriveDriver(CloudProxyManager proxyManager) {
        super(proxyManager);
    }

    @Override
    protected StorageClass storageClassFor(CloudClientBuilder client, StorageConfig config) {
        return StorageClass.STANDARD;
    }

    @Override
    protected String getObjectKey(StorageConfig config) {
        // The cast requires the config to be a TokenBasedStorageConfig; any other config type
        // throws ClassCastException here.
        return ((TokenBasedStorageConfig)config).getObjectKey();
    }

    @Override
    public String getDriverId() {
        // Computes the same string as DRIVER_ID on each call.
        return DriverId.IDRIVE.asString();
    }

    //Do not attempt to tag objects
    @Override
    protected boolean supportsTagging() {
        return false;
    }
}
