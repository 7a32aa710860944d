/*
 * Keeps the block cache's bookkeeping in one RocksDB database with three stores: block records by
 * key, an order index that maps sequence keys to block keys, and per-cache metadata holding a size
 * total and a log of pending write and delete operations. Changes that touch more than one store
 * go through a single batch commit, so the stores move together. A block is added by
 * createBlockRecord, which logs a write, and updateBlockRecordSize or releaseBlockRecord then
 * clear that log entry. It is removed by appendRemoveLog or appendVersionLogs, which log a delete
 * and mark the key pending, followed by completeDelete or deleteBlockRecords, while
 * applyVersionLog replays whatever log is left in stored metadata. Monitors on interned per-key
 * strings, together with the pendingDeletes set, keep concurrent lookups, deletes and replacements
 * of one key apart.
 */
package io.zalnetia.core.rocksdb.repository;

import io.zalnetia.BlockDataSource;
import io.zalnetia.BlockVersionId;
import io.zalnetia.CacheContext;
import io.zalnetia.Codec;
import io.zalnetia.DbInitException;
import io.zalnetia.RocksDatabase;
import io.zalnetia.RocksMapIterator;
import io.zalnetia.RocksOptionsFactory;
import io.zalnetia.RocksValueIterator;
import io.zalnetia.SequenceStore;
import io.zalnetia.TypedStore;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.rocksdb.repository.cache.BlockVersionLogOperation.DeleteOperation;
import io.zalnetia.core.rocksdb.repository.cache.BlockVersionLogOperation.WriteOperation;
import io.zalnetia.core.rocksdb.repository.cache.CacheDbObject;
import io.zalnetia.core.rocksdb.repository.cache.CacheEntry;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.CacheManager;
import io.zalnetia.core.storageService.cache.CacheOperations;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dratania.rocksdb.api.RocksDBException;

@SuppressWarnings("squid:S6548")
public class BlockCacheRepository {
    /**
     * Subdirectory of the repositories directory that holds this database; the constructor may
     * wipe it.
     */
    private static final String cacheDirName = "cache";

    private final RocksDatabase database;
    /**
     * Block records keyed by CacheEntry key; each record's path field holds its current key in
     * orderIndex.
     */
    private final TypedStore<String, CacheEntry> objectRecords;
    /**
     * Maps keys handed out by nextKey to block keys; a block gets a new key here on each insert or
     * update, so its old key has to be deleted in the same batch.
     */
    private final SequenceStore<String, String> orderIndex;
    /**
     * Per-cache metadata by cache id: a size total plus the operation log that applyVersionLog
     * replays.
     */
    private final TypedStore<String, CacheDbObject> cacheRecords;
    /**
     * Set after construction; getBlockRecord and getOrCreateBlockRecord dereference it, so it must
     * be set before either runs.
     */
    private CacheManager cacheManager;
    /**
     * Block keys whose delete has begun but not finished or been released; tryBeginDelete adds
     * them, and completeDelete, deleteBlockRecords and releaseBlockRecord remove them.
     */
    private final Set<String> pendingDeletes;

