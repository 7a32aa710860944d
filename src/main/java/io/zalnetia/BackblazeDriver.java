/*
 * Adapts the shared cloud driver to Backblaze. It always asks for the STANDARD storage class,
 * reads the access key from a token-based config and reports the Backblaze driver id. It also
 * returns false from isDirectAccess.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import software.amazon.awssdk.services.s3.model.StorageClass;

public class BackblazeDriver extends CloudDriver {
    public static final String driverId = DriverId.BACKBLAZE.asString();

    public BackblazeDriver(CloudProxyManager cloudProxyManager) {
        super(cloudProxyManager);
    }

    @Override
    protected StorageClass resolveStorageClass(CloudClientBuilder cloudClientBuilder, StorageConfig storageConfig) {
        // The builder and the config are ignored.
        return StorageClass.STANDARD;
    }

    @Override
    protected String resolveKey(StorageConfig storageConfig) {
        // A config that is not a TokenBasedStorageConfig throws ClassCastException here.
        TokenBasedStorageConfig keyPairStorageConfig = (TokenBasedStorageConfig)storageConfig;
        return keyPairStorageConfig.getKey();
    }

    @Override
    public String getDriverId() {
        return DriverId.BACKBLAZE.asString();
    }

    @Override
    protected boolean isDirectAccess() {
        return false;
    }
}
