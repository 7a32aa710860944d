package org.dratania.rocksdb.api;

import java.util.Objects;

import jnr.ffi.Pointer;

import org.dratania.rocksdb.internal.lib.LibRocksDB;
import org.dratania.rocksdb.internal.util.AutoPtr;
import org.dratania.rocksdb.internal.util.ErrorUtil;
import org.dratania.rocksdb.internal.util.MemUtil;
import org.dratania.rocksdb.internal.util.OpLocker;

/**
 * Wraps one native RocksDB iterator. Every operation holds the database's op guard from tryRunOp
 * and then checks that the handle is still owned, so a closed iterator fails with
 * IllegalStateException instead of reaching native code.
 */
public final class RocksIterator extends AbstractManagedNativeReference {
    private static final String TYPE = "RocksDB.Iterator";

    private final RocksDB db;

    /**
     * <p>
     * References a {@link RocksDB} iterator, iterating the default column family.
     * </p>
     * <br/>
     * <p>
     * The caller of this constructor can safely discard the reference to the {@link ReadOptions} instance provided as
     * it is not tracked internally by the new {@link RocksIterator} instance.
     * </p>
     *
     * @param options read options
     */
    RocksIterator(final RocksDB db, final ReadOptions options) {
        // The null checks sit inside the super call because nothing may run before it, so a null
        // db or options throws before any native iterator is created.
        super(createIterator(Objects.requireNonNull(db), Objects.requireNonNull(options)));
        // Kept for the op guard, the close lock and deregistration on dispose. The options are not
        // stored.
        this.db = db;
    }

    /**
     * <p>
     * References a {@link RocksDB} iterator, iterating a specific column family.
     * </p>
     * <br/>
     * <p>
     * The caller of this constructor can safely discard the reference to the {@link ReadOptions} instance provided as
     * it is not tracked internally by the new {@link RocksIterator} instance.
     * </p>
     *
     * @param options            read options
     * @param columnFamilyHandle the column family to iterate over
     */
    RocksIterator(final RocksDB db, final ReadOptions options, final ColumnFamilyHandle columnFamilyHandle) {
        super(createIteratorForColumnFamily(Objects.requireNonNull(db), Objects.requireNonNull(options),
                Objects.requireNonNull(columnFamilyHandle)));
        this.db = db;
    }

