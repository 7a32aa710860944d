package org.dratania.rocksdb.api;

import jnr.ffi.Pointer;

import org.dratania.rocksdb.internal.lib.LibRocksDB;

import static org.dratania.rocksdb.internal.util.ErrorUtil.checkNull;

/**
 * A full Bloom filter policy. Once handed to BlockBasedTableOptions, the table options own it and
 * closing this object does nothing.
 */
public final class BloomFilter extends AbstractImmutableNativeReference {

    private static final String TYPE = "RocksDB.BloomFilter";

    private final double bitsPerKey;

    public BloomFilter(final double bitsPerKey) {
        super(checkNull(TYPE, LibRocksDB.INSTANCE.rocksdb_filterpolicy_create_bloom_full(bitsPerKey)));
        this.bitsPerKey = bitsPerKey;
    }

    public double getBitsPerKey() {
        return bitsPerKey;
    }

    /**
     * Called when the table options take ownership of the policy.
     */
    void transferOwnership() {
        disOwnNativeHandle();
    }

    @Override
    protected void disposeInternal(final Pointer nativeHandle) {
        LibRocksDB.INSTANCE.rocksdb_filterpolicy_destroy(nativeHandle);
    }
}
