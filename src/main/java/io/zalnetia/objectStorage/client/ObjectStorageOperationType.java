/*
 * Names the kinds of object storage operations, each carrying a lowercase hyphenated label.
 */
package io.zalnetia.objectStorage.client;

import java.util.Objects;

public enum ObjectStorageOperationType {

    GET_LAST_MODIFIED("get-last-modified"),
    UPLOAD_METADATA("upload-metadata"),
    DOWNLOAD_METADATA_V0("download-metadata-v0"),
    DOWNLOAD_METADATA_V1("download-metadata-v1"),
    DOWNLOAD_METADATA_V2("download-metadata-v2"),
    DOWNLOAD_METADATA_V3("download-metadata-v3"),
    DOWNLOAD_METADATA_V4("download-metadata-v4"),
    UPLOAD_NEXT_INODE_NUMBER("upload-next-inode-number"),
    DOWNLOAD_NEXT_INODE_NUMBER("download-next-inode-number"),
    UPLOAD_FRAGMENT("upload-fragment"),
    DOWNLOAD_FRAGMENT("download-fragment"),
    UPLOAD_DATA("upload-data"),
    DOWNLOAD_DATA("download-data"),
    GET_REHYDRATE_DATA_STATE("get-rehydrate-data-state"),
    REHYDRATE_DATA("rehydrate-data"),
    DELETE("delete"),
    // Lock and Unlock operations
    LOCK("lock"),
    UNLOCK("unlock");

    private final String value;

    /**
     * A null label fails at class initialization.
     */
    ObjectStorageOperationType(String tipo) {
        this.value = Objects.requireNonNull(tipo);
    }

    /**
     * Returns the label, so UPLOAD_METADATA prints as "upload-metadata"; valueOf still needs the
     * constant name, and passing it a label throws.
     */
    @Override
    public String toString() {
        return this.value;
    }

}
