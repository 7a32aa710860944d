package org.dratania.rocksdb.api;

import jnr.ffi.Pointer;

import org.dratania.rocksdb.internal.lib.LibRocksDB;

import static org.dratania.rocksdb.internal.util.ErrorUtil.checkNull;

/**
 * Block-based table format with an optional filter policy and an optional LRU block cache. The
 * filter policy passes into the native options; the cache is released together with them.
 */
public final class BlockBasedTableOptions extends TableFormatOptions {

    private static final String TYPE = "RocksDB.BlockBasedTableOptions";
    private static final String CACHE_TYPE = "RocksDB.LRUCache";

    public static final class Builder {
        private BloomFilter filterPolicy = null;
        private Long lruBlockCacheCapacity = null;

        public Builder setFilterPolicy(final BloomFilter filterPolicy) {
            this.filterPolicy = filterPolicy;
            return this;
        }

        public Builder setLRUBlockCacheCapacity(final long capacityInBytes) {
            this.lruBlockCacheCapacity = capacityInBytes;
            return this;
        }

        public BlockBasedTableOptions build() {
            final Pointer options = checkNull(TYPE, LibRocksDB.INSTANCE.rocksdb_block_based_options_create());
            Pointer cache = null;
            try {
                if (filterPolicy != null) {
                    LibRocksDB.INSTANCE.rocksdb_block_based_options_set_filter_policy(options, filterPolicy.nativeHandle);
                    filterPolicy.transferOwnership();
                }
                if (lruBlockCacheCapacity != null) {
                    cache = checkNull(CACHE_TYPE, LibRocksDB.INSTANCE.rocksdb_cache_create_lru(lruBlockCacheCapacity));
                    LibRocksDB.INSTANCE.rocksdb_block_based_options_set_block_cache(options, cache);
                }
            } catch (Throwable t) {
                LibRocksDB.INSTANCE.rocksdb_block_based_options_destroy(options);
                throw t;
            }
            return new BlockBasedTableOptions(options, cache, lruBlockCacheCapacity);
        }
    }

    private final Pointer cache;
    private final Long lruBlockCacheCapacity;

    private BlockBasedTableOptions(final Pointer nativeHandle, final Pointer cache, final Long lruBlockCacheCapacity) {
        super(nativeHandle);
        this.cache = cache;
        this.lruBlockCacheCapacity = lruBlockCacheCapacity;
    }

    public Long getLRUBlockCacheCapacity() {
        return lruBlockCacheCapacity;
    }

    @Override
    protected void disposeInternal(final Pointer nativeHandle) {
        LibRocksDB.INSTANCE.rocksdb_block_based_options_destroy(nativeHandle);
        if (cache != null) {
            LibRocksDB.INSTANCE.rocksdb_cache_destroy(cache);
        }
    }
}
