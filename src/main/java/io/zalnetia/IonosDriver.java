package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import software.amazon.awssdk.services.s3.model.StorageClass;

/**
 * IONOS driver: objects are not tagged and always use the STANDARD storage class.
 */
public class IonosDriver extends CloudDriver {
    public static final String DRIVER_ID = DriverId.IONOS.asString();

    public IonosDriver(CloudProxyManager proxyManager) {
        super(proxyManager);
    }

    //always use standard storage-class
    @Override
    protected StorageClass storageClassFor(CloudClientBuilder client, StorageConfig config) {
        // The config's storage class is ignored.
        return StorageClass.STANDARD;
    }
    
    @Override
    public String getDriverId() {
        return DRIVER_ID;
    }

    @Override
    protected boolean supportsTagging() {
        return false; //Do not attempt to tag objects
    }

}
