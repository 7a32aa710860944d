package io.zalnetia.core.general;

import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

/**
 * An open file: the handle id that later reads, writes, flushes and the close use, and the node
 * the file was opened on.
 */
public class ObjectStreamLease {

    private final long handleId;
    private final FileNode node;

    public ObjectStreamLease(long handleId, FileNode node) {
        this.handleId = handleId;
        this.node = node;
    }

    public long getHandleId() {
        return handleId;
    }

    public long getHandle() {
        return handleId;
    }

    public long getLeaseId() {
        return handleId;
    }

    public long getStreamId() {
        return handleId;
    }

    public FileNode getMetadata() {
        return node;
    }

    public FileNode getNode() {
        return node;
    }

    public FileNode getFileNode() {
        return node;
    }
}
