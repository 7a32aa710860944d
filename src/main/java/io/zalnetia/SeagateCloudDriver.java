/*
 * Adapts the shared cloud driver to Seagate: this provider's driver id, the standard storage class
 * for every object, and no rehydration support.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import software.amazon.awssdk.services.s3.model.StorageClass;

public class SeagateCloudDriver extends CloudDriver {
	
	public final static String driverId = DriverId.SEAGATE.asString();
	public SeagateCloudDriver(CloudProxyManager c) {
		super(c);
	};

	@Override
	public String getDriverId() {
		return driverId;
	}

	@Override
	protected StorageClass storageClassFor(CloudClientBuilder cloudClientBuilder, StorageConfig storageConfig) {
		return StorageClass.STANDARD;
	}

	@Override
	protected boolean isRehydrationSupported() {
		return false;
	}
}
