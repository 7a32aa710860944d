package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.storageService.cache.CacheInstance;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thrown by a block sync whose write errors can be retried on another cache. It carries the
 * blocks that did flush, by version, and the number of failed writes per cache.
 */
public class BlockMappingException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient Map<Integer, BlockMetadata> syncedBlocks;
    private final transient Map<CacheInstance, AtomicInteger> writeErrors;

    public BlockMappingException(Map<Integer, BlockMetadata> syncedBlocks, Map<CacheInstance, AtomicInteger> writeErrors) {
        super("Blocks could not be written to " + writeErrors.size() + " cache(s)");
        this.syncedBlocks = syncedBlocks;
        this.writeErrors = writeErrors;
    }

    public Map<Integer, BlockMetadata> getSyncedBlocks() {
        return syncedBlocks;
    }

    public Map<CacheInstance, AtomicInteger> getWriteErrors() {
        return writeErrors;
    }
}
