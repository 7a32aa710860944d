package io.zalnetia.core.rocksdb.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import io.zalnetia.BatchWriter;
import io.zalnetia.Codec;
import io.zalnetia.DbInitException;
import io.zalnetia.LockGuard;
import io.zalnetia.RocksDatabase;
import io.zalnetia.RocksMapIterator;
import io.zalnetia.RocksOptionsFactory;
import io.zalnetia.TypedStore;
import io.zalnetia.common.AppDirs;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutablePathInfo;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutablePathOperation;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutablePathOperationMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;

import org.dratania.rocksdb.api.RocksDBException;

/**
 * Store immutable paths with consistent ordering.<br>
 * <br>
 * The primary use case is: query immutable path, get the latest version of an immutability operation,
 * remove operations up to a specific order.
 */
public class ImmutablePathStore {

    /**
     * Subdirectory under repositories holding the immutability database.
     */
    private static final String IMMUTABILITY_NAME = "immutability";
    /**
     * The per-path RocksDB cache suffix for object metadata.
     */
    private static final String OBJECT_SUFFIX = "-immutablePathsObject";
    /**
     * The per-path RocksDB cache suffix for order metadata.
     */
    private static final String ORDER_SUFFIX = "-immutablePathsOrder";
    /**
     * Sentinel order value (returned by {@link #getLatestOrder}) for when there are no immutable paths.
     */
    private static final long NO_ORDER = -1L;
    /**
     * The first order value assigned to an entry.
     */
    private static final long ZERO_ORDER = 0L;

    /**
     * Each object path gets two column families, named by the path plus a suffix. One maps a path
     * to its operations by order number; the other maps an order number to a path. The order store
     * sets the sequence, and the operation map is looked up per order.
     */
    private final RocksDatabase db;
    /**
     * Per-path read-write locks.
     * */
    private final ConcurrentMap<String, ReadWriteLock> pathLocks;

    /**
     * Per-path cache of the immutability operations on the paths.
     */
    private final SuffixedStoreCache<String, ImmutablePathOperationMap> objectPathCaches;
    /**
     * Per-path cache of the object paths ordered by their immutability op order number.
     */
    private final SuffixedStoreCache<Long, String> orderPathCaches;

    /**
     * Column families are opened per object path on first use, not here.
     */
    public ImmutablePathStore() throws DbInitException {
        try {
            final Path dir = AppDirs.getRepositoriesDir().resolve(IMMUTABILITY_NAME);
            this.db = new RocksDatabase.Builder(dir.toString(), RocksOptionsFactory.createOptions())
                                       .setDefaultOptions(RocksOptionsFactory.createDefaultOptions())
                                       .build();
            this.pathLocks = new ConcurrentHashMap<>();
            this.objectPathCaches = new SuffixedStoreCache<>(
                    db,
                    OBJECT_SUFFIX,
                    (db, caffeineCacheName) -> db.openStore(caffeineCacheName, Codec.lowercaseUtf8(), Codec.jsonReference(new TypeReference<ImmutablePathOperationMap>() {}))
                    );
            // Big-endian longs sort bytewise in numeric order for non-negative values, so
            // lastKey() is the highest order and iteration follows order numbers. Orders start at
            // ZERO_ORDER and are never negative.
            this.orderPathCaches = new SuffixedStoreCache<>(
                    db,
                    ORDER_SUFFIX,
                    (db, caffeineCacheName) -> db.<Long, String>openStore(caffeineCacheName, Codec.bigEndianLong(), Codec.utf8())
                    );
        } catch (RocksDBException e) {
            throw new DbInitException(e);
        }
    }

    /**
     * Check if a given path is immutable, which can be because of multiple immutability operations
     * that are waiting to be purged.
     *
     * @param objectPath The path in question
     * */
    public boolean isImmutable(final String objectPath) {
        // Both stores must exist and be non-empty. findCache never creates a column family, so
        // querying an unknown path leaves the database unchanged.
        try (LockGuard ignored = readLock(objectPath)) {
            final TypedStore<String, ImmutablePathOperationMap> objectCache = objectPathCaches.findCache(objectPath);
            final TypedStore<Long, String> objectOrderCache = orderPathCaches.findCache(objectPath);
            return objectCache != null &&
                   !objectCache.isEmpty() &&
                   objectOrderCache != null &&
                   !objectOrderCache.isEmpty();
        }
    }

