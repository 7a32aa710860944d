package io.zalnetia;

import io.zalnetia.objectStorage.credentials.BucketNameSettings;
import io.zalnetia.objectStorage.credentials.TencentCredentials;

/**
 * A Tencent COS node: the bucket settings and the secret-id login.
 */
public class SecretStorageConfig extends CredentialsStorageConfig {

    private final TencentCredentials secretCredentials;

    public SecretStorageConfig(String id, String name, String metadataFolder, String driverId, int index, Integer fixedIndex, boolean readOnly,
                               BucketNameSettings credentials, TencentCredentials secretCredentials) {
        super(id, name, metadataFolder, driverId, index, fixedIndex, readOnly, credentials);
        this.secretCredentials = secretCredentials;
    }

    public TencentCredentials getSecretCredentials() {
        return secretCredentials;
    }

    public BucketNameSettings getStorageSettings() {
        return (BucketNameSettings) getCredentials();
    }

    /**
     * The COS bucket the node's folders live in.
     */
    public String getSecretValue() {
        return getStorageSettings().getBucketName();
    }
}
