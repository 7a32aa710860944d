package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

/**
 * Wasabi object storage through its S3-compatible API.
 */
public class WasabiCloudProxy extends CloudDriver {

    public static final String DRIVER_ID = DriverId.WASABI.asString();

    public WasabiCloudProxy(CloudProxyManager proxyManager) {
        super(proxyManager);
    }

    @Override
    public String getDriverId() {
        return DRIVER_ID;
    }
}