    // Collects the operations of the object path in their order, also grouped per path
    public ImmutablePathInfo getImmutablePaths(final String objectPath) {
        // Operations come back in ascending order. An order entry with no matching operation in
        // the path's map is skipped. An unknown object path gives an empty result.
        try (LockGuard ignored = readLock(objectPath)) {
            final ArrayList<ImmutablePathInfo.Entry> paths = new ArrayList<>();
            final ImmutablePathInfo.Builder pathAggregator = new ImmutablePathInfo.Builder();
            final TypedStore<Long, String> orderPathCache = orderPathCaches.findCache(objectPath);
            final TypedStore<String, ImmutablePathOperationMap> objectCache = objectPathCaches.findCache(objectPath);
            if (orderPathCache == null || objectCache == null) {
                return new ImmutablePathInfo(paths, pathAggregator);
            }
            try (RocksMapIterator<Long, String> iterator = orderPathCache.entryIterator()) {
                iterator.forEachEntry((order, objectPath2) -> {
                    final ImmutablePathOperationMap objectPathOperations = objectCache.get(objectPath2);
                    if (objectPathOperations != null) {
                        final ImmutablePathOperation immutablePathOperation = objectPathOperations.get(order);
                        if (immutablePathOperation != null) {
                            paths.add(new ImmutablePathInfo.Entry(objectPath2, immutablePathOperation));
                            pathAggregator.computeIfAbsent(objectPath2, k -> new ArrayList<>()).add(immutablePathOperation);
                        }
                    }
                });
            }
            return new ImmutablePathInfo(paths, pathAggregator);
        }
    }

    public long getLatestOrder(final String objectPath) {
        try (LockGuard ignored = readLock(objectPath)) {
            // Returns NO_ORDER when the path has no order store or the store is empty.
            final TypedStore<Long, String> objectCache = orderPathCaches.findCache(objectPath);
            if (objectCache == null) {
                return NO_ORDER;
            } else {
                final Long lastKey = objectCache.lastKey();
                return lastKey == null ? NO_ORDER : lastKey;
            }
        }
    }

    /**
     * Adds an immutability operation on a path, under the next order of the object path.
     * */
    public void addOperation(String objectPath, String path, ImmutablePathOperation op) {
        // The write lock stops two adds to the same object path from reading the same lastKey.
        // Both stores are created on first use. op must be non-null. The updated map and the order
        // entry commit in one batch.
        try (LockGuard ignored = writeLock(objectPath)) {
            final TypedStore<String, ImmutablePathOperationMap> objectCache = objectPathCaches.openCache(objectPath);
            final TypedStore<Long, String> objectOrderCache = orderPathCaches.openCache(objectPath);
            ImmutablePathOperationMap objectPathOperations = objectCache.get(path);
            if (objectPathOperations == null) {
                objectPathOperations = new ImmutablePathOperationMap();
            }
            final long nextOrder = nextOrder(objectOrderCache);
            objectPathOperations.put(nextOrder, Objects.requireNonNull(op));
            db.newBatch()
                .onCommit(objectCache.putOperation(path, objectPathOperations))
                .onCommit(objectOrderCache.putOperation(nextOrder, path))
                .commit();
        }
    }

