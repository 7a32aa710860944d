package io.zalnetia;

import io.zalnetia.objectStorage.credentials.CloudCredentials;

/**
 * A cloud node with its node settings (bucket, endpoint, location, storage class).
 */
public class CredentialsStorageConfig extends BaseStorageConfig {

    private final CloudCredentials credentials;

    public CredentialsStorageConfig(String id, String name, String metadataFolder, String driverId, int index, Integer fixedIndex, boolean readOnly,
                                    CloudCredentials credentials) {
        super(id, name, metadataFolder, driverId, index, fixedIndex, readOnly);
        this.credentials = credentials;
    }

    public CloudCredentials getCredentials() {
        return credentials;
    }
}
