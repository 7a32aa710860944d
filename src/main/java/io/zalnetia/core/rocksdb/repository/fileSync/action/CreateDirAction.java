/*
 * Immutable description of creating or updating a directory, carrying its created and modified
 * times, optional content bytes and a name. JSON uses keys "1" to "4"; times are written by
 * Instant.toString and parsed back by Instant.parse, so they round-trip exactly, and a malformed
 * time string fails deserialization with DateTimeParseException.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.action;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;

public final class CreateDirAction extends JobAction {
    private final Instant createdTime;
    private final Instant modifiedTime;
    private final byte[] content;
    private final String name;

    /**
     * Times and name must be non-null, else NullPointerException; content is not checked and may
     * be null.
     */
    public CreateDirAction(
        Instant createdTime,
        Instant modifiedTime,
        byte[] content,
        String name) {

        this.createdTime = Objects.requireNonNull(createdTime);
        this.modifiedTime = Objects.requireNonNull(modifiedTime);
        this.content = content;
        this.name = Objects.requireNonNull(name);
    }

    @JsonCreator
    public CreateDirAction(
        @JsonProperty("1") String createdTime,
        @JsonProperty("2") String modifiedTime,
        @JsonProperty("3") byte[] content,
        @JsonProperty("4") String name) {

        this(
            Instant.parse(createdTime),
            Instant.parse(modifiedTime),
            content,
            name
        );
    }

    @JsonProperty("1")
    public String getCreatedTime() {
        return createdTime.toString();
    }

    @JsonProperty("2")
    public String getModifiedTime() {
        return modifiedTime.toString();
    }

    @JsonProperty("3")
    public byte[] getContent() {
        return content;
    }

    @JsonProperty("4")
    public String getName() {
        return name;
    }

    @Override
    public Type getType() {
        return Type.CREATE_DIR;
    }

    /**
     * The name doubles as the displayed path, as in CopyFileAction.
     */
    @Override
    public String getPath() {
        return name;
    }

    @JsonIgnore
    public Instant getCreatedInstant() {
        return createdTime;
    }

    @JsonIgnore
    public Instant getModifiedInstant() {
        return modifiedTime;
    }
}
