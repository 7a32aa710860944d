/*
 * Wraps a native RocksDB database reached through jnr-ffi, giving column families, point reads and
 * writes, merges, iterators, snapshots, write batches and compaction. open lists the column
 * families stored at the path, or uses only "default" when none are reported. It builds parallel
 * native arrays of family names and of per-family options taken from the provider, opens them all
 * at once, and maps each returned handle by its name. Every data method first takes an OpLocker
 * run through tryRunOp under closeLock, so close can wait for running operations. Once they
 * finish, close frees open iterators, snapshots and batches, then column family handles, the
 * database and the shared default options. Families missing at open are created on demand by
 * getColumnFamily.
 */
package org.dratania.rocksdb.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jnr.ffi.Pointer;
import jnr.ffi.byref.PointerByReference;

import org.dratania.rocksdb.api.callbacks.ColumnFamilyOptionsProvider;
import org.dratania.rocksdb.internal.lib.LibRocksDB;
import org.dratania.rocksdb.internal.util.AutoPtr;
import org.dratania.rocksdb.internal.util.ErrorUtil;
import org.dratania.rocksdb.internal.util.MemUtil;
import org.dratania.rocksdb.internal.util.OpLocker;

public final class RocksDB extends AbstractImmutableNativeReference {

  /**
   * The only family opened when listing the path reports zero families.
   */
  public static final String DEFAULT_COLUMN_FAMILY_NAME = "default";

  // Set once a database has been opened, so the library is loaded and its thread pools may run.
  private static volatile boolean opened;

  /**
   * Asked for options for every family at open, and again whenever getColumnFamily creates a new
   * family.
   */
  private final ColumnFamilyOptionsProvider cfOptionsProvider;
  /**
   * Keyed by the name each handle reports; a concurrent map because getColumnFamily and
   * dropColumnFamily change it while other threads read it.
   */
  private final ConcurrentMap<String, ColumnFamilyHandle> cfHandles;
  /**
   * Used by every overload that takes no ReadOptions; owned by this instance and closed only after
   * the native database is closed.
   */
  private final ReadOptions commonReadOptions;
  private final WriteOptions commonWriteOptions;
  // This lock is used to ensure that close() is performed safely.
  private final Object closeLock;
  // Tracks running operations so that close() can wait until they have completed.
  private final OpLocker opLocker;
  /**
   * Iterators, snapshots and write batches handed out by this database; disposal closes whatever
   * is still here.
   */
  private final Set<AbstractManagedNativeReference> openObjects;

  /**
   * Same as the overload below, with Options.defaultOptions() as database options.
   */
  public static RocksDB open(final String dbPath, final ColumnFamilyOptionsProvider cfOptionsProvider)
      throws RocksDBException {
    return open(Options.defaultOptions(), dbPath, cfOptionsProvider);
  }

