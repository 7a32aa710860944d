package org.dratania.rocksdb.api;

import jnr.ffi.Pointer;

/**
 * A native reference created by and registered with an open RocksDB (iterators, snapshots, write
 * batches). The database closes every one still open when it is closed itself.
 */
public abstract class AbstractManagedNativeReference extends AbstractImmutableNativeReference {

    protected AbstractManagedNativeReference(final Pointer nativeHandle) {
        super(nativeHandle);
    }
}
