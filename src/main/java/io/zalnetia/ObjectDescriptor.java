/*
 * Describes one object to be stored: its name and ID, the block metadata it belongs to, whether it
 * is encrypted and with which key, its upload mode, and how its storage key is formed. The size is
 * read from the metadata rather than held separately, so the metadata must be present for getSize.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.objectStorage.client.UploadMode;

import javax.crypto.SecretKey;

public class ObjectDescriptor {

    private boolean encrypted;
    private final String objectName;
    private final String objectId;
    private SecretKey secretKey;
    private final boolean prefixed;
    private final BlockMetadata metadata;

    private UploadMode uploadMode;

    public ObjectDescriptor(boolean encrypted, String objectName, String objectId, SecretKey secretKey, BlockMetadata metadata, boolean prefixed, UploadMode uploadMode) {
        this.encrypted = encrypted;
        this.objectName = objectName;
        this.objectId = objectId;
        this.secretKey = secretKey;
        this.metadata = metadata;
        this.prefixed = prefixed;
        this.uploadMode = uploadMode;
    }

    /**
     * Leaves encrypted false and the secret key and upload mode null.
     */
    public ObjectDescriptor(String objectName, String objectId, BlockMetadata metadata, boolean prefixed) {
        this.objectName = objectName;
        this.objectId = objectId;
        this.metadata = metadata;
        this.prefixed = prefixed;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getObjectId() {
        return objectId;
    }

    public long getSize() {
        return metadata.getSize();
    }

    public BlockMetadata getMetadata() {
        return metadata;
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    public UploadMode getUploadMode() {
        return uploadMode;
    }

    public boolean isPrefixed() {
        return prefixed;
    }

    /**
     * Unprefixed objects take the metadata's key prefix, a dot and the ID, so prefix "p1" with ID
     * "abc" gives "p1.abc". Prefixed objects ignore the metadata prefix and put the fixed "ag."
     * before the ID, giving "ag.abc".
     */
    public String getStorageKey() {
        if (!prefixed) {
            return metadata.getKeyPrefix() + "." + objectId;
        } else {
            return "ag." + objectId;
        }
    }
}