  public static RocksDB open(final Options dbOptions, final String dbPath,
                             final ColumnFamilyOptionsProvider cfOptionsProvider) throws RocksDBException {
    final RocksDB db;
    try (final AutoPtr numCfP = new AutoPtr(MemUtil.size_tLength())) {
      // numCfP receives the count as a size_t; the returned array of C strings belongs to the
      // library until it is destroyed below.
      final Pointer cfNamesInDBListP = ErrorUtil.checkNull("RocksDB.ColumnFamilyList",
          LibRocksDB.INSTANCE.rocksdb_list_column_families(dbOptions.nativeHandle, dbPath, numCfP.p, new PointerByReference()));
      // The native size_t is narrowed to an int count.
      int numCfInDB = MemUtil.getSize_t(numCfP.p, 0);
      int numCf;
      AutoPtrOfPointers cfNamesListP;
      try {
        // Names are copied into separately allocated memory, because the library's list is
        // destroyed in the finally block whichever branch runs.
        if (numCfInDB > 0) {
          cfNamesListP = new AutoPtrOfPointers(copyCfNames(cfNamesInDBListP, numCfInDB));
          numCf = numCfInDB;
        } else {
          // A count of zero is treated as a database holding just the default family, so the open
          // below always passes at least one family.
          cfNamesListP = new AutoPtrOfPointers(List.of(MemUtil.fromString(DEFAULT_COLUMN_FAMILY_NAME)));
          numCf = 1;
        }
      } finally {
        // Frees the library's list on success and when copying throws; the copies in cfNamesListP
        // are unaffected.
        LibRocksDB.INSTANCE.rocksdb_list_column_families_destroy(cfNamesInDBListP, numCfInDB);
      }
      // Frees the copied name strings and their array once open finishes or fails, as the native
      // open has no further use for them.
      try (final AutoPtrOfPointers ignoredButForAutoClosing = cfNamesListP) {
        final List<String> cfNamesList;
        cfNamesList = new ArrayList<>(numCf);
        long cfNamesOffset = 0;
        {
          // Reads the names back as Java strings in array order, so index i here matches slot i of
          // the native name array.
          for (int i = 0; i < numCf; i++) {
            final Pointer cfNameP = cfNamesListP.getPtr().getPointer(cfNamesOffset);
            final String name = MemUtil.getString(cfNameP, 0);
            cfNamesList.add(name);
            cfNamesOffset += MemUtil.pointerLength();
          }
        }

        // Options array parallel to the names: for names [default, users] and 8-byte pointers,
        // default's options go at offset 0 and users' at offset 8.
        try (final AutoPtr cfOptionsListP = new AutoPtr(numCf * MemUtil.pointerLength())) {
          long cfOptionsOffset = 0;
          for (final String cfName : cfNamesList) {
            // Only the options' native pointer is copied into the array; the Options objects
            // themselves are neither kept nor closed here.
            final Options cfOptions = cfOptionsProvider.getOptionsFor(cfName);
            cfOptionsListP.p.putPointer(cfOptionsOffset, cfOptions.nativeHandle);
            cfOptionsOffset += MemUtil.pointerLength();
          }

          // Filled by the native open with one handle pointer per family, in the same order as the
          // names.
          try (final AutoPtr cfHandlesListP = new AutoPtr(numCf * MemUtil.pointerLength())) {
            // The error out-pointer is checked through checkErrorAndReturn and the returned
            // database pointer through checkNull before any handle is read.
            final Pointer dbNativeHandle = ErrorUtil.checkNull("RocksDB.DB",
                ErrorUtil.checkErrorAndReturn(errP -> LibRocksDB.INSTANCE.rocksdb_open_column_families(dbOptions.nativeHandle, dbPath,
                    numCf, cfNamesListP.getPtr(), cfOptionsListP.p, cfHandlesListP.p, errP)));
            try {
              // Each handle is keyed by the name read from the handle itself, not by its position
              // in the array.
              final ConcurrentMap<String, ColumnFamilyHandle> cfHandles = new ConcurrentHashMap<>();
              long cfHandlesOffset = 0;
              for (int i = 0; i < numCf; i++) {
                final Pointer cfNativeHandle = cfHandlesListP.p.getPointer(cfHandlesOffset);
                final ColumnFamilyHandle handle = new ColumnFamilyHandle(cfNativeHandle);
                cfHandles.put(handle.getName(), handle);
                cfHandlesOffset += MemUtil.pointerLength();
              }
              // The constructor also sets the static opened flag used by stopBackgroundThreads.
              db = new RocksDB(dbNativeHandle, cfOptionsProvider, cfHandles);
            } catch (Throwable t) {
              // Close the opened DB to free objects
              LibRocksDB.INSTANCE.rocksdb_close(dbNativeHandle);
              // After the native database is closed, the original failure is rethrown unchanged.
              throw t;
            }
          }
        }
      }
    }
    return db;
  }

  /**
   * Copies numCfInDB names from a native array of C strings into new allocations; if any step
   * throws, every copy made so far is closed before rethrowing, so the caller gets all names or
   * nothing.
   */
  private static List<AutoPtr> copyCfNames(final Pointer cfNamesInDBListP, final int numCfInDB) {
    final List<AutoPtr> list = new ArrayList<>(numCfInDB);
    try {
      long offset = 0;
      for (int i = 0; i < numCfInDB; i++) {
        final String cfName = MemUtil.getString(cfNamesInDBListP.getPointer(offset), 0);
        final AutoPtr cfNameP = MemUtil.fromString(cfName);
        // A copy not yet added to the list would escape the outer cleanup, so it is closed here.
        try {
          list.add(cfNameP);
        } catch (Throwable t) {
          cfNameP.close();
          throw t;
        }
        offset += MemUtil.pointerLength();
      }
      return list;
    } catch (Throwable t) {
      list.forEach(AutoPtr::close);
      throw t;
    }
  }

