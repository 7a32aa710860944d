package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A block waiting for upload. The path is its block version id ("inode_block_version") and keys
 * the upload queue; the name is the volume it belongs to, under which the queue counts blocks and
 * bytes. The source path is the block's sequence id in the queue order, assigned on enqueue; the
 * timestamp is the version of the file the block was written for.
 */
public final class BlockInfo {
    private final String path;
    private final String name;
    private final short flags;
    private final int size;
    private final long originalSize;
    private final long timestamp;
    private String sourcePath;
    private boolean compressed;

    @JsonCreator
    public BlockInfo(@JsonProperty("1") String path,
                     @JsonProperty("2") String name,
                     @JsonProperty("3") short flags,
                     @JsonProperty("4") int size,
                     @JsonProperty("5") long originalSize,
                     @JsonProperty("6") long timestamp,
                     @JsonProperty("7") String sourcePath,
                     @JsonProperty("8") boolean compressed) {
        this.path = Objects.requireNonNull(path);
        this.name = Objects.requireNonNull(name);
        this.flags = flags;
        this.size = size;
        this.originalSize = originalSize;
        this.timestamp = timestamp;
        this.sourcePath = sourcePath;
        this.compressed = compressed;
    }

    /**
     * A block already in a cache, queued with its block flags, stored size and file version.
     */
    public BlockInfo(String path, String name, short flags, int size, long timestamp) {
        this(path, name, flags, size, size, timestamp, null, false);
    }

    /**
     * A block written to the cache with its uncompressed and stored sizes.
     */
    public BlockInfo(String path, String name, long originalSize, int size, long timestamp) {
        this(path, name, (short) 0, size, originalSize, timestamp, null, false);
    }

    @JsonProperty("1")
    public String getPath() {
        return path;
    }

    @JsonProperty("2")
    public String getName() {
        return name;
    }

    @JsonProperty("3")
    public short getFlags() {
        return flags;
    }

    @JsonProperty("4")
    public int getSize() {
        return size;
    }

    @JsonProperty("5")
    public long getOriginalSize() {
        return originalSize;
    }

    @JsonProperty("6")
    public long getTimestamp() {
        return timestamp;
    }

    @JsonProperty("7")
    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /**
     * True when the stored bytes are smaller than the original data, or once the upload queue has
     * marked the block compressed.
     */
    @JsonIgnore
    public boolean isCompressed() {
        return compressed || size < originalSize;
    }

    @JsonProperty("8")
    public boolean getCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    @JsonIgnore
    public BlockVersionId toKey() {
        return BlockVersionId.parseVersionId(path);
    }

    @Override
    public String toString() {
        return path;
    }
}
