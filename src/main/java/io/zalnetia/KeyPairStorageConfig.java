package io.zalnetia;

import io.zalnetia.objectStorage.credentials.CloudCredentials;
import io.zalnetia.objectStorage.credentials.GoogleServiceAccountKey;

/**
 * A Google Cloud Storage node: the node settings and the service-account key.
 */
public class KeyPairStorageConfig extends CredentialsStorageConfig {

    private final GoogleServiceAccountKey keyPairCredentials;

    public KeyPairStorageConfig(String id, String name, String metadataFolder, String driverId, int index, Integer fixedIndex, boolean readOnly,
                                CloudCredentials credentials, GoogleServiceAccountKey keyPairCredentials) {
        super(id, name, metadataFolder, driverId, index, fixedIndex, readOnly, credentials);
        this.keyPairCredentials = keyPairCredentials;
    }

    public GoogleServiceAccountKey getKeyPairCredentials() {
        return keyPairCredentials;
    }
}