  /**
   * Ends the threads of the default environment's low and high priority pools, shared by every
   * database, for the end of the process once its databases are closed. A thread that has run
   * many Java callbacks (a merge operator) is kept attached to the JVM by jnr-ffi and detaches when
   * it ends; left to the library's static destructor, which joins them in exit(), that detach waits
   * on the exiting JVM and the process never ends. Lowered to none, the threads end now.
   */
  public static void stopBackgroundThreads() {
    // Does nothing unless some database was opened in this process.
    if (opened) {
      final Pointer env = LibRocksDB.INSTANCE.rocksdb_create_default_env();
      LibRocksDB.INSTANCE.rocksdb_env_set_low_priority_background_threads(env, 0);
      LibRocksDB.INSTANCE.rocksdb_env_set_high_priority_background_threads(env, 0);
      // Only the returned wrapper is released; the thread counts set above apply to the shared
      // default environment.
      LibRocksDB.INSTANCE.rocksdb_env_destroy(env);
    }
  }

  /**
   * Invoked only from open, after the native database and its handles exist.
   */
  private RocksDB(final Pointer nativeHandle, final ColumnFamilyOptionsProvider cfOptionsProvider,
                  final ConcurrentMap<String, ColumnFamilyHandle> cfHandles) {
    super(nativeHandle);
    opened = true;

    this.cfOptionsProvider = Objects.requireNonNull(cfOptionsProvider);
    this.cfHandles = Objects.requireNonNull(cfHandles);

    // Each database gets its own default options, released in disposeInternal.
    this.commonReadOptions = ReadOptions.defaultOptions();
    this.commonWriteOptions = WriteOptions.defaultOptions();

    this.closeLock = new Object();
    this.opLocker = new OpLocker();
    this.openObjects = ConcurrentHashMap.newKeySet();
  }

  /**
   * Needs only the open check, not an operation run, since it only reads the map; the copy is
   * immutable and unaffected by later creates or drops.
   */
  public Set<String> getAllColumnFamilyNames() {
    synchronized (this.closeLock) {
      checkIsOpen();
      return Set.copyOf(this.cfHandles.keySet());
    }
  }

  public boolean containsColumnFamily(final String name) {
    synchronized (this.closeLock) {
      checkIsOpen();
      return this.cfHandles.containsKey(name);
    }
  }

  /**
   * Returns the mapped handle, or creates the family natively with the provider's options;
   * computeIfAbsent runs creation at most once per name at a time. Creation errors are wrapped in
   * RuntimeException because the lambda cannot throw a checked exception, and nothing is stored
   * for that name on failure.
   */
  public ColumnFamilyHandle getColumnFamily(final String name) {
    try (final var __ = tryRunOp()) {
      return this.cfHandles.computeIfAbsent(name, _name -> {
        try {
          final Options cfOptions = this.cfOptionsProvider.getOptionsFor(_name);
          final Pointer cfHandleP = ErrorUtil.checkNull("RocksDB.ColumnFamilyHandle", ErrorUtil.checkErrorAndReturn(errP -> LibRocksDB.INSTANCE
              .rocksdb_create_column_family(this.nativeHandle, cfOptions.nativeHandle, _name, errP)));
          return new ColumnFamilyHandle(cfHandleP);
        } catch (RocksDBException e) {
          throw new RuntimeException("Failed to obtain column family handle", e);
        }
      });
    }
  }

  /**
   * Removes the handle from the map before the native drop and puts it back if the drop throws; an
   * unknown name gives IllegalArgumentException. The handle is closed only after the drop
   * succeeds.
   */
  public void dropColumnFamily(final String name) throws RocksDBException {
    try (final var __ = tryRunOp()) {
      final ColumnFamilyHandle cfHandle = this.cfHandles.remove(name);
      if (cfHandle == null) {
        throw new IllegalArgumentException(String.format("Unknown column family '%s'", name));
      }
      try {
        ErrorUtil.checkError(errP -> LibRocksDB.INSTANCE.rocksdb_drop_column_family(this.nativeHandle, cfHandle.nativeHandle, errP));
      } catch (Throwable t) {
        // Restore column family to map
        this.cfHandles.putIfAbsent(name, cfHandle);
        throw t;
      }
      cfHandle.close(); // Free that used native handle
    }
  }

