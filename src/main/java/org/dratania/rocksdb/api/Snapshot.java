/*
 * Wraps a native RocksDB snapshot of the given database, taken at construction and released
 * against that same database on disposal. Both close and disposal hold the database's close lock,
 * and disposal also removes the snapshot from the database's open objects through
 * removeOpenObject.
 */
package org.dratania.rocksdb.api;

import java.util.Objects;

import jnr.ffi.Pointer;

import org.dratania.rocksdb.internal.lib.LibRocksDB;
import org.dratania.rocksdb.internal.util.ErrorUtil;

public final class Snapshot extends AbstractManagedNativeReference {

    private final static String TYPE = "RocksDB.Snapshot";

    private final RocksDB db;

    /**
     * <p>
     * References the latest snapshot of a {@link RocksDB} database.
     * </p>
     */
    Snapshot(final RocksDB db) {
        super(createSnapshot(Objects.requireNonNull(db)));
        this.db = db;
    }

    @Override
    public void close() {
        synchronized (db.getCloseLock()) {
            super.close();
        }
    }

    @Override
    protected void disposeInternal(final Pointer nativeHandle) {
        synchronized (db.getCloseLock()) {
            // Releasing needs the owning database's handle as well as the snapshot's own, which is
            // why the db field is kept.
            LibRocksDB.INSTANCE.rocksdb_release_snapshot(db.nativeHandle, nativeHandle);
            this.db.removeOpenObject(this);
        }
    }

    private static Pointer createSnapshot(final RocksDB db) {
        return ErrorUtil.checkNull(TYPE, LibRocksDB.INSTANCE.rocksdb_create_snapshot(db.nativeHandle));
    }
}
