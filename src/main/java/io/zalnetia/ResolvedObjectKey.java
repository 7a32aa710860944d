package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;

/**
 * An object key resolved to its node and to the version a request asked for. The version is null
 * when the node itself is the target.
 */
public class ResolvedObjectKey {
    private final FileNode node;
    private final FileVersion version;

    public ResolvedObjectKey(FileNode node, FileVersion version) {
        this.node = node;
        this.version = version;
    }

    public FileNode getNode() {
        return node;
    }

    public FileVersion getVersion() {
        return version;
    }
}