  public byte[] get(final byte[] key) throws RocksDBException {
    return this.get(commonReadOptions, key);
  }

  /**
   * Copies the key to native memory and does a pinned get; an absent key gives null. The value is
   * copied into a Java array before the slice is destroyed, e.g. a reported length of 5 yields a
   * 5-byte array.
   */
  public byte[] get(final ReadOptions options, final byte[] key) throws RocksDBException {
    try (final var __ = tryRunOp()) {
      try (final AutoPtr keyP = MemUtil.fromBytes(key)) {
        final Pointer slice = ErrorUtil.checkErrorAndReturn(
            errP -> LibRocksDB.INSTANCE.rocksdb_get_pinned(this.nativeHandle, options.nativeHandle, keyP.p, key.length, errP));
        // rocksdb_get_pinned returns a null slice when the key is not found; errors were already
        // raised by checkErrorAndReturn.
        if (slice == null) {
          return null;
        }
        try (final var valLenP = new AutoPtr(MemUtil.size_tLength())) {
          final Pointer valP = LibRocksDB.INSTANCE.rocksdb_pinnableslice_value(slice, valLenP.p);
          // The size_t length is narrowed to an int before copying.
          final int valLen = MemUtil.getSize_t(valLenP.p, 0);
          return MemUtil.getBytes(valP, 0, valLen);
        } finally {
          // Runs after the copy, because valP points into the slice and is unusable once it is
          // destroyed.
          LibRocksDB.INSTANCE.rocksdb_pinnableslice_destroy(slice);
        }
      }
    }
  }

  public byte[] get(final ColumnFamilyHandle cf, final byte[] key) throws RocksDBException {
    return this.get(commonReadOptions, cf, key);
  }

  /**
   * Same steps as the default-family get, with the read going to the given column family.
   */
  public byte[] get(final ReadOptions options, final ColumnFamilyHandle cf, final byte[] key) throws RocksDBException {
    try (final var __ = tryRunOp()) {
      try (final AutoPtr keyP = MemUtil.fromBytes(key)) {
        final Pointer slice = ErrorUtil.checkErrorAndReturn(
            errP -> LibRocksDB.INSTANCE.rocksdb_get_pinned_cf(this.nativeHandle, options.nativeHandle, cf.nativeHandle,
                keyP.p, key.length, errP));
        if (slice == null) {
          return null;
        }
        try (final var valLenP = new AutoPtr(MemUtil.size_tLength())) {
          final Pointer valP = LibRocksDB.INSTANCE.rocksdb_pinnableslice_value(slice, valLenP.p);
          final int valLen = MemUtil.getSize_t(valLenP.p, 0);
          return MemUtil.getBytes(valP, 0, valLen);
        } finally {
          LibRocksDB.INSTANCE.rocksdb_pinnableslice_destroy(slice);
        }
      }
    }
  }

  public boolean containsKey(final byte[] key) throws RocksDBException {
    return this.containsKey(commonReadOptions, key);
  }

  /**
   * Performs a full pinned read and discards the value: a non-null slice means the key exists, and
   * the slice is freed at once.
   */
  public boolean containsKey(final ReadOptions options, final byte[] key) throws RocksDBException {
    try (final var __ = tryRunOp(); final AutoPtr keyP = MemUtil.fromBytes(key)) {
      final Pointer slice = ErrorUtil.checkErrorAndReturn(
          errP -> LibRocksDB.INSTANCE.rocksdb_get_pinned(this.nativeHandle, options.nativeHandle, keyP.p, key.length, errP));
      if (slice == null) {
        return false;
      }
      LibRocksDB.INSTANCE.rocksdb_pinnableslice_destroy(slice);
      return true;
    }
  }

  public boolean containsKey(final ColumnFamilyHandle cf, final byte[] key) throws RocksDBException {
    return this.containsKey(commonReadOptions, cf, key);
  }

  /**
   * Same check as above against the given column family.
   */
  public boolean containsKey(final ReadOptions options, final ColumnFamilyHandle cf, final byte[] key) throws RocksDBException {
    try (final var __ = tryRunOp(); final AutoPtr keyP = MemUtil.fromBytes(key)) {
      final Pointer slice = ErrorUtil.checkErrorAndReturn(
          errP -> LibRocksDB.INSTANCE.rocksdb_get_pinned_cf(this.nativeHandle, options.nativeHandle, cf.nativeHandle, keyP.p,
              key.length, errP));
      if (slice == null) {
        return false;
      }
      LibRocksDB.INSTANCE.rocksdb_pinnableslice_destroy(slice);
      return true;
    }
  }

