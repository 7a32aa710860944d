package io.zalnetia;

import io.zalnetia.client.model.CloudConfigInfo;
import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.credentials.AzureClientSecretCredentials;
import io.zalnetia.objectStorage.credentials.BackblazeCredentials;
import io.zalnetia.objectStorage.credentials.BackblazeProviderCredentialsEntry;
import io.zalnetia.objectStorage.credentials.BucketNameSettings;
import io.zalnetia.objectStorage.credentials.CloudCredentials;
import io.zalnetia.objectStorage.credentials.GoogleServiceAccountKey;
import io.zalnetia.objectStorage.credentials.IDriveCredentials;
import io.zalnetia.objectStorage.credentials.IDriveProviderCredentialsEntry;
import io.zalnetia.objectStorage.credentials.IbmServiceCredentials;
import io.zalnetia.objectStorage.credentials.OracleCredentials;
import io.zalnetia.objectStorage.credentials.OvhCredentials;
import io.zalnetia.objectStorage.credentials.OvhCredentialsEntry;
import io.zalnetia.objectStorage.credentials.ProviderCredentials;
import io.zalnetia.objectStorage.credentials.S3Credentials;
import io.zalnetia.objectStorage.credentials.TencentCredentials;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the storage configuration of a public-cloud volume node from the node's cloud settings and
 * its provider's credentials. Each credential kind gives the configuration class its driver reads.
 */
public final class VolumeFactory {

    private VolumeFactory() {
    }

    /**
     * Returns null when the node has no cloud settings, its cloud is unknown, or the provider holds
     * no credentials for the node's bucket.
     */
    public static BaseStorageConfig createVolume(CloudConfigInfo node, ProviderCredentials credentials, int index) {
        CloudCredentials conf = node.getConf();
        if (conf == null || credentials == null) {
            return null;
        }
        DriverId driver = DriverId.fromString(conf.getCloudId());
        if (driver == null) {
            return null;
        }
        String id = node.getProviderId();
        String bucket = node.getBucketId();
        String metadataBucket = node.getMetadataBucketId();
        String driverId = driver.asString();
        Integer fixedIndex = node.getFixedNodeIndex();

        return switch (credentials) {
            case S3Credentials c ->
                    new StorageConfig(id, bucket, metadataBucket, driverId, index, fixedIndex, false, conf, c.getAccessKey(), c.getSecretKey());
            case OracleCredentials c ->
                    new StorageConfig(id, bucket, metadataBucket, driverId, index, fixedIndex, false, conf, c.getCustomerSecretKeyId(), c.getCustomerSecretKey());
            case AzureClientSecretCredentials c ->
                    new BasicCredentialsStorageConfig(id, bucket, metadataBucket, driverId, index, fixedIndex, false, conf, c);
            case GoogleServiceAccountKey c ->
                    new KeyPairStorageConfig(id, bucket, metadataBucket, driverId, index, fixedIndex, false, conf, c);
            case IbmServiceCredentials c ->
                    new TokenStorageConfig(id, bucket, metadataBucket, driverId, index, fixedIndex, false, conf, c);
            case TencentCredentials c when conf instanceof BucketNameSettings settings ->
                    new SecretStorageConfig(id, bucket, metadataBucket, driverId, index, fixedIndex, false, settings, c);
            case OvhCredentials c -> {
                Map<String, OvhCredentialsEntry> byBucket = new HashMap<>();
                if (c.getCredentialsPerVolume() != null) {
                    c.getCredentialsPerVolume().forEach(e -> byBucket.put(e.getBucketId(), e));
                }
                yield new MappedCredentialsStorageConfig(id, bucket, metadataBucket, driverId, index, fixedIndex, false, conf, byBucket);
            }
            case BackblazeCredentials c -> {
                BackblazeProviderCredentialsEntry e = c.getCredentialsPerVolume() == null ? null
                        : c.getCredentialsPerVolume().stream().filter(x -> bucket != null && bucket.equals(x.getBucketId())).findFirst().orElse(null);
                yield e == null ? null
                        : new TokenBasedStorageConfig(id, bucket, metadataBucket, driverId, index, fixedIndex, false, conf, e.getApplicationKeyId(), e.getApplicationKey());
            }
            case IDriveCredentials c -> {
                IDriveProviderCredentialsEntry e = c.getCredentialsPerVolume() == null ? null
                        : c.getCredentialsPerVolume().stream().filter(x -> bucket != null && bucket.equals(x.getBucketId())).findFirst().orElse(null);
                yield e == null ? null
                        : new TokenBasedStorageConfig(id, bucket, metadataBucket, driverId, index, fixedIndex, false, conf, e.getAccessKey(), e.getSecretKey());
            }
            default -> null;
        };
    }
}
