package org.dratania.rocksdb.api;

import java.util.Objects;

import jnr.ffi.Pointer;

import org.dratania.rocksdb.internal.lib.LibRocksDB;
import org.dratania.rocksdb.internal.util.AutoPtr;
import org.dratania.rocksdb.internal.util.ErrorUtil;
import org.dratania.rocksdb.internal.util.MemUtil;
import org.dratania.rocksdb.internal.util.OpLocker;

/**
 * Queues puts, merges and deletes in native memory. Nothing reaches the database until the batch
 * is passed to RocksDB.writeBatch. Each call holds the op guard and rejects a closed batch.
 */
public final class WriteBatch extends AbstractManagedNativeReference {

    private static final String TYPE = "RocksDB.WriteBatch";

    private final RocksDB db;

    /**
     * Creates a new empty instance of {@link WriteBatch} owned by the specified database.
     *
     * @param db the parent {@link RocksDB} reference
     */
    WriteBatch(final RocksDB db) {
        // The native batch is created without the database. db is still required because guards,
        // the close lock and deregistration all go through it.
        super(createWriteBatch(Objects.requireNonNull(db)));
        this.db = db;
    }

    /**
     * Returns the number of update operations in this instance.
     *
     * @return the number of operations
     */
    public int count() {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            // Counts queued operations, not distinct keys: a put and a delete of the same key
            // count as 2.
            return LibRocksDB.INSTANCE.rocksdb_writebatch_count(nativeHandle);
        }
    }

    /**
     * <p>
     * Overwrites the value of a database entry with the given key and value pair.
     * </p>
     * <br/>
     * <p>
     * If no entry with the specified key is currently present in the default column family,
     * an entry with a copy of the provided key and value will be added.
     * </p>
     *
     * @param key   the key
     * @param value the value
     */
    public void put(final byte[] key, final byte[] value) {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            // Both buffers are released when the block ends. The native batch keeps its own copy,
            // so the caller may reuse the arrays afterwards.
            try (AutoPtr keyP = MemUtil.fromBytes(key); AutoPtr valueP = MemUtil.fromBytes(value)) {
                LibRocksDB.INSTANCE.rocksdb_writebatch_put(nativeHandle, keyP.p, key.length, valueP.p, value.length);
            }
        }
    }

    /**
     * <p>
     * Overwrites the value of a database entry with the given key and value pair.
     * </p>
     * <br/>
     * <p>
     * If no entry with the specified key is currently present in the column family,
     * an entry with a copy of the provided key and value will be added.
     * </p>
     *
     * @param columnFamilyHandle the column family where to write the value
     * @param key                the key
     * @param value              the value
     */
    public void put(final ColumnFamilyHandle columnFamilyHandle,
                    final byte[] key, final byte[] value) {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            try (AutoPtr keyP = MemUtil.fromBytes(key); AutoPtr valueP = MemUtil.fromBytes(value)) {
                // A null handle throws NullPointerException here, and the try still releases both
                // copied buffers.
                LibRocksDB.INSTANCE.rocksdb_writebatch_put_cf(nativeHandle, columnFamilyHandle.nativeHandle,
                    keyP.p, key.length, valueP.p, value.length);
            }
        }
    }

    /**
     * <p>
     * Adds a value to an existing database entry for the given key and value pair.
     * </p>
     * <br/>
     * <p>
     * If no entry with the specified key is currently present, an entry with a copy of the provided key
     * and value will be added.
     * </p>
     * <br/>
     * <p>
     * If an entry with the given key is currently present, the configured merge operator will be used to combine
     * the existing and new values.
     * </p>
     *
     * @param key   the key
     * @param value the value to be merged
     */
    public void merge(final byte[] key, final byte[] value) {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            try (AutoPtr keyP = MemUtil.fromBytes(key); AutoPtr valueP = MemUtil.fromBytes(value)) {
                // How the value combines is decided later by the merge operator configured on the
                // database, not when the value is queued.
                LibRocksDB.INSTANCE.rocksdb_writebatch_merge(nativeHandle, keyP.p, key.length, valueP.p, value.length);
            }
        }
    }

    /**
     * <p>
     * Adds a value to an existing database entry for the given key and value pair.
     * </p>
     * <br/>
     * <p>
     * If no entry with the specified key is currently present in the specified column family,
     * an entry with a copy of the provided key and value will be added.
     * </p>
     * <br/>
     * <p>
     * If an entry with the given key is currently present in the specified column family,
     * the configured merge operator will be used to combine the existing and new values.
     * </p>
     *
     * @param columnFamilyHandle the column family
     * @param key                the key to be merged
     * @param value              the value to be merged
     */
    public void merge(final ColumnFamilyHandle columnFamilyHandle,
                      final byte[] key, final byte[] value) {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            try (AutoPtr keyP = MemUtil.fromBytes(key); AutoPtr valueP = MemUtil.fromBytes(value)) {
                LibRocksDB.INSTANCE.rocksdb_writebatch_merge_cf(nativeHandle, columnFamilyHandle.nativeHandle,
                    keyP.p, key.length, valueP.p, value.length);
            }
        }
    }

    /**
     * Removes the database entry for key, if present.
     *
     * @param key the key to delete
     */
    public void delete(final byte[] key) {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            try (AutoPtr keyP = MemUtil.fromBytes(key)) {
                LibRocksDB.INSTANCE.rocksdb_writebatch_delete(nativeHandle, keyP.p, key.length);
            }
        }
    }

    /**
     * Removes the database entry for key from the specified column family, if present.
     *
     * @param columnFamilyHandle the column family to delete the key from
     * @param key                the key to delete
     */
    public void delete(final ColumnFamilyHandle columnFamilyHandle, final byte[] key) {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            try (AutoPtr keyP = MemUtil.fromBytes(key)) {
                LibRocksDB.INSTANCE.rocksdb_writebatch_delete_cf(nativeHandle, columnFamilyHandle.nativeHandle, keyP.p, key.length);
            }
        }
    }

    /**
     * Removes all the enqueued writes.
     */
    public void clear() {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            // Only empties the queue: count drops to 0 and the batch stays open for reuse.
            LibRocksDB.INSTANCE.rocksdb_writebatch_clear(nativeHandle);
        }
    }

    @Override
    public void close() {
        // Same close lock as the database's other handles, so closing does not interleave with
        // them.
        synchronized (db.getCloseLock()) {
            super.close();
        }
    }

    @Override
    protected void disposeInternal(final Pointer nativeHandle) {
        synchronized (db.getCloseLock()) {
            // Destroyed before it is removed from the database's open objects, and both happen
            // under the one lock.
            LibRocksDB.INSTANCE.rocksdb_writebatch_destroy(nativeHandle);
            this.db.removeOpenObject(this);
        }
    }

    private void checkIsOpen() {
        if (!isOwningHandle()) {
            throw new IllegalStateException("RocksDB write-batch has already been closed");
        }
    }

    /**
     * The database is not needed to build a native batch and is not passed on.
     */
    private static Pointer createWriteBatch(final RocksDB ignoredDB) {
        return ErrorUtil.checkNull(TYPE, LibRocksDB.INSTANCE.rocksdb_writebatch_create());
    }
}
