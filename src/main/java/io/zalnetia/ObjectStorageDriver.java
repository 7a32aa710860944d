package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

/**
 * Google Cloud Storage through its S3-compatible XML API (HMAC keys).
 */
public class ObjectStorageDriver extends CloudDriver {

    public static final String DRIVER_ID = DriverId.GOOGLE.asString();

    public ObjectStorageDriver(CloudProxyManager proxyManager) {
        super(proxyManager);
    }

    @Override
    public String getDriverId() {
        return DRIVER_ID;
    }

    @Override
    protected boolean supportsTagging() {
        return false;
    }
}
