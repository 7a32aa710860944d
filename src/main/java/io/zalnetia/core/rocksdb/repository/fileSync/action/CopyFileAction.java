/*
 * Immutable description of one file copy, built through createWithSize or createUnsized in code
 * and through the numbered-key JSON constructor when deserialized. Timestamps are held as Instant
 * fields but travel in JSON as ISO-8601 strings, written by Instant.toString and read back by
 * Instant.parse, so a value round-trips unchanged. A size of -1 marks an unknown size, which
 * isSizeKnown reports as false.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.action;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;

public final class CopyFileAction extends JobAction {
    private final String sourcePath;
    private final Instant createdTime;
    private final Instant modifiedTime;
    private final long size;
    private final byte[] content;
    private final String name;

    public static CopyFileAction createWithSize(
        String sourcePath,
        Instant createdTime,
        Instant modifiedTime,
        long size,
        byte[] content,
        String name) {
        // Rejecting negatives keeps a known size from being confused with the -1 unknown marker.
        if (size < 0) {
            throw new IllegalArgumentException("Invalid source file size - must be non-negative");
        }

        return new CopyFileAction(
            sourcePath, createdTime, modifiedTime, size, content, name
        );
    }

    public static CopyFileAction createUnsized(
        String sourcePath,
        Instant createdTime,
        Instant modifiedTime,
        byte[] content,
        String name) {
        // -1 is the unknown-size sentinel; isSizeKnown returns false for it.
        return new CopyFileAction(
            sourcePath, createdTime, modifiedTime, -1, content, name
        );
    }

    /**
     * Null checks cover every field except content, which may be null; size is not checked here,
     * so the JSON path can store any value.
     */
    private CopyFileAction(
        String sourcePath,
        Instant createdTime,
        Instant modifiedTime,
        long size,
        byte[] content,
        String name) {

        this.sourcePath = Objects.requireNonNull(sourcePath);
        this.createdTime = Objects.requireNonNull(createdTime);
        this.modifiedTime = Objects.requireNonNull(modifiedTime);
        this.size = size;
        this.content = content;
        this.name = Objects.requireNonNull(name);
    }

    /**
     * A malformed timestamp string makes Instant.parse throw DateTimeParseException and
     * deserialization fails; a JSON size below -1 is accepted and simply reads as unknown.
     */
    @JsonCreator
    public CopyFileAction(
        @JsonProperty("1") String sourcePath,
        @JsonProperty("2") String createdTime,
        @JsonProperty("3") String modifiedTime,
        @JsonProperty("4") long size,
        @JsonProperty("5") byte[] content,
        @JsonProperty("6") String name) {

        this(
            sourcePath,
            Instant.parse(createdTime),
            Instant.parse(modifiedTime),
            size,
            content,
            name
        );
    }

    @JsonProperty("1")
    public String getSourcePath() {
        return sourcePath;
    }

    @JsonProperty("2")
    public String getCreatedTime() {
        return createdTime.toString();
    }

    @JsonProperty("3")
    public String getModifiedTime() {
        return modifiedTime.toString();
    }

    @JsonProperty("4")
    public long getSize() {
        return size;
    }

    @JsonProperty("5")
    public byte[] getContent() {
        return content;
    }

    @JsonProperty("6")
    public String getName() {
        return name;
    }

    @Override
    public Type getType() {
        return Type.COPY_FILE;
    }

    /**
     * The file name, not sourcePath, serves as the displayed path.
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

    @JsonIgnore
    public boolean isSizeKnown() {
        return size >= 0;
    }
}
