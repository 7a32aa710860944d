package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import software.amazon.awssdk.services.s3.model.StorageClass;

public class AwsStorageClassResolver extends CloudDriver {

    public static final String driverId = DriverId.AWS.asString();

    public AwsStorageClassResolver(CloudProxyManager proxyManager) {
        super(proxyManager);
    }

    @Override
    public String getDriverId() {
        return driverId;
    }

    @Override
    protected StorageClass resolveStorageClass(CloudClientBuilder clientBuilder, StorageConfig storageConfig) {
        // Cache-enabled builders always get STANDARD, whatever storage class the config names.
        if(clientBuilder.isCacheEnabled())
            return StorageClass.STANDARD;

        final var storageClass = StorageClass.fromValue(storageConfig.getStorageClass());
        // A null result is rejected rather than passed on as a storage class.
        if (storageClass == null)
            throw new IllegalArgumentException("Invalid S3 Storage Class");
        return storageClass;
    }
}
