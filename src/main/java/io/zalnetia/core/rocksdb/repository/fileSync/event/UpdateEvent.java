/*
 * Common base for create and modify events, fixing getType to the Update constant that updateType
 * returns and requiring a path.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.event;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract sealed class UpdateEvent extends ActiveSyncJobEvent permits CreateEvent, ModifyEvent {
    public abstract Type.Update updateType();

    @JsonIgnore
    public abstract String getPath();

    @Override
    public Type getType() {
        return updateType();
    }
}
