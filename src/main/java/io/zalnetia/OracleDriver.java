/*
 * Driver that maps configured storage-class names to S3 storage classes, but forces STANDARD
 * whenever the client has caching enabled.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import software.amazon.awssdk.services.s3.model.StorageClass;

public class OracleDriver extends CloudDriver {
    /**
     * The three tier names below are matched exactly, case-sensitive, against the config's storage
     * class.
     */
    private static final String STANDARD_TIER = "Standard";
    private static final String INFREQUENT_ACCESS_TIER = "InfrequentAccess";
    private static final String ARCHIVE_TIER = "Archive";

    public static final String DRIVER_ID = DriverId.ORACLE.asString();

    public OracleDriver(CloudProxyManager proxyManager) {
        super(proxyManager);
    }

    @Override
    public String getDriverId() {
        return DRIVER_ID;
    }

    @Override
    protected StorageClass storageClassFor(CloudClientBuilder client, StorageConfig config) {
        //If cache is enabled, always use standard
        //if cache is not enabled then use the storage class from the config
        if(client.isCacheEnabled()) {
            return StorageClass.STANDARD;
        }
        // A string switch, so a null storage class throws NullPointerException. Example:
        // "InfrequentAccess" maps to STANDARD_IA, while "infrequentaccess" falls through to the
        // default.
        switch(config.getStorageClass()) {
            case STANDARD_TIER:
                return StorageClass.STANDARD;
            case INFREQUENT_ACCESS_TIER:
                return StorageClass.STANDARD_IA;
            case ARCHIVE_TIER:
                return StorageClass.GLACIER;
            default:
                // Any unlisted name, such as "Cold", ends here.
                throw new IllegalArgumentException("Invalid Oracle Storage Class");
            
        }
    }
}
