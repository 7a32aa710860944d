/*
 * Bundles a namespace id, an Inode and a file version, and prints them for logs as inode.version
 * with the inode's key passed through AesEncryption.encodeKey, or null when no key is set.
 */
package io.zalnetia.core.nitritedb.migration.repository.dataUploadOracle;

import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.AesEncryption;

public record OldSyncedFileVersion(
        String namespaceId,
        Inode inode,
        Long fileVersion
) {

    @Override
    public String toString() {
        return "[" +
                "inode.version=" + inode + "." + fileVersion +
                ", key=" + ((inode.getKey() == null) ? "null" : AesEncryption.encodeKey(inode.getKey())) +
                "]";
    }
}
