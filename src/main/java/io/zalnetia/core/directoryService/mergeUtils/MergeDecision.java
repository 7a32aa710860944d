package io.zalnetia.core.directoryService.mergeUtils;

import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;

/**
 * Result of a merge-decision function. Carries either a {@link FileHistory}, a
 * flag indicating the operation should be skipped, or nothing.
 */
public final class MergeDecision {
    private final boolean skipFlag;
    private final FileHistory metadata;

    public static MergeDecision empty() {
        return new MergeDecision(false, null);
    }

    public static MergeDecision withMetadata(FileHistory metadata) {
        return new MergeDecision(false, metadata);
    }

    public static MergeDecision skipped() {
        return new MergeDecision(true, null);
    }

    private MergeDecision(boolean skipFlag, FileHistory metadata) {
        this.skipFlag = skipFlag;
        this.metadata = metadata;
    }

    /**
     * False for both skipped and metadata-carrying decisions.
     */
    public boolean isEmpty() {
        return !skipFlag && metadata == null;
    }

    public FileHistory getMetadata() {
        return metadata;
    }

    public boolean isSkipped() {
        return skipFlag;
    }
}
