/*
 * Common base for delete and rename events, fixing getType to the Cleanup constant that
 * cleanupType returns and requiring a path.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.event;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract sealed class CleanupEvent extends ActiveSyncJobEvent permits DeleteEvent, RenameEvent {
    public abstract Type.Cleanup cleanupType();

    @JsonIgnore
    public abstract String getPath();

    @Override
    public Type getType() {
        return cleanupType();
    }
}