    /**
     * Removes the operations of the object path reached iterating back from the given order.
     * */
    public void removeOperations(String objectPath, long immutableOrder) {
        // Removes the order entries reached walking back from immutableOrder, together with their
        // operations. Higher orders are kept. Nothing happens if the path has no order store. All
        // writes commit as one batch after the walk.
        try (LockGuard ignored = writeLock(objectPath)) {
            final TypedStore<Long, String> objectOrderCache = orderPathCaches.findCache(objectPath);
            if (objectOrderCache != null) {
                final BatchWriter batch = db.newBatch();
                final TypedStore<String, ImmutablePathOperationMap> objectCache = objectPathCaches.openCache(objectPath);
                // Maps already read during this walk, so each step sees the earlier removals.
                final Map<String, ImmutablePathOperationMap> pending = new HashMap<>();

                try (RocksMapIterator<Long, String> iterator = objectOrderCache.reverseEntryIterator(immutableOrder, true)) {
                    iterator.forEachEntry((order, path) -> {
                        // Delete the order entry
                        batch.onCommit(objectOrderCache.deleteOperation(order));

                        final ImmutablePathOperationMap objectPathOperations = pending.computeIfAbsent(path, p -> objectCache.get(p));
                        if (objectPathOperations != null) {
                            objectPathOperations.remove(order);

                            if (objectPathOperations.isEmpty()) {
                                batch.onCommit(objectCache.deleteOperation(path));
                            } else {
                                batch.onCommit(objectCache.putOperation(path, objectPathOperations));
                            }
                        }
                    });
                }
                batch.commit();
            }
        }
    }

    /**
     * Completely remove any data for the path.
     * */
    public void removePath(String objectPath) {
        // Drops both column families under the write lock, so no reader of the path sees one store
        // without the other. A later addOperation creates them again.
        try (LockGuard ignored = writeLock(objectPath)) {
            objectPathCaches.deleteCache(objectPath);
            orderPathCaches.deleteCache(objectPath);
        }
    }

    public void close() {
        db.close();
    }

    private LockGuard readLock(String path) {
        // computeIfAbsent gives every thread the same lock object for a path.
        return LockGuard.acquire(pathLocks.computeIfAbsent(path, k -> new ReentrantReadWriteLock()).readLock());
    }

    private LockGuard writeLock(String path) {
        return LockGuard.acquire(pathLocks.computeIfAbsent(path, k -> new ReentrantReadWriteLock()).writeLock());
    }

    /**
     * Calculates the next immutability op order for path.
     */
    private static long nextOrder(TypedStore<Long, ?> orderCache) {
        // Example: a last key of 7 gives 8, and an empty store gives 0. incrementExact throws
        // ArithmeticException rather than wrapping past Long.MAX_VALUE to a negative order.
        final Long lastKey = orderCache.lastKey();
        return lastKey == null ? ZERO_ORDER : Math.incrementExact(lastKey);
    }

    /**
     * Caches per-path RocksDB stores, each column family named by the path plus a suffix.
     */
    private static final class SuffixedStoreCache<K, V> {

        private final ConcurrentMap<String, TypedStore<K, V>> cachesByPath = new ConcurrentHashMap<>();
        private final RocksDatabase db;
        private final String suffix;
        private final BiFunction<RocksDatabase, String, TypedStore<K, V>> cacheFactory;

        SuffixedStoreCache(RocksDatabase rocksDb, String cacheSuffix, BiFunction<RocksDatabase, String, TypedStore<K, V>> factory) {
            db = Objects.requireNonNull(rocksDb);
            suffix = Objects.requireNonNull(cacheSuffix);
            cacheFactory = Objects.requireNonNull(factory);
        }

        /**
         * Returns null when the path has no column family, without creating one; read paths rely
         * on this.
         */
        TypedStore<K, V> findCache(final String objectPath) {
            // First the already opened stores
            TypedStore<K, V> cache = cachesByPath.get(objectPath);
            if (cache != null) {
                return cache;
            }
            // Then an existing column family in the database
            if (db.hasColumnFamily(cacheName(objectPath))) {
                return openCache(objectPath);
            }
            return null;
        }

        TypedStore<K, V> openCache(String objectPath) {
            // computeIfAbsent on the ConcurrentHashMap runs the factory at most once per path, so
            // concurrent readers that reach openCache share one store.
            return cachesByPath.computeIfAbsent(
                objectPath,
                cachePath -> cacheFactory.apply(db, cacheName(cachePath))
            );
        }

        void deleteCache(String objectPath) {
            cachesByPath.remove(objectPath);
            // A RocksDBException is rethrown unchecked.
            try {
                db.dropColumnFamily(cacheName(objectPath));
            } catch (RocksDBException e) {
                throw new RuntimeException(e);
            }
        }

        private String cacheName(String objectPath) {
            return objectPath + suffix;
        }
    }
}
