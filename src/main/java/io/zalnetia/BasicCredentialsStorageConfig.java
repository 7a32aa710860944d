package io.zalnetia;

import io.zalnetia.objectStorage.credentials.AzureClientSecretCredentials;
import io.zalnetia.objectStorage.credentials.CloudCredentials;

/**
 * An Azure node: the storage account settings and the client-secret login.
 */
public class BasicCredentialsStorageConfig extends CredentialsStorageConfig {

    private final AzureClientSecretCredentials basicCredentials;

    public BasicCredentialsStorageConfig(String id, String name, String metadataFolder, String driverId, int index, Integer fixedIndex, boolean readOnly,
                                         CloudCredentials credentials, AzureClientSecretCredentials basicCredentials) {
        super(id, name, metadataFolder, driverId, index, fixedIndex, readOnly, credentials);
        this.basicCredentials = basicCredentials;
    }

    public AzureClientSecretCredentials getBasicCredentials() {
        return basicCredentials;
    }
}
