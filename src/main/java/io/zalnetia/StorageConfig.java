package io.zalnetia;

import io.zalnetia.objectStorage.credentials.BucketEndpointSettings;
import io.zalnetia.objectStorage.credentials.BucketNameSettings;
import io.zalnetia.objectStorage.credentials.CloudCredentials;

/**
 * A node reached through the S3 API: bucket, endpoint, region and storage class come from the
 * node settings, the access key pair from the provider's login.
 */
public class StorageConfig extends CredentialsStorageConfig {

    private final String accessKey;
    private final String secretKey;

    public StorageConfig(String id, String name, String metadataFolder, String driverId, int index, Integer fixedIndex, boolean readOnly,
                         CloudCredentials credentials, String accessKey, String secretKey) {
        super(id, name, metadataFolder, driverId, index, fixedIndex, readOnly, credentials);
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getBucketName() {
        return switch (getCredentials()) {
            case BucketEndpointSettings settings -> settings.getBucketName();
            case BucketNameSettings settings -> settings.getBucketName();
            case null, default -> null;
        };
    }

    /**
     * The S3 endpoint URL, or null for the SDK's default endpoint of the region.
     */
    public String getEndpoint() {
        return getCredentials() instanceof BucketEndpointSettings settings ? settings.getEndpoint() : null;
    }

    /**
     * The region (the location id), or null.
     */
    public String getRegion() {
        var credentials = getCredentials();
        return credentials == null || credentials.getLocation() == null ? null : credentials.getLocation().getLocationId();
    }

    public String getStorageClass() {
        return getCredentials() == null ? null : getCredentials().getStorageClass();
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
