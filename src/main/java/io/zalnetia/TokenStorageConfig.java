package io.zalnetia;

import io.zalnetia.objectStorage.credentials.CloudCredentials;
import io.zalnetia.objectStorage.credentials.IbmServiceCredentials;

/**
 * An IBM Cloud Object Storage node: the node settings and the API-key login.
 */
public class TokenStorageConfig extends CredentialsStorageConfig {

    private final IbmServiceCredentials tokenCredentials;

    public TokenStorageConfig(String id, String name, String metadataFolder, String driverId, int index, Integer fixedIndex, boolean readOnly,
                              CloudCredentials credentials, IbmServiceCredentials tokenCredentials) {
        super(id, name, metadataFolder, driverId, index, fixedIndex, readOnly, credentials);
        this.tokenCredentials = tokenCredentials;
    }

    public IbmServiceCredentials getTokenCredentials() {
        return tokenCredentials;
    }
}