    /**
     * With clearExisting true the cache directory is deleted first, so the database opens empty;
     * runtime, RocksDB and I/O failures all surface as DbInitException.
     */
    public BlockCacheRepository(boolean clearExisting) throws DbInitException {
        try {
            var path = AppDirs.getRepositoriesDir()
                .resolve(cacheDirName);

            if (clearExisting) {
                CommonUtils.deleteRecursively(path);
            }

            database = new RocksDatabase.Builder(path.toString(), RocksOptionsFactory.createOptions())
                .setDefaultOptions(RocksOptionsFactory.createDefaultOptions())
                .build();
            objectRecords = database.openStringKeyStore("object", CacheEntry.class);
            orderIndex = database.openStringSequenceStore("order", Codec.utf8());
            cacheRecords = database.openStringKeyStore("cache", CacheDbObject.class);
            pendingDeletes = ConcurrentHashMap.newKeySet();
        } catch (RuntimeException | RocksDBException | IOException e) {
            throw new DbInitException(e);
        }
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void persistBlock(final CacheInstance instance) {
        this.cacheRecords.put(instance.getId(), instance.getMetadata());
    }

    public void removeCacheRecord(final String id) {
        this.cacheRecords.remove(id);
    }

    /**
     * Builds a new metadata object at the given version, replaces whatever was stored for the
     * cache id, and installs it on the instance.
     */
    public void initCacheRecord(final CacheInstance instance, final long version) {
        CacheDbObject metadata = new CacheDbObject(version);
        this.cacheRecords.put(instance.getId(), metadata);
        instance.setMetadata(metadata);
    }

    /**
     * Replays the operation log found in the stored metadata: each logged write is undone by
     * deleting its block record, each logged delete is finished, and the file named by the key's
     * last segment is passed to CacheOperations.renameFile. A cache with no stored metadata is
     * treated as version 0. At the end the metadata is written back and installed on the instance.
     */
    public void applyVersionLog(final CacheInstance instance) {
        var metadata = this.cacheRecords.get(instance.getId());
        if (metadata == null) {
            metadata = new CacheDbObject(0);
        }

        for (var operation : metadata.drainOperations()) {
            String path = switch (operation) {
                case DeleteOperation op -> {
                    var p = op.getLabel();
                    if (instance.isAvailable()) {
                        // The size is subtracted only while the record still exists, so a delete
                        // whose record is already gone does not lower the total again.
                        if (this.objectRecords.containsKey(operation.getKey())) {
                            metadata.removeSize(op.getSize());
                            this.database.newBatch()
                                .add(this.orderIndex.deleteOperation(op.getTag()))
                                .add(this.objectRecords.deleteOperation(op.getKey()))
                                .commit();
                        }
                    } else {
                        // When the cache is unavailable only the order key is dropped; the block
                        // record and the size total are left as they are.
                        this.database.newBatch()
                            .add(this.orderIndex.deleteOperation(op.getTag()))
                            .commit();
                    }
                    yield p;
                }
                case WriteOperation op -> {
                    var p = op.getLabel();
                    // A write still in the log was never cleared by updateBlockRecordSize or
                    // releaseBlockRecord, so its record is dropped.
                    this.database.newBatch()
                        .add(this.objectRecords.deleteOperation(op.getKey()))
                        .commit();
                    yield p;
                }
            };

            try {
                if (path != null) {
                    // The name is the text after the key's last '/', for example key "a/b" gives
                    // "b"; a key with no '/' is used whole, since lastIndexOf returns -1 and
                    // substring starts at 0.
                    String name = operation.getKey().substring(operation.getKey().lastIndexOf('/') + 1);
                    CacheOperations.renameFile(instance, path, name, new BlockDataSource(BlockVersionId.parseInode(name)));
                }
            } catch (IOException e) {
                // A failure is only logged, and replay goes on with the next operation.
                Loggers.systemLogger.error("Could not delete '{}' in '{}'", operation.getKey(), path, e);
            }
        }

        this.cacheRecords.put(instance.getId(), metadata);
        instance.setMetadata(metadata);
    }

    public boolean hasCacheRecord(String id) {
        return this.cacheRecords.get(id) != null;
    }

    public boolean hasObjectRecord(String id) {
        return this.objectRecords.containsKey(id);
    }

    /**
     * The record under its key (CacheEntry.keyOf). The record's hash names the cache that holds it. If that cache is unknown, the default cache
     * is used instead. If there is no default cache, the record is removed as lost and null is
     * returned.
     */
    public CacheEntry getBlockRecord(String id) {
        var record = this.objectRecords.get(id);
        if (record != null) {
            var location = record.getHash();
            var cache = this.cacheManager.findCacheById(location);
            if (cache == null) {
                cache = this.cacheManager.getDefaultCache();
                if (cache == null) {
                    this.removeLostBlock(record);
                    return null;
                }

                // Reached only when findCacheById missed the record's hash. If the default cache
                // is a different cache, the record is read again under its key lock and kept only
                // if it now names the default cache; otherwise it is removed as lost. A record
                // whose hash already equals the default cache's id is kept directly.
                if (!Objects.equals(cache.getId(), record.getHash())) {
                    record = this.getBlockRecordIfMatches(id, cache.getId());
                    if (record == null) return null;
                }
            }

            // The resolved cache is attached in memory only; nothing is written back.
            record.setStorageCache(cache);
        }

        return record;
    }

    /**
     * Shares the "blockRec"+key monitor with getOrCreateBlockRecord, so it reads a record only
     * after any change made there finishes. It returns the record only when its hash equals
     * requestedCache; a mismatch removes the record as lost, and a missing record gives null.
     */
    private CacheEntry getBlockRecordIfMatches(String id, String requestedCache) {
        synchronized (("blockRec" + id).intern()) {
            var record = this.objectRecords.get(id);
            if (record != null) {
                var location = record.getHash();
                if (!Objects.equals(requestedCache, location)) {
                    // the record points to another cache
                    this.removeLostBlock(record);
                    return null;
                }

                return record;
            }
        }

        return null;
    }

    public void insertBlockRecord(final CacheEntry entry) {
        if(entry == null) {
            return;
        }
        // getPath is read before setPath replaces the key, so the batch adds the new order entry
        // and deletes the previous one in the same commit.
        var path = entry.getPath();
        var order = this.orderIndex.nextKey();
        entry.setPath(order);
        this.database.newBatch()
            .add(this.orderIndex.putOperation(order, entry.getKey()))
            .add(this.orderIndex.deleteOperation(path))
            .add(this.objectRecords.putOperation(entry.getKey(), entry))
            .commit();
    }

    /**
     * Charges the entry's refCount to two counters of its cache, dirty bytes and the metadata
     * size, then moves the entry to a fresh order key. For refCount 4096 both rise by 4096. The
     * record, the new order key and the metadata go in one batch, and the old order key is deleted
     * only when the entry had one.
     */
    public void updateBlockRecord(final CacheEntry entry) {
        var location = entry.getStorageCache();
        location.addDirtyBytes(entry.getRefCount());

        var metadata = location.getMetadata();
        metadata.addSize(entry.getRefCount());

        var previous = entry.getPath();
        var key = this.orderIndex.nextKey();
        entry.setPath(key);

        var batch = this.database.newBatch()
            .add(this.objectRecords.putOperation(entry.getKey(), entry))
            .add(this.orderIndex.putOperation(key, entry.getKey()))
            .add(this.cacheRecords.putOperation(entry.getStorageCache().getId(), metadata));
        if (previous != null) {
            batch = batch.add(this.orderIndex.deleteOperation(previous));
        }
        batch.commit();
    }

    /**
     * Returns null if a record already exists under keyOf(cacheName, id). Otherwise a
     * WriteOperation is logged in the cache metadata and committed in the same batch as the new
     * record, so until updateBlockRecordSize or releaseBlockRecord removes that log entry,
     * applyVersionLog would delete the record again. The new record gets no order key here.
     */
    public CacheEntry createBlockRecord(final String id,
                                        final CacheInstance location, final CacheContext cacheContext) {
        var key = CacheEntry.keyOf(cacheContext.getCacheName(), id);
        var record = this.objectRecords.get(key);
        if (record != null) return null; // already recorded

        var log = new WriteOperation(key, cacheContext.getDirectoryName());
        var metadata = location.getMetadata();

        metadata.putOperation(log);

        final CacheEntry blockObject = new CacheEntry(id, cacheContext.getCacheName(), location,
            CacheOperations.isEnabled());

        this.database.newBatch()
            .add(this.cacheRecords.putOperation(location.getId(), metadata))
            .add(this.objectRecords.putOperation(key, blockObject))
            .commit();

        return blockObject;
    }

    /**
     * Finishes a write begun by createBlockRecord: it adds size to the cache total, drops the
     * logged operation for this key and gives the entry an order key, all in one batch. A null
     * entry is ignored.
     */
    public void updateBlockRecordSize(final CacheEntry entry, final int size) {
        if (entry == null) return;
        var metadata = entry.getStorageCache().getMetadata();

        metadata.addSize(size);
        metadata.removeOperation(entry.getKey());

        var order = this.orderIndex.nextKey();
        entry.setPath(order);

        this.database.newBatch()
            .add(this.objectRecords.putOperation(entry.getKey(), entry))
            .add(this.orderIndex.putOperation(order, entry.getKey()))
            .add(this.cacheRecords.putOperation(entry.getStorageCache().getId(), metadata))
            .commit();
    }

    /**
     * Under the key+"delCommit" monitor, which removeLostBlock and awaitDeleteAndReplace also use,
     * it refuses a key that is already pending or has no record, so at most one delete per key is
     * under way. The mark it sets lasts until completeDelete, deleteBlockRecords or
     * releaseBlockRecord clears it, and until then awaitDeleteAndReplace keeps waiting.
     */
    public boolean tryBeginDelete(String inode) {
        synchronized ((inode+ "delCommit").intern()) {
            if (this.pendingDeletes.contains(inode)) {
                return false;
            }
            if (!this.objectRecords.containsKey(inode)) {
                return false;
            }
            this.pendingDeletes.add(inode);
            return true;
        }
    }

    /**
     * Drops the logged operation for the entry's key without deleting the record, then clears any
     * pending-delete mark, so a new delete can start and awaitDeleteAndReplace stops waiting. A
     * dirty entry is flagged as not compacted and stored along with the metadata under a per-name
     * monitor; for a clean entry only the metadata is saved.
     */
    public void releaseBlockRecord(final CacheEntry entry) {
        var metadata = entry.getStorageCache().getMetadata();
        metadata.removeOperation(entry.getKey());

        if (entry.isDirty()) {
            synchronized (("cacheBlockUpdate" +entry.getName()).intern()) {
                entry.setCompacted(false);
                this.database.newBatch()
                    .add(this.cacheRecords.putOperation(entry.getStorageCache().getId(), metadata))
                    .add(this.objectRecords.putOperation(entry.getKey(), entry))
                    .commit();
            }
        } else {
            this.cacheRecords.put(entry.getStorageCache().getId(), metadata);
        }

        this.pendingDeletes.remove(entry.getKey());
    }

    /**
     * Returns false when the record is null or tryBeginDelete refuses the key. On success the
     * delete is logged and only the metadata is saved; the record stays until completeDelete
     * removes it, or until applyVersionLog replays the log.
     */
    public boolean appendRemoveLog(final CacheEntry record, final CacheContext cacheContext) {
        if (record == null) return false;
        if (!tryBeginDelete(record.getKey())) {
            return false;
        }

        final DeleteOperation operation = new DeleteOperation(record.getKey(),
            cacheContext.getDirectoryName(),
            record.getPath(),
            record.getRefCount());

        var metadata = record.getStorageCache().getMetadata();
        metadata.putOperation(operation);

        this.cacheRecords.put(record.getStorageCache().getId(), metadata);
        return true;
    }

    /**
     * Takes back what updateBlockRecord charged: with refCount 4096 the cache's dirty bytes and
     * size each fall by 4096. The metadata save, the order key removal and the record removal
     * share one batch, and the pending mark is cleared only after the commit.
     */
    public void completeDelete(CacheEntry entry) {
        if (entry == null) return;

        var location = entry.getStorageCache();
        var metadata = location.getMetadata();
        location.addDirtyBytes(-entry.getRefCount());

        metadata.removeOperation(entry.getKey());
        metadata.removeSize(entry.getRefCount());

        this.database.newBatch()
            .add(this.cacheRecords.putOperation(location.getId(), metadata))
            .add(this.orderIndex.deleteOperation(entry.getPath()))
            .add(this.objectRecords.deleteOperation(entry.getKey()))
            .commit();

        this.pendingDeletes.remove(entry.getKey());
    }

    /**
     * Bulk form of appendRemoveLog. Pairs whose delete cannot begin are removed from the caller's
     * list, so the list must be modifiable, and afterwards it holds only blocks now pending
     * deletion. If every pair is refused, an empty batch is committed.
     */
    public void appendVersionLogs(final List<ZalnetiaPair<CacheEntry, String>> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            return;
        }

        var metadataMap = new HashMap<String, CacheDbObject>();
        for (var it = blocks.iterator(); it.hasNext(); ) {
            var pair = it.next();
            var inode = pair.getK();
            var directoryName = pair.getV();

            if (!tryBeginDelete(inode.getKey())) {
                it.remove();
                continue;
            }

            final DeleteOperation operation = new DeleteOperation(inode.getKey(),
                directoryName,
                inode.getPath(),
                inode.getRefCount());

            var metadata = inode.getStorageCache().getMetadata();
            metadata.putOperation(operation);

            // putIfAbsent keeps the first metadata object seen for each cache id, so each cache is
            // written once however many of its blocks are in the list.
            metadataMap.putIfAbsent(inode.getStorageCache().getId(), metadata);
        }

        var batch = this.database.newBatch();

        for (var entry : metadataMap.entrySet()) {
            batch = batch.add(this.cacheRecords.putOperation(entry.getKey(),entry.getValue()));
        }

        batch.commit();
    }

