/*
 * Creates a native read-options handle through a one-field Builder, optionally bound to a
 * Snapshot, and keeps that Snapshot so getSnapshot can return it.
 */
package org.dratania.rocksdb.api;

import jnr.ffi.Pointer;

import org.dratania.rocksdb.internal.lib.LibRocksDB;

import static org.dratania.rocksdb.internal.util.ErrorUtil.checkNull;

public class ReadOptions extends AbstractImmutableNativeReference
{
    private static final String TYPE = "RocksDB.ReadOptions";

    public static ReadOptions defaultOptions()
    {
        return new Builder().build();
    }

    public static final class Builder
    {
        private Snapshot snapshot = null;

        public Builder setSnapshot(Snapshot snapshot)
        {
            this.snapshot = snapshot;
            return this;
        }

        public ReadOptions build()
        {
            return new ReadOptions(snapshot);
        }
    }

    /**
     * Holds the Snapshot given to the builder; this class never closes it.
     */
    private final Snapshot snapshot;

    private ReadOptions(Snapshot snapshot)
    {
        super(createOptions(snapshot));
        this.snapshot = snapshot;
    }

    public Snapshot getSnapshot()
    {
        return snapshot;
    }

    @Override
    protected void disposeInternal(Pointer nativeHandle)
    {
        // Only the read options handle is destroyed; the snapshot it refers to is left to its
        // owner.
        LibRocksDB.INSTANCE.rocksdb_readoptions_destroy(nativeHandle);
    }

    private static Pointer createOptions(Snapshot snapshot)
    {
        Pointer nativeHandle = checkNull(TYPE, LibRocksDB.INSTANCE.rocksdb_readoptions_create());
        // With no snapshot, the native read options keep their default behaviour.
        if (snapshot != null)
        {
            LibRocksDB.INSTANCE.rocksdb_readoptions_set_snapshot(nativeHandle, snapshot.nativeHandle);
        }
        return nativeHandle;
    }
}