  public boolean keyMayExist(final byte[] key) {
    return this.keyMayExist(commonReadOptions, key);
  }

  /**
   * Asks the native key_may_exist check: false means the key is absent, while true may still be
   * wrong. The value and timestamp out-arguments are null and 0, so no value is returned and no
   * error is reported.
   */
  public boolean keyMayExist(final ReadOptions options, final byte[] key) {
    try (final var __ = tryRunOp(); final AutoPtr keyP = MemUtil.fromBytes(key)) {
      final byte mayExist = LibRocksDB.INSTANCE
          .rocksdb_key_may_exist(this.nativeHandle, options.nativeHandle, keyP.p, key.length, null, null, null, 0L, null);
      // Converts the native byte result to a boolean.
      return MemUtil.bool(mayExist);
    }
  }

  public boolean keyMayExist(final ColumnFamilyHandle cf, final byte[] key) {
    return this.keyMayExist(commonReadOptions, cf, key);
  }

  /**
   * Same probe restricted to the given column family.
   */
  public boolean keyMayExist(final ReadOptions options, final ColumnFamilyHandle cf, final byte[] key) {
    try (final var __ = tryRunOp(); final AutoPtr keyP = MemUtil.fromBytes(key)) {
      final byte mayExist = LibRocksDB.INSTANCE
          .rocksdb_key_may_exist_cf(this.nativeHandle, options.nativeHandle, cf.nativeHandle, keyP.p, key.length, null, null, null,
              0L, null);
      return MemUtil.bool(mayExist);
    }
  }

  public void put(final byte[] key, final byte[] value) throws RocksDBException {
    this.put(commonWriteOptions, key, value);
  }

  /**
   * Key and value are copied into native memory that the try block frees after the write returns.
   */
  public void put(final WriteOptions options, final byte[] key, final byte[] value) throws RocksDBException {
    try (final var __ = tryRunOp(); final AutoPtr keyP = MemUtil.fromBytes(key);
        final AutoPtr valP = MemUtil.fromBytes(value)) {
      ErrorUtil.checkError(errP -> LibRocksDB.INSTANCE.rocksdb_put(this.nativeHandle, options.nativeHandle, keyP.p, key.length, valP.p,
          value.length, errP));
    }
  }

  public void put(final ColumnFamilyHandle cf, final byte[] key, final byte[] value) throws RocksDBException {
    this.put(commonWriteOptions, cf, key, value);
  }

  public void put(final WriteOptions options, final ColumnFamilyHandle cf, final byte[] key, final byte[] value)
      throws RocksDBException {
    try (final var __ = tryRunOp(); final AutoPtr keyP = MemUtil.fromBytes(key);
        final AutoPtr valP = MemUtil.fromBytes(value)) {
      ErrorUtil.checkError(errP -> LibRocksDB.INSTANCE.rocksdb_put_cf(this.nativeHandle, options.nativeHandle, cf.nativeHandle, keyP.p,
          key.length, valP.p, value.length, errP));
    }
  }

  public void merge(final byte[] key, final byte[] operand) throws RocksDBException {
    this.merge(commonWriteOptions, key, operand);
  }

  /**
   * Stores the operand for the family's merge operator to combine with the key's existing value.
   */
  public void merge(final WriteOptions options, final byte[] key, final byte[] operand) throws RocksDBException {
    try (final var __ = tryRunOp(); final AutoPtr keyP = MemUtil.fromBytes(key);
        final AutoPtr operandP = MemUtil.fromBytes(operand)) {
      ErrorUtil.checkError(errP -> LibRocksDB.INSTANCE.rocksdb_merge(this.nativeHandle, options.nativeHandle, keyP.p, key.length, operandP.p,
          operand.length, errP));
    }
  }

  public void merge(final ColumnFamilyHandle cf, final byte[] key, final byte[] operand) throws RocksDBException {
    this.merge(commonWriteOptions, cf, key, operand);
  }

