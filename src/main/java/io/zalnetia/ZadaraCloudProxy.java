package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

/**
 * Zadara object storage through its S3-compatible API.
 */
public class ZadaraCloudProxy extends CloudDriver {

    public static final String DRIVER_ID = DriverId.ZADARA.asString();

    public ZadaraCloudProxy(CloudProxyManager proxyManager) {
        super(proxyManager);
    }

    @Override
    public String getDriverId() {
        return DRIVER_ID;
    }
}
