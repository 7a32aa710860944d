package io.zalnetia;

/**
 * An on-premises node (an S3-compatible server or an SMB share) reached through its own endpoint
 * settings. Bucket, endpoint and key pair come from those settings; the node store holds the
 * certificates trusted for its HTTPS endpoints.
 */
public class S3StorageConfig extends StorageConfig {

    private final String region;
    private final StorageEndpointConfig storageConfig;
    private final CertificateStore nodeStore;

    public S3StorageConfig(String id, String name, String metadataFolder, String driverId, int index, Integer fixedIndex,
                           String region, StorageEndpointConfig storageConfig, CertificateStore nodeStore, boolean customNode) {
        super(id, name, metadataFolder, driverId, index, fixedIndex, customNode, null, storageConfig.getAccessKey(), storageConfig.getSecretKey());
        this.region = region;
        this.storageConfig = storageConfig;
        this.nodeStore = nodeStore;
    }

    public StorageEndpointConfig getStorageConfig() {
        return storageConfig;
    }

    public CertificateStore getNodeStore() {
        return nodeStore;
    }

    @Override
    public String getBucketName() {
        return storageConfig.getBucketName();
    }

    @Override
    public String getEndpoint() {
        return storageConfig.getEndpoint();
    }

    /**
     * The node's region, else the location of its endpoint settings.
     */
    @Override
    public String getRegion() {
        return region != null && !region.isEmpty() ? region : storageConfig.getLocation();
    }
}
