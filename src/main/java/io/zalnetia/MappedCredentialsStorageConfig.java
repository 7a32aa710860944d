package io.zalnetia;

import io.zalnetia.objectStorage.credentials.CloudCredentials;
import io.zalnetia.objectStorage.credentials.OvhCredentialsEntry;

import java.util.Map;

/**
 * A node whose login differs per volume folder (OVH): the credentials are looked up by the
 * folder name.
 */
public class MappedCredentialsStorageConfig extends CredentialsStorageConfig {

    private final Map<String, OvhCredentialsEntry> credentialsByName;

    public MappedCredentialsStorageConfig(String id, String name, String metadataFolder, String driverId, int index, Integer fixedIndex, boolean readOnly,
                                          CloudCredentials credentials, Map<String, OvhCredentialsEntry> credentialsByName) {
        super(id, name, metadataFolder, driverId, index, fixedIndex, readOnly, credentials);
        this.credentialsByName = Map.copyOf(credentialsByName);
    }

    public Map<String, OvhCredentialsEntry> getCredentialsByName() {
        return credentialsByName;
    }
}