    /**
     * Bulk form of completeDelete: every record and order key removal and every metadata save goes
     * into one batch, and pending marks are cleared only after that commit. It does not call
     * tryBeginDelete itself.
     */
    public final void deleteBlockRecords(final List<ZalnetiaPair<CacheEntry, String>> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            return;
        }

        var batch = this.database.newBatch();
        var metadataMap = new HashMap<String, CacheDbObject>();

        for (var pair : blocks) {
            var inode = pair.getK();
            var inodeId = inode.getKey();

            var location = inode.getStorageCache();
            var metadata = location.getMetadata();

            batch = batch
                .add(this.objectRecords.deleteOperation(inodeId))
                .add(this.orderIndex.deleteOperation(inode.getPath()));

            location.addDirtyBytes(-inode.getRefCount());
            metadata.removeOperation(inodeId);
            metadata.removeSize(inode.getRefCount());

            metadataMap.putIfAbsent(location.getId(), metadata);
        }

        for (var entry : metadataMap.entrySet()) {
            batch = batch.add(this.cacheRecords.putOperation(entry.getKey(),entry.getValue()));
        }

        batch.commit();

        for (var pair : blocks) {
            var inode = pair.getK();
            this.pendingDeletes.remove(inode.getKey());
        }
    }

    /**
     * The delCommit monitor and the existence check mean concurrent callers delete the record only
     * once; the cache metadata and its size total are not changed.
     */
    public void removeLostBlock(final CacheEntry entry) {
        synchronized ((entry.getKey()+"delCommit").intern()) {
            // the record may already have been deleted
            if (this.objectRecords.containsKey(entry.getKey())) {
                Loggers.userLogger.warn("Removing block from lost cache = {}", entry.getName());
                this.database.newBatch()
                    .add(this.orderIndex.deleteOperation(entry.getPath()))
                    .add(this.objectRecords.deleteOperation(entry.getKey()))
                    .commit();
            }
        }
    }

    /**
     * Holds the key's delCommit monitor, so no new delete can begin, while it polls every 500 ms
     * until a pending delete ends. An interrupt does not end the wait; the flag is set again
     * afterwards. If the delete removed the record nothing is written, otherwise the given block
     * overwrites it.
     */
    public void awaitDeleteAndReplace(CacheEntry block) {
        var inode = block.getKey();
        synchronized ((inode+"delCommit").intern()) {
            boolean interrupted = false;
            try {
                while (this.pendingDeletes.contains(inode)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                        interrupted = true;
                    }
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }

            if (!this.objectRecords.containsKey(inode)) return;
            this.objectRecords.put(inode, block);
        }
    }

    /**
     * Runs under the "blockRec"+key monitor. A record already in cacheInstance is attached and
     * returned. A record in another cache is removed as lost if that cache is unknown, kept with
     * null returned if that cache is available, or deleted through completeDelete, so its size
     * leaves that cache, if the cache is known but unavailable. In these two removal cases a fresh
     * record with refCount and a new order key replaces it. The fresh record's size is not added
     * to any cache total here.
     */
    public CacheEntry getOrCreateBlockRecord(String id, String hash, CacheInstance cacheInstance, boolean isUploaded, int refCount) {
        synchronized (("blockRec" + CacheEntry.keyOf(hash, id)).intern()) {
            var record = this.objectRecords.get(CacheEntry.keyOf(hash, id));
            if (record != null) {
                if (record.getHash().equals(cacheInstance.getId())) {
                    record.setStorageCache(cacheInstance);
                } else {
                    var otherLocation = this.cacheManager.findCacheById(record.getHash());
                    if (otherLocation == null) {
                        this.removeLostBlock(record);
                    } else {
                        if (otherLocation.isAvailable()) {
                            return null;
                        }
                        Loggers.systemLogger.debug("Present in cache disconnected {}, size {}", record.getName(), record.getRefCount());
                        record.setStorageCache(otherLocation);
                        this.completeDelete(record);
                    }

                    record = new CacheEntry(id, hash, cacheInstance, isUploaded);
                    record.setRefCount(refCount);

                    var order = this.orderIndex.nextKey();
                    record.setPath(order);
                    this.database.newBatch()
                        .add(this.objectRecords.putOperation(record.getKey(), record))
                        .add(this.orderIndex.putOperation(order, record.getKey()))
                        .commit();
                }
            } else {
                record = new CacheEntry(id, hash, cacheInstance, isUploaded);
                record.setRefCount(refCount);

                var order = this.orderIndex.nextKey();
                record.setPath(order);
                this.database.newBatch()
                    .add(this.objectRecords.putOperation(record.getKey(), record))
                    .add(this.orderIndex.putOperation(order, record.getKey()))
                    .commit();
            }

            return record;
        }
    }

    @SuppressWarnings("unused")
    public RocksMapIterator<String, String> getOrderMap() {
        // Walks the order index as pairs of order key and block key.
        return this.orderIndex.entryIterator();
    }

    public RocksValueIterator<CacheEntry> iterateBlockRecords() {
        return this.objectRecords.valueIterator();
    }

    public final void close() {
        this.database.close();
    }
}
