/*
 * Progress of a trash deletion, wrapping a TransferProgress whose status serves as this entry's
 * error. Merging is refused, and mergeFrom copies only the timestamp.
 */
package io.zalnetia.core.rocksdb.repository.userActions.progress;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.TransferProgress;

public final class DeleteTrashProgress extends UserActionProgress<DeleteTrashProgress>
{
    private TransferProgress trash;

    public DeleteTrashProgress(@JsonProperty("0") String name,
                               @JsonProperty("s") long timestamp,
                               @JsonProperty("1") TransferProgress trash)
    {
        super(name, timestamp);
        this.trash = trash;
    }

    public DeleteTrashProgress(String name, TransferProgress trash)
    {
        super(name);
        this.trash = trash;
    }

    @Override
    public UserActionProgressType getType()
    {
        return UserActionProgressType.DELETE_TRASH;
    }

    @Override
    public UserActionError getError()
    {
        // The transfer's status is returned as the error. A null transfer gives null.
        return (trash != null) ? trash.getStatus() : null;
    }

    @JsonProperty("1")
    public TransferProgress getTrash()
    {
        return trash;
    }

    @Override
    public boolean canMergeFrom(DeleteTrashProgress other)
    {
        return false;
    }

    @Override
    public boolean mergeFrom(DeleteTrashProgress other)
    {
        setTimestampMillis(other.getTimestampMillis());
        return false;
    }
}
