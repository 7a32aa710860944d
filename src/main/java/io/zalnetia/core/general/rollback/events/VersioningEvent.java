/*
 * Event recording a version change: the previous version under "1", the new version under "2" and
 * an optional snapshot version under "3". The class-level NON_NULL setting omits "3" from the JSON
 * when it is null.
 */
package io.zalnetia.core.general.rollback.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class VersioningEvent extends Event {
    private long previousVersion;
    private final long version;
    /**
     * Boxed so that a missing key "3" reads as null rather than 0.
     */
    private final Long snapshotVersion;

    @JsonCreator
    public VersioningEvent(@JsonProperty("0") long timestamp,
                           @JsonProperty("1") long previousVersion,
                           @JsonProperty("2") long version,
                           @JsonProperty("3") Long snapshotVersion) {
        super(timestamp);
        this.previousVersion = previousVersion;
        this.version = version;
        this.snapshotVersion = snapshotVersion;
    }

    @JsonProperty("1")
    public long getPreviousVersion() {
        return previousVersion;
    }

    @JsonProperty("2")
    public long getVersion() {
        return version;
    }

    @JsonProperty("3")
    public Long getSnapshotVersion() {
        return snapshotVersion;
    }

    /**
     * Gives callers a primitive without a null check: a null snapshot yields 0, and a snapshot of
     * 42 yields 42.
     */
    @JsonIgnore
    public long getSnapshotVersionOrZero() {
        return snapshotVersion == null ? 0 : snapshotVersion;
    }

    /**
     * Of the three version fields, only previousVersion can change after construction, and none of
     * them affects equals or hashCode.
     */
    @JsonIgnore
    public void setPreviousVersion(long previousVersion) {
        this.previousVersion = previousVersion;
    }

    @Override
    public EventType getType() {
        return EventType.VERSIONING;
    }
}
