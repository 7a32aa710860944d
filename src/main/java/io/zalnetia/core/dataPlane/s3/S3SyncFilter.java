package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

/**
 * Decides, while MetadataManager.visitChildren walks a folder for an S3 pass, where the walk
 * starts, where it stops and whether it goes on after a child.
 */
public interface S3SyncFilter {
    /**
     * The first child name to visit.
     */
    String startKey();

    /**
     * Matches the first child key of dirPath before which the walk stops; null never stops it.
     */
    KeyMatcher matcherFor(String dirPath);

    boolean isSynced(FileNode child);

    /**
     * A full filter takes no further child.
     */
    boolean isFull();

    boolean isDeleteOnly();

    interface KeyMatcher {
        boolean matches(String key);
    }
}
