/*
 * Common base for the seven user-action progress types, serialized polymorphically. The "t"
 * property that getType writes selects the subclass on read, so each enum constant's JSON value
 * must equal its subtype's JsonSubTypes name. It keeps a name, an epoch-millisecond timestamp
 * written to JSON as "s", and separate timestamp text from FileNames.progressName that never
 * reaches JSON. Subclasses supply the type, the error, and canMergeFrom and mergeFrom, typed to
 * their own class through the self-referencing parameter T.
 */
package io.zalnetia.core.rocksdb.repository.userActions.progress;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.zalnetia.FileNames;

import java.time.Instant;
import java.util.Objects;

/**
 * The type id is read from "t", which getType already writes, so Jackson adds no extra property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
              include = JsonTypeInfo.As.EXISTING_PROPERTY,
              property = "t")
@JsonSubTypes({
                      @JsonSubTypes.Type(value = DownloadObjectProgress.class, name = "1"),
                      @JsonSubTypes.Type(value = RehydrateObjectProgress.class, name = "2"),
                      @JsonSubTypes.Type(value = DeleteObjectProgress.class, name = "3"),
                      @JsonSubTypes.Type(value = CleanCacheProgress.class, name = "4"),
                      @JsonSubTypes.Type(value = RollbackVolumeProgress.class, name = "5"),
                      @JsonSubTypes.Type(value = DeleteTrashProgress.class, name = "6"),
                      @JsonSubTypes.Type(value = DeleteAllTrashVersionsProgress.class, name = "7")
              })
public sealed abstract class UserActionProgress<T extends UserActionProgress<T>>
        permits DownloadObjectProgress, RehydrateObjectProgress, DeleteObjectProgress, CleanCacheProgress,
                RollbackVolumeProgress, DeleteTrashProgress, DeleteAllTrashVersionsProgress
{
    private final String name;
    private long timestamp;
    // Not tied to the numeric timestamp: updateTimestamp and setTimestampText change only this
    // text, and setTimestampMillis changes only the number.
    private String timestampText;

    protected UserActionProgress(String name)
    {
        this.name = Objects.requireNonNull(name);
        // timestamp stays 0 here, and only the text stamp is set from the current time.
        updateTimestamp();
    }

    protected UserActionProgress(String name, long timestamp)
    {
        this.name = Objects.requireNonNull(name);
        this.timestamp = timestamp;
        // Even when restoring, the text stamp comes from the current time rather than from
        // timestamp, so the two can differ.
        updateTimestamp();
    }

    @JsonProperty("t")
    public abstract UserActionProgressType getType();

    @JsonProperty("e")
    public abstract UserActionError getError();

    @JsonIgnore
    public String getErrorMessage()
    {
        var error = getError();
        // Delegates to UserActionError.toString, so the message is the error type's format filled
        // in with the detail.
        return (error != null) ? error.toString() : null;
    }

    @JsonProperty("s")
    public long getTimestampMillis()
    {
        return timestamp;
    }

    @JsonIgnore
    public void setTimestampMillis(long timestamp)
    {
        this.timestamp = timestamp;
    }

    @JsonIgnore
    public Instant getTimestamp()
    {
        // Built from the numeric timestamp, which is 0, the epoch, for entries made with the
        // name-only constructor.
        return Instant.ofEpochMilli(timestamp);

    }

    @JsonProperty("0")
    public final String getName()
    {
        return name;
    }

    @JsonIgnore
    public final String getTimestampText()
    {
        return timestampText;
    }

    @JsonIgnore
    public final Instant getTimestampInstant()
    {
        // Parses the text stamp, which can differ from the number getTimestamp uses.
        return FileNames.parseProgressInstant(timestampText);

    }

    @JsonIgnore
    public final void updateTimestamp()
    {
        this.timestampText = FileNames.progressName(Instant.now());
    }

    @JsonIgnore
    public final void setTimestampText(String timestampText)
    {
        // Null is rejected, so timestampText is never null after construction.
        this.timestampText = Objects.requireNonNull(timestampText);
    }

    // T ties each merge to the subclass's own type, so a download progress can only be offered
    // another download progress.
    @JsonIgnore
    public abstract boolean canMergeFrom(T progress);

    @JsonIgnore
    public abstract boolean mergeFrom(T progress);
}
