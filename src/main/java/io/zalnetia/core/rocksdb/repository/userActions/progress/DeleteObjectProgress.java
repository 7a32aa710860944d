/*
 * Progress of an object deletion, wrapping a DeleteState. The JSON constructor restores the name,
 * timestamp and state from "0", "s" and "1".
 */
package io.zalnetia.core.rocksdb.repository.userActions.progress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.DeleteState;

public final class DeleteObjectProgress extends UserActionProgress<DeleteObjectProgress>
{
    private final DeleteState object;

    @JsonCreator
    public DeleteObjectProgress(@JsonProperty("0") String name,
                                @JsonProperty("s") long timestamp,
                                @JsonProperty("1") DeleteState object)
    {
        super(name, timestamp);
        this.object = object;
    }

    public DeleteObjectProgress(String name, DeleteState object)
    {
        super(name);
        this.object = object;
    }

    @Override
    public UserActionProgressType getType()
    {
        return UserActionProgressType.DELETE_OBJECT;
    }

    @Override
    public UserActionError getError()
    {
        // The error comes from the wrapped state, and a missing state gives null.
        return (object != null) ? object.getError() : null;
    }

    @JsonProperty("1")
    public DeleteState getObject()
    {
        return object;
    }

    @Override
    public boolean canMergeFrom(DeleteObjectProgress other)
    {
        // Always false, so no other deletion progress counts as mergeable into this one. mergeFrom
        // still copies the timestamp and reports false.
        return false;
    }

    @Override
    public boolean mergeFrom(DeleteObjectProgress other)
    {
        setTimestampMillis(other.getTimestampMillis());
        return false;
    }
}
