package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the open {@link FolderHandle}s on a folder. The ephemeral pool of the folder cache evicts an entry only when
 * nothing holds a handle on it.
 */
public class RefCountedFolder {
    private final FileNode folder;
    private final AtomicInteger refCount;

    public RefCountedFolder(FileNode folder) {
        this.folder = folder;
        // Starts at zero, so a new holder counts as unreferenced and can be evicted until the
        // first acquire.
        this.refCount = new AtomicInteger(0);
    }

    public FileNode getFolder() {
        return this.folder;
    }

    public boolean isUnreferenced() {
        return this.refCount.get() == 0;
    }

    public FolderHandle acquire() {
        this.refCount.incrementAndGet();
        return new FolderHandle(this);
    }

    public void release() {
        // There is no floor at zero; each FolderHandle calls this at most once.
        this.refCount.decrementAndGet();
    }
}
