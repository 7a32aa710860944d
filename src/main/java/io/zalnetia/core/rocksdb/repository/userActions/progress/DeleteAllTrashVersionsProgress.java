/*
 * Progress of deleting every trash version, wrapping a VersionDeleteState whose error becomes this
 * entry's error. The three-argument constructor's parameters carry the JSON names "0", "s" and
 * "1". Merging is refused, and mergeFrom copies only the timestamp.
 */
package io.zalnetia.core.rocksdb.repository.userActions.progress;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.VersionDeleteState;

public final class DeleteAllTrashVersionsProgress extends UserActionProgress<DeleteAllTrashVersionsProgress>
{
    private VersionDeleteState trash;

    public DeleteAllTrashVersionsProgress(@JsonProperty("0") String name,
                                          @JsonProperty("s") long timestamp,
                                          @JsonProperty("1") VersionDeleteState trash)
    {
        super(name, timestamp);
        this.trash = trash;
    }

    public DeleteAllTrashVersionsProgress(String name, VersionDeleteState trash)
    {
        super(name);
        this.trash = trash;
    }

    @Override
    public UserActionProgressType getType()
    {
        return UserActionProgressType.DELETE_ALL_TRASH_VERSIONS;
    }

    @Override
    public UserActionError getError()
    {
        // A null state means no error.
        return (trash != null) ? trash.getError() : null;
    }

    @JsonProperty("1")
    public VersionDeleteState getTrash()
    {
        return trash;
    }

    @Override
    public boolean canMergeFrom(DeleteAllTrashVersionsProgress other)
    {
        return false;
    }

    @Override
    public boolean mergeFrom(DeleteAllTrashVersionsProgress other)
    {
        // The trash state stays as it is. Only the timestamp follows the other entry.
        setTimestampMillis(other.getTimestampMillis());
        return false;
    }
}
