/*
 * Keeps a folder in the persistent pool of FolderCache under its cache key (namespace id and inode
 * joined by an underscore), with no reference counting.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.Objects;

/** Entry of the persistent pool. */
public class FolderEntry implements Keyed {
    private final String key;
    private final FileNode folder;

    /**
     * Builds the key through CacheKeys, so it matches the keys FolderCache uses for its lookups by
     * namespace and inode.
     */
    public FolderEntry(FileNode folder) {
        this(CacheKeys.cacheKey(folder.getNamespaceId(), folder.getInode()), folder);
    }

    public FolderEntry(String key, FileNode folder) {
        this.key = Objects.requireNonNull(key);
        this.folder = Objects.requireNonNull(folder);
    }

    public String getCacheKey() {
        return this.key;
    }

    public FileNode getFolder() {
        return this.folder;
    }

    @Override
    public Object getKey() {
        return this.getCacheKey();
    }
}
