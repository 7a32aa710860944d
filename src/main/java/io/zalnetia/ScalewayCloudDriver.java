/*
 * Adapts the shared cloud driver to Scaleway. Cache-enabled requests always use ONEZONE_IA, and
 * otherwise the configured class name selects ONEZONE_IA or GLACIER.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import software.amazon.awssdk.services.s3.model.StorageClass;

public class ScalewayCloudDriver extends CloudDriver {
	
	private final static String oneZoneStorageClassName = "ONEZONE_IA";
	private final static String glacierStorageClassName = "GLACIER";
	
	public final static String driverId = DriverId.SCALEWAY.asString();
	
	public ScalewayCloudDriver(CloudProxyManager c) {
		super(c);
	};

	@Override
	protected StorageClass storageClassFor(CloudClientBuilder cloudClientBuilder, StorageConfig storageConfig) {
		if (cloudClientBuilder.isCacheEnabled()) {
			return StorageClass.ONEZONE_IA;
		}
		// Names match exactly and case-sensitively; a null name throws NullPointerException from
		// the switch, and any other name throws IllegalArgumentException.
		switch(storageConfig.getStorageClass()) {
		case oneZoneStorageClassName:
			return StorageClass.ONEZONE_IA;
		case glacierStorageClassName:
			return StorageClass.GLACIER;
		}
		throw new IllegalArgumentException("Invalid Scaleway Storage Class");
	}

	@Override
	public String getDriverId() {
		return driverId;
	}

}
