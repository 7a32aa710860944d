/*
 * Holds the metadata of one stored block: its key, position and length, creation and last-access
 * times, compression flag and checksum. Jackson writes and reads it under the short property names
 * "1" to "7". The name field is never serialized; it is filled either by the full constructor or
 * later through setKey.
 */
package io.zalnetia.core.rocksdb.repository.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;

import java.util.Objects;

public class BlockMetadata extends KeyBearing {
    private String name;
    private final String key;
    private final long offset;
    private final long size;
    private final long createdAt;
    private final long lastAccess;
    private final boolean compressed;
    private final String checksum;

    /**
     * Only constructor that sets name; the JSON constructor below leaves it null.
     */
    public BlockMetadata(final String name, final String key, final long offset, final long size, final long createdAt, final long lastAccess, final boolean compressed, final String checksum) {
        this.name = name;
        this.key = key;
        this.offset = offset;
        this.size = size;
        this.createdAt = createdAt;
        this.lastAccess = lastAccess;
        this.compressed = compressed;
        this.checksum = checksum;
    }

    /**
     * Rebuilds an instance from JSON; name stays null here until setKey is called.
     */
    @JsonCreator
    public BlockMetadata(
            @JsonProperty("1") final String key,
            @JsonProperty("2") final long offset,
            @JsonProperty("3") final long size,
            @JsonProperty("4") final long createdAt,
            @JsonProperty("5") final long lastAccess,
            @JsonProperty("6") final boolean compressed,
            @JsonProperty("7") final String checksum) {
        this.key = key;
        this.offset = offset;
        this.size = size;
        this.createdAt = createdAt;
        this.lastAccess = lastAccess;
        this.compressed = compressed;
        this.checksum = checksum;
    }

    /**
     * Ignored by Jackson, so the name never reaches the stored JSON and has to be supplied again
     * after reading.
     */
    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonProperty("1")
    public String getKey() {
        return key;
    }

    @JsonProperty("2")
    public long getOffset() {
        return offset;
    }

    @JsonProperty("3")
    public long getSize() {
        return size;
    }

    @JsonProperty("4")
    public long getCreatedAt() {
        return createdAt;
    }

    @JsonProperty("5")
    public long getLastAccess() {
        return lastAccess;
    }

    @JsonProperty("6")
    public boolean isCompressed() {
        return compressed;
    }

    @JsonProperty("7")
    public String getChecksum() {
        return checksum;
    }

    /**
     * Writes the given value into name, not into the final key field. A null throws
     * NullPointerException and a non-String value throws ClassCastException.
     */
    @Override
    protected void setKey(final Object key) {
        this.name = (String) Objects.requireNonNull(key);
    }
}
