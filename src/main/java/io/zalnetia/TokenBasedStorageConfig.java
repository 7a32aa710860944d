package io.zalnetia;

import io.zalnetia.objectStorage.credentials.CloudCredentials;

/**
 * An S3 node whose key pair is given per volume (Backblaze, IDrive): the key id names the
 * volume's own client.
 */
public class TokenBasedStorageConfig extends StorageConfig {

    public TokenBasedStorageConfig(String id, String name, String metadataFolder, String driverId, int index, Integer fixedIndex, boolean readOnly,
                                   CloudCredentials credentials, String keyId, String key) {
        super(id, name, metadataFolder, driverId, index, fixedIndex, readOnly, credentials, keyId, key);
    }

    public String getKey() {
        return getAccessKey();
    }

    public String getObjectKey() {
        return getAccessKey();
    }
}
