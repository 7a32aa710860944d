package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import software.amazon.awssdk.services.s3.model.StorageClass;

/**
 * MinIO driver: objects are not tagged and always use the STANDARD storage class.
 */
public class MinioDriver extends CloudDriver {
    /**
     * Used as this driver's identifier, the same value getDriverId returns.
     */
    public static final String DRIVER_ID = DriverId.MINIO.asString();

    public MinioDriver(CloudProxyManager proxyManager) {
        super(proxyManager);
    }

    //Always use standard storage-class.
    @Override
    protected StorageClass storageClassFor(CloudClientBuilder client, StorageConfig config) {
        // The config's storage class is ignored.
        return StorageClass.STANDARD;
    }
    
    @Override
    public String getDriverId() {
        return DRIVER_ID;
    }

    //Do not attempt to tag objects
    @Override
    protected boolean supportsTagging() {
        return false;
    }

}