    /**
     * <p>
     * Returns {@code true} if the iterator is positioned at a valid key-value element.
     * </p>
     *
     * @return {@code true}, if this iterator is valid
     */
    public boolean isValid() {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            // The seek and move methods report nothing themselves, so this is how a caller learns
            // whether they landed on an element.
            return MemUtil.bool(LibRocksDB.INSTANCE.rocksdb_iter_valid(nativeHandle));
        }
    }

    /**
     * <p>
     * Positions the iterator to the first key in the database. To check if the operation was successful, call
     * {@link #isValid()} afterwards.
     * </p>
     */
    public void seekToFirst() {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            LibRocksDB.INSTANCE.rocksdb_iter_seek_to_first(nativeHandle);
        }
    }

    /**
     * <p>
     * Positions the iterator to the last key in the database. To check if the operation was successful, call
     * {@link #isValid()} afterwards.
     * </p>
     */
    public void seekToLast() {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            LibRocksDB.INSTANCE.rocksdb_iter_seek_to_last(nativeHandle);
        }
    }

    /**
     * <p>
     * Positions the iterator to the first key in the database that is greater than or equal to the specified search key.
     * To check if the operation was successful, call {@link #isValid()} afterwards.
     * </p>
     *
     * @param target The search key.
     */
    public void seek(final byte[] target) {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            // The target is copied into native memory that is released when this block ends, after
            // the seek has returned. The length passed is target.length.
            try (AutoPtr targetP = MemUtil.fromBytes(target)) {
                LibRocksDB.INSTANCE.rocksdb_iter_seek(nativeHandle, targetP.p, target.length);
            }
        }
    }

    /**
     * <p>
     * Positions the iterator to the first key in the database that is less than or equal to the specified search key.
     * To check if the operation was successful, call {@link #isValid()} afterwards.
     * </p>
     *
     * @param target The search key.
     */
    public void seekForPrev(final byte[] target) {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            try (AutoPtr targetP = MemUtil.fromBytes(target)) {
                LibRocksDB.INSTANCE.rocksdb_iter_seek_for_prev(nativeHandle, targetP.p, target.length);
            }
        }
    }

    /**
     * <p>
     * Moves this iterator to the next element. To check if the operation was successful, call {@link #isValid()} afterwards.
     * </p>
     */
    public void next() {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            LibRocksDB.INSTANCE.rocksdb_iter_next(nativeHandle);
        }
    }

    /**
     * <p>
     * Moves this iterator to the previous element. To check if the operation was successful, call {@link #isValid()} afterwards.
     * </p>
     */
    public void prev() {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            LibRocksDB.INSTANCE.rocksdb_iter_prev(nativeHandle);
        }
    }

    /**
     * Returns the current iterator key.
     *
     * @return The current iterator key
     */
    public byte[] key() {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            // Out-parameter sized for the platform's size_t, into which the native call writes the
            // key length.
            try (AutoPtr keyLenP = new AutoPtr(MemUtil.size_tLength())) {
                final Pointer keyP = LibRocksDB.INSTANCE.rocksdb_iter_key(nativeHandle, keyLenP.p);
                final int keyLen = MemUtil.getSize_t(keyLenP.p, 0L);
                // The returned pointer refers to memory held by the native iterator and is not
                // freed here. The bytes are copied into a new array while the op guard is still
                // held.
                return MemUtil.getBytes(keyP, 0L, keyLen);
            }
        }
    }

    /**
     * Returns the current iterator value.
     *
     * @return The current iterator value
     */
    public byte[] value() {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            try (AutoPtr valueLenP = new AutoPtr(MemUtil.size_tLength())) {
                final Pointer valueP = LibRocksDB.INSTANCE.rocksdb_iter_value(nativeHandle, valueLenP.p);
                final int valueLen = MemUtil.getSize_t(valueLenP.p, 0L);
                return MemUtil.getBytes(valueP, 0L, valueLen);
            }
        }
    }

    /**
     * Throws the stored error, if any. Zero errors means {@link #isValid()}
     * can be used to test whether the iterator finished successfully.
     *
     * @throws RocksDBException if errors present.
     */
    public void status() throws RocksDBException {
        try (final OpLocker.OpRun __ = db.tryRunOp()) {
            checkIsOpen();
            // Reports only the error stored in the iterator. If isValid is false and no exception
            // follows, the iteration reached its end rather than failing.
            ErrorUtil.checkError(errP -> LibRocksDB.INSTANCE.rocksdb_iter_get_error(nativeHandle, errP));
        }
    }

    @Override
    public void close() {
        // Closing under the database's close lock keeps this from interleaving with the other
        // holders of that lock, such as this database's snapshots and write batches.
        synchronized (db.getCloseLock()) {
            super.close();
        }
    }

    @Override
    protected void disposeInternal(final Pointer nativeHandle) {
        synchronized (db.getCloseLock()) {
            // The native iterator is destroyed before the object is dropped from the database's
            // open objects, and both happen under the one lock.
            LibRocksDB.INSTANCE.rocksdb_iter_destroy(nativeHandle);
            this.db.removeOpenObject(this);
        }
    }

    private void checkIsOpen() {
        if (!isOwningHandle()) {
            throw new IllegalStateException("RocksDB iterator has already been closed");
        }
    }

    private static Pointer createIterator(final RocksDB db, final ReadOptions options) {
        return ErrorUtil.checkNull(TYPE, LibRocksDB.INSTANCE.rocksdb_create_iterator(db.nativeHandle, options.nativeHandle));
    }

    private static Pointer createIteratorForColumnFamily(final RocksDB db, final ReadOptions options, final ColumnFamilyHandle columnFamilyHandle) {
        return ErrorUtil.checkNull(TYPE, LibRocksDB.INSTANCE.rocksdb_create_iterator_cf(db.nativeHandle, options.nativeHandle, columnFamilyHandle.nativeHandle));
    }
}
