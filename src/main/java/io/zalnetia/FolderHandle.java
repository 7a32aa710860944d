package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pairs a {@link FileNode} with a reference on the underlying {@link RefCountedFolder}; while the handle is open the
 * folder counts as referenced.
 */
public class FolderHandle {

    /**
     * The holder whose count this handle raised; close releases it exactly once.
     */
    private final RefCountedFolder folder;
    private final AtomicBoolean open;

    /**
     * Built only through RefCountedFolder.acquire, which raises the count before the handle
     * exists, so each open handle matches one increment.
     */
    protected FolderHandle(RefCountedFolder folder) {
        this.folder = folder;
        this.open = new AtomicBoolean(true);
    }

    /**
     * Idempotent: releases the underlying ref at most once, even if called multiple times or concurrently (so callers
     * never have to track whether they have already released.) Only the caller that observes the open -&gt; closed
     * transition decrements the count; any further call logs a warning.
     */
    public void close() {
        if (this.open.getAndSet(false)) {
            this.folder.release();
        } else {
            Loggers.systemLogger.warn("Folder handle already closed: {}[{}]", this.folder.getFolder().getName(), this.folder.getFolder().getId());
        }
    }

    /**
     * Still returns the folder after close; closing releases only the count.
     */
    public FileNode getFolder() {
        return this.folder.getFolder();
    }

    public boolean isOpen() {
        return this.open.get();
    }

}
