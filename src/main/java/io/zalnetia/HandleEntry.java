/*
 * Keeps a folder in the ephemeral pool of FolderCache, wrapped in a new RefCountedFolder whose
 * count starts at zero, so eviction can skip the entry while handles on it are open.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.Objects;

/** Entry of the ephemeral pool; holds the folder in a {@link RefCountedFolder}. */
public class HandleEntry implements Keyed {
    private final String key;
    private final RefCountedFolder holder;

    public HandleEntry(FileNode folder) {
        this(CacheKeys.cacheKey(folder.getNamespaceId(), folder.getInode()), folder);
    }

    /**
     * Each entry creates its own holder, so handles acquired from a different holder for the same
     * folder are not counted here.
     */
    public HandleEntry(String key, FileNode folder) {
        this.key = Objects.requireNonNull(key);
        this.holder = new RefCountedFolder(Objects.requireNonNull(folder));
    }

    public String getCacheKey() {
        return this.key;
    }

    public FileNode getFolder() {
        return this.holder.getFolder();
    }

    public RefCountedFolder getHolder() {
        return this.holder;
    }

    @Override
    public Object getKey() {
        return this.getCacheKey();
    }
}
