/*
 * Progress of a cache-cleaning action: a progress value and an optional error, on top of the name
 * and timestamps the base class keeps. The JSON constructor restores a stored timestamp. The other
 * constructor leaves the numeric timestamp at 0. Merges are never accepted, and mergeFrom only
 * copies the other entry's timestamp and returns false.
 */
package io.zalnetia.core.rocksdb.repository.userActions.progress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class CleanCacheProgress extends UserActionProgress<CleanCacheProgress>
{
    private final double progress;
    private final UserActionError error;

    @JsonCreator
    public CleanCacheProgress(@JsonProperty("0") String name,
                              @JsonProperty("s") long timestamp,
                              @JsonProperty("1") double progress,
                              @JsonProperty("e") UserActionError error)
    {
        super(name, timestamp);
        this.progress = progress;
        this.error = error;
    }

    public CleanCacheProgress(String name, double progress, UserActionError error)
    {
        super(name);
        this.progress = progress;
        this.error = error;
    }

    @Override
    public UserActionProgressType getType()
    {
        // The enum's JSON value "4" equals this class's JsonSubTypes name, which lets the "t"
        // property select this class when reading.
        return UserActionProgressType.CLEAN_CACHE;
    }

    @JsonProperty("1")
    public double getProgress()
    {
        return progress;
    }

    @Override
    public UserActionError getError()
    {
        return error;
    }

    @Override
    public boolean canMergeFrom(CleanCacheProgress other)
    {
        return false;
    }

    @Override
    public boolean mergeFrom(CleanCacheProgress other)
    {
        // Only the timestamp moves: progress and error are final and stay as they were.
        setTimestampMillis(other.getTimestampMillis());
        return false;
    }
}
