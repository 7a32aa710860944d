package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.objectStorage.client.UploadMode;

import java.util.Objects;

/**
 * The upload settings a block was stored with: how many parallel parts and which upload mode.
 * Rehydration and re-upload reuse them.
 */
public class CacheEntry {
    private final short concurrency;
    private final UploadMode uploadMode;

    public CacheEntry(short concurrency, UploadMode uploadMode) {
        this.concurrency = concurrency;
        this.uploadMode = Objects.requireNonNull(uploadMode);
    }

    /** The settings recorded on the block, with the default mode when it has none. */
    public CacheEntry(BlockMetadata block) {
        this(block.getConcurrency(), block.getUploadMode() != null ? block.getUploadMode() : UploadMode.getDefault());
    }

    public short getConcurrency() {
        return concurrency;
    }

    public UploadMode getUploadMode() {
        return uploadMode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheEntry other && concurrency == other.concurrency && uploadMode == other.uploadMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(concurrency, uploadMode);
    }

    @Override
    public String toString() {
        return "CacheEntry[concurrency=" + concurrency + ", uploadMode=" + uploadMode + "]";
    }
}