  /**
   * Same as the merge above, written to the given column family.
   */
  public void merge(final WriteOptions options, final ColumnFamilyHandle cf, final byte[] key, final byte[] operand)
      throws RocksDBException {
    try (final var __ = tryRunOp(); final AutoPtr keyP = MemUtil.fromBytes(key);
        final AutoPtr operandP = MemUtil.fromBytes(operand)) {
      ErrorUtil.checkError(errP -> LibRocksDB.INSTANCE.rocksdb_merge_cf(this.nativeHandle, options.nativeHandle, cf.nativeHandle, keyP.p,
          key.length, operandP.p, operand.length, errP));
    }
  }

  public void delete(final byte[] key) throws RocksDBException {
    this.delete(commonWriteOptions, key);
  }

  /**
   * Writes a deletion for the key; checkError raises any native error status.
   */
  public void delete(final WriteOptions options, final byte[] key) throws RocksDBException {
    try (final var __ = tryRunOp(); final AutoPtr keyP = MemUtil.fromBytes(key)) {
      ErrorUtil.checkError(
          errP -> LibRocksDB.INSTANCE.rocksdb_delete(this.nativeHandle, options.nativeHandle, keyP.p, key.length, errP));
    }
  }

  public void delete(final ColumnFamilyHandle cf, final byte[] key) throws RocksDBException {
    this.delete(commonWriteOptions, cf, key);
  }

  public void delete(final WriteOptions options, final ColumnFamilyHandle cf, final byte[] key) throws RocksDBException {
    try (final var __ = tryRunOp(); final AutoPtr keyP = MemUtil.fromBytes(key)) {
      ErrorUtil.checkError(
          errP -> LibRocksDB.INSTANCE.rocksdb_delete_cf(this.nativeHandle, options.nativeHandle, cf.nativeHandle, keyP.p, key.length,
              errP));
    }
  }

  public RocksIterator newIterator() {
    return newIterator(commonReadOptions);
  }

  /**
   * The iterator is built inside an operation run so close cannot start mid-construction, then
   * registered so disposal closes it if the caller has not.
   */
  public RocksIterator newIterator(final ReadOptions options) {
    try (final var __ = tryRunOp()) {
      final var iterator = new RocksIterator(this, options);
      this.openObjects.add(iterator);
      return iterator;
    }
  }

  public RocksIterator newIterator(final ColumnFamilyHandle cf) {
    return newIterator(commonReadOptions, cf);
  }

  public RocksIterator newIterator(final ReadOptions options, final ColumnFamilyHandle cf) {
    try (final var __ = tryRunOp()) {
      final var iterator = new RocksIterator(this, options, cf);
      this.openObjects.add(iterator);
      return iterator;
    }
  }

  /**
   * Registered like iterators so disposal releases it.
   */
  public Snapshot newSnapshot() {
    try (final var __ = tryRunOp()) {
      final var snapshot = new Snapshot(this);
      this.openObjects.add(snapshot);
      return snapshot;
    }
  }

  /**
   * Registered in openObjects; the batch is filled separately and applied with writeBatch.
   */
  public WriteBatch newWriteBatch() {
    try (final var __ = tryRunOp()) {
      final var batch = new WriteBatch(this);
      this.openObjects.add(batch);
      return batch;
    }
  }

  public void writeBatch(final WriteBatch batch) throws RocksDBException {
    this.writeBatch(commonWriteOptions, batch);
  }

  /**
   * Applies every operation in the batch as one native write; the batch is neither closed nor
   * cleared here.
   */
  public void writeBatch(final WriteOptions options, final WriteBatch batch) throws RocksDBException {
    try (final var __ = tryRunOp()) {
      ErrorUtil.checkError(
          errP -> LibRocksDB.INSTANCE.rocksdb_write(this.nativeHandle, options.nativeHandle, batch.nativeHandle, errP));
    }
  }

  /**
   * A null bound leaves that end open, passed as a null pointer with length 0: startKey null and
   * limitKey "k" compact from the first key up to "k".
   */
  public void compactRange(final byte[] startKey, final byte[] limitKey) {
    try (final var __ = tryRunOp();
        final AutoPtr startKeyP = startKey == null ? null : MemUtil.fromBytes(startKey);
        final AutoPtr limitKeyP = limitKey == null ? null : MemUtil.fromBytes(limitKey)) {
      LibRocksDB.INSTANCE.rocksdb_compact_range(this.nativeHandle,
          startKeyP == null ? null : startKeyP.p, startKeyP == null ? 0L : startKey.length,
          limitKeyP == null ? null : limitKeyP.p, limitKeyP == null ? 0L : limitKey.length);
    }
  }

  /**
   * Same open-ended bounds as above, applied to one column family.
   */
  public void compactRange(final ColumnFamilyHandle cf, final byte[] startKey, final byte[] limitKey) {
    try (final var __ = tryRunOp();
        final AutoPtr startKeyP = startKey == null ? null : MemUtil.fromBytes(startKey);
        final AutoPtr limitKeyP = limitKey == null ? null : MemUtil.fromBytes(limitKey)) {
      LibRocksDB.INSTANCE.rocksdb_compact_range_cf(this.nativeHandle, cf.nativeHandle,
          startKeyP == null ? null : startKeyP.p, startKeyP == null ? 0L : startKey.length,
          limitKeyP == null ? null : limitKeyP.p, limitKeyP == null ? 0L : limitKey.length);
    }
  }

  /**
   * Holding closeLock here means no tryRunOp can pass its open check while the handle is being
   * disposed.
   */
  @Override
  public void close() {
    synchronized (this.closeLock) {
      super.close();
    }
  }

  /**
   * Runs under closeLock: waits for every run already started, closes dependent objects and
   * handles, then the database, then the default options, so nothing still refers to the database
   * when it is freed.
   */
  @Override
  protected void disposeInternal(final Pointer p) {
    synchronized (this.closeLock) {
      try {
        this.opLocker.waitUntilRunsComplete();
      } catch (InterruptedException e) {
        // On interrupt the flag is restored and nothing is freed.
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
      this.openObjects.forEach(AbstractImmutableNativeReference::close);
      this.openObjects.clear();
      this.cfHandles.values().forEach(AbstractImmutableNativeReference::close);
      this.cfHandles.clear();
      // Closed only after its iterators, snapshots, batches and column family handles.
      LibRocksDB.INSTANCE.rocksdb_close(p);
      commonReadOptions.close();
      commonWriteOptions.close();
    }
  }

  /**
   * Exposed within the package so related objects can synchronize with close.
   */
  Object getCloseLock() {
    return closeLock;
  }

  /**
   * Lets an object closed before the database leave openObjects, so disposal does not close it
   * again.
   */
  void removeOpenObject(final AbstractImmutableNativeReference object) {
    this.openObjects.remove(object);
  }

  /**
   * The open check and run registration share closeLock with close, so a run either begins before
   * disposal waits or is rejected with IllegalStateException. Callers close the returned run with
   * try-with-resources so the wait can end.
   */
  OpLocker.OpRun tryRunOp() {
    synchronized (this.closeLock) {
      checkIsOpen();
      return opLocker.newRun();
    }
  }

  /**
   * The handle stops being owned once close has disposed it.
   */
  private void checkIsOpen() {
    if (!isOwningHandle()) {
      throw new IllegalStateException("RocksDB database has already been closed");
    }
  }

  /**
   * Native array of pointers that owns the allocations it points to: close frees each one, then
   * the array. The AtomicBoolean makes a repeated close a no-op.
   */
  private static final class AutoPtrOfPointers implements AutoCloseable {
    private final AutoPtr ptr;
    private final List<AutoPtr> subPointers;
    private final AtomicBoolean closed;

    AutoPtrOfPointers(final Collection<AutoPtr> subPointersCol) {
      // List.copyOf fixes the contents and throws on a null element.
      final List<AutoPtr> subPointers = List.copyOf(subPointersCol);
      final AutoPtr ptr = new AutoPtr(subPointers.size() * MemUtil.pointerLength());
      try {

        long offset = 0;
        for (final AutoPtr subP : subPointers) {
          ptr.p.putPointer(offset, subP.p);
          offset += MemUtil.pointerLength();
        }

        this.ptr = ptr;
        this.subPointers = subPointers;
        this.closed = new AtomicBoolean(false);
      } catch (Throwable t) {
        ptr.close();
        throw t;
      }
    }

    Pointer getPtr() {
      return ptr.p;
    }

    @Override
    public void close() {
      if (closed.compareAndSet(false, true)) {
        subPointers.forEach(AutoPtr::close);
        ptr.close();
      }
    }
  }
}
