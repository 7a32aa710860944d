/*
 * Keeps small aggregation objects in RocksDB, grouped into numbered fragments that each get their
 * own column family, and keeps per-fragment counts, an order of fragments and logs of create and
 * delete operations. New objects go through addObject into the current fragment, which moves to
 * the next free index once it holds as many objects as the settings allow. Link removal either
 * runs in one step through removeLinks, or as collectDeletableLinks followed by
 * commitLinkDeletions, which reuses the in-memory references the first call registered. Fragments
 * whose count reaches zero are dropped after commit, and surplus fragment stores are released by
 * collectGarbageFragments. Locks are taken as the global lock before a fragment lock, or an object
 * lock before a fragment lock.
 */
package io.zalnetia.core.rocksdb.repository;

import io.zalnetia.AggregationKey;
import io.zalnetia.BatchWriter;
import io.zalnetia.Codec;
import io.zalnetia.DetailedException;
import io.zalnetia.PersistentWatermark;
import io.zalnetia.RocksDatabase;
import io.zalnetia.RocksKeyIterator;
import io.zalnetia.RocksMapIterator;
import io.zalnetia.RocksValueIterator;
import io.zalnetia.SequenceStore;
import io.zalnetia.TypedStore;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationDeletionResult;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationFragment;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationHandle;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationLinkInfo;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationOperation;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationOperationType;
import io.zalnetia.core.rocksdb.repository.blockAggregation.BlockVersion;
import io.zalnetia.core.rocksdb.repository.blockAggregation.BlockVersionAggregation;
import io.zalnetia.core.rocksdb.repository.blockAggregation.FragmentOperation;
import io.zalnetia.core.rocksdb.repository.blockAggregation.ObjectReference;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.dratania.rocksdb.api.RocksDBException;

public class AggregationRepository {
    /**
     * Target value for the persistent watermark; a stored watermark behind this value makes the
     * constructor rerun the count repair before loading.
     */
    private static final long MIGRATION_VERSION = 1;

    /**
     * Minimum time between two successful runs of compactObjectStores.
     */
    public static final Duration COMPACTION_INTERVAL = Duration.ofMinutes(5);

    /**
     * Open per-fragment object stores keyed by fragment name. A fragment can have a handle in
     * aggregations but no entry here, once garbage collection has released its store.
     */
    private final Map<String, TypedStore<String, AggregationFragment>> objectStores;
    /**
     * Persisted BlockVersion per fragment name, holding the object count, version and sequence key
     * written through the handles.
     */
    private final TypedStore<String, BlockVersion> fragments;
    /**
     * Maps sequence keys to fragment names; garbage collection walks it to pick fragments to
     * release, so its entries follow the order in which sequence keys were handed out.
     */
    private final SequenceStore<String, String> fragmentOrder;
    /**
     * Log of fragment CREATE and DELETE operations with put times, queried by
     * hasNewerFragmentOperation and pruned by deleteFragmentOperationsBefore.
     */
    private final TypedStore<String, FragmentOperation> fragmentOperations;
    /**
     * Log of object CREATE and DELETE operations keyed by operation key, pruned by
     * deleteObjectOperationsBefore.
     */
    private final TypedStore<String, AggregationOperation> objectOperations;
    private final PersistentWatermark aggregationVersion;

    private final RocksDatabase database;
    private final int aggregationsPerFragment;

    /**
     * Global monitor for changing currentFragment, creating fragments in addObject and dropping
     * fragments; always taken before any fragment lock.
     */
    private final Object lock;
    /**
     * Volatile because several methods read it outside the global lock, for example to choose
     * which fragment lock to take.
     */
    private volatile String currentFragment;

    /**
     * Handles for every known fragment keyed by name, including fragments whose store is not open;
     * the in-memory count here is what addObject and the link methods check.
     */
    private final Map<String, AggregationHandle> aggregations;
    /**
     * In-memory objects keyed by aggregation key. While present they take precedence over the
     * stored copy in getAggregationObject and keep their fragment from being garbage collected.
     */
    private final Map<String, ObjectReference> objectReferences;
    private volatile long lastCompactionNanos;

    public AggregationRepository(RocksDatabase database, int aggregationsPerFragment) {
        this.database = database;

        this.fragments = database.openStringKeyStore("aggregations", BlockVersion.class);
        this.fragmentOrder = database.openStringSequenceStore("aggregationsOrder", Codec.utf8());
        this.fragmentOperations = database.openStringKeyStore("aggregationFragmentOperations", FragmentOperation.class);
        this.objectOperations = database.openStringKeyStore("aggregationObjectOperations", AggregationOperation.class);
        this.aggregationVersion = PersistentWatermark.open(database, "_aggregationVersion_");

        this.objectStores = new ConcurrentHashMap<>();
        this.aggregationsPerFragment = aggregationsPerFragment;
        this.aggregations = new ConcurrentHashMap<>();
        this.lock = new Object();

        // Migration runs before loading so corrected counts decide which fragments are treated as
        // empty and dropped during the load.
        runMigrationIfNeeded();
        loadFromDatabase();

        this.objectReferences = new ConcurrentHashMap<>();
        this.lastCompactionNanos = 0;
    }

    /**
     * Logs all operations for debugging purposes.
     */
    @SuppressWarnings("unused")
    private void logAllOperations() {
        try (RocksValueIterator<FragmentOperation> iterator = fragmentOperations.valueIterator()) {
            iterator.stream().forEach(Loggers.systemLogger::info);
        }

        try (RocksValueIterator<AggregationOperation> iterator = objectOperations.valueIterator()) {
            iterator.stream().forEach(Loggers.systemLogger::info);
        }
    }

    private BatchWriter newWriteBatch() {
        return database.newBatch();
    }

    /**
     * Creates a lock-name for an aggregation object
     */
    private static String objectLockName(String objectName) {
        // Interning makes equal names the same String instance, so synchronizing on the result
        // gives one shared monitor per object name across all callers.
        return ("aggrObj" + objectName).intern();
    }

    /**
     * Creates a lock-name for an aggregation fragment
     */
    private static String fragmentLockName(String fragmentName) {
        // Same interning scheme as objectLockName with a different prefix, so a fragment and an
        // object with equal names never share a monitor.
        return ("fragAggr" + fragmentName).intern();
    }

    private void runMigrationIfNeeded() {
        // The watermark is updated only after fixFragmentCounts returns, so an exception during
        // the repair leaves the migration to run again on the next start.
        if (aggregationVersion.isBehind(MIGRATION_VERSION)) {
            Loggers.systemLogger.info("[MIGRATION] Fixing number of aggregations per fragment, if needed...");
            fixFragmentCounts();
            aggregationVersion.update(MIGRATION_VERSION);
            Loggers.systemLogger.info("[MIGRATION] Done fixing number of aggregations per fragment");
        }
    }

    /**
     * Fixes the number of aggregations per fragment, by counting the objects stored for each fragment.
     */
    private void fixFragmentCounts() {
        // Fragments without a column family are left untouched; for the rest the stored count is
        // replaced by the number of keys actually in the fragment's store, for example 7 stored
        // but 5 keys gives 5.
        try (RocksValueIterator<BlockVersion> fragmentIterator = fragments.valueIterator()) {
            fragmentIterator.forEachRemaining(blockVersion -> {
                int currentCount = blockVersion.getCount();
                if (database.hasColumnFamily(blockVersion.getKey())) {
                    try (RocksKeyIterator keyIterator = database.openStringKeyStore(blockVersion.getKey(), AggregationFragment.class).keyIterator()) {
                        int realCount = Math.toIntExact(keyIterator.stream().count());
                        if (currentCount != realCount) {
                            Loggers.systemLogger.info(
                                    "[MIGRATION] - fixed number of aggregations for fragment {} (got={} | should-be={})",
                                    blockVersion.getKey(), currentCount, realCount
                            );
                            blockVersion.setCount(realCount);
                            fragments.put(blockVersion.getKey(), blockVersion);
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the aggregation state from persistent store
     */
    private void loadFromDatabase() {
        synchronized (lock) {
            AtomicInteger maxFragmentId = new AtomicInteger(0);

            // Zero-count fragments are only collected here, because deleting from the fragments
            // store while its iterator is open is avoided.
            Map<String, Long> dangledFragments = new HashMap<>();

            try (RocksMapIterator<String, BlockVersion> mapIterator = fragments.entryIterator()) {
                mapIterator.stream().forEach(entry -> {
                    if (entry.getValue().getCount() == 0) {
                        Loggers.systemLogger.info("Remove empty fragment aggregation on startup {} | cv: {}",
                                entry.getKey(), entry.getValue().getVersion()
                        );
                        // Deleted after this read iteration has finished.
                        dangledFragments.put(entry.getKey(), entry.getValue().getVersion());
                        return;
                    }

                    // A store is opened only when the block has a sequence key that still exists
                    // in fragmentOrder; fragments released by garbage collection get a handle but
                    // no open store.
                    if (entry.getValue().hasFragment() && fragmentOrder.get(entry.getValue().getFragment()) != null) {
                        var objectStore = database.openStringKeyStore(entry.getKey(), AggregationFragment.class);
                        objectStores.put(entry.getKey(), objectStore);
                    }

                    aggregations.put(entry.getKey(), new AggregationHandle(entry.getValue()));

                    // The current fragment becomes the entry with the highest index; with ties the
                    // entry iterated last wins because of the greater-or-equal check.
                    int fragmentId = AggregationKey.fragmentIndex(entry.getKey(), aggregationsPerFragment);
                    if (fragmentId >= maxFragmentId.get()) {
                        currentFragment = entry.getKey();
                        maxFragmentId.set(fragmentId);
                    }
                });
            }

            // With no non-empty fragments on disk, numbering starts at index 0.
            if (currentFragment == null) {
                currentFragment = fragmentName(0);
            }
            
            // Schedule for deletion
            dangledFragments.forEach((fragmentName, version) -> {
                // Each empty fragment loses its column family (failures are ignored), its block
                // entry, and gets a DELETE fragment operation carrying its stored version, each in
                // its own batch.
                try {
                    database.dropColumnFamily(fragmentName);
                } catch (RocksDBException ignored) {}
                var batch = newWriteBatch();
                batch.add(fragments.deleteOperation(fragmentName));
                writeFragmentOperation(new FragmentOperation(
                        fragmentName, AggregationOperationType.DELETE,
                        version, System.currentTimeMillis()
                ), batch);
                batch.commit();
            });

            Loggers.systemLogger.info("INIT FROM DB, current store: {}", currentFragment);
        }
    }

    /**
     * Builds names from the per-fragment setting and the index, e.g. 100 and 3 give "100_3".
     */
    private String fragmentName(int fragmentId) {
        return aggregationsPerFragment + "_" + fragmentId;
    }

    public AggregationHandle getAggregation(String fragment) {
        return aggregations.get(fragment);
    }

    /**
     * Fragments with a count of zero are not written, so an empty fragment's persisted block keeps
     * its last non-zero state.
     */
    public void persistAggregation(AggregationHandle aggregation) {
        synchronized (fragmentLockName(aggregation.getKey())) {
            if (aggregation.getCount() > 0) {
                fragments.put(aggregation.getKey(), aggregation.getBlock());
            }
        }
    }

    public AggregationFragment getAggregationObject(AggregationKey key) throws DetailedException {
        // Attempt to get an in-memory reference to the object
        ObjectReference reference = objectReferences.get(key.getKey());
        if (reference != null) {
            return reference.getObject();
        }
        
        // Attempt to get the disk aggregation object
        synchronized (fragmentLockName(key.getFragment())) {
            AggregationHandle handle = aggregations.get(key.getFragment());
            // An unknown fragment yields null, while a known fragment whose store is not open or
            // which has no sequence key raises DetailedException naming the fragment.
            if (handle == null) {
                return null;
            }

            TypedStore<String, AggregationFragment> store = objectStores.get(key.getFragment());
            if(store == null || !handle.hasFragment()) {
                throw new DetailedException(key.getFragment());
            }

            return store.get(key.getKey());
        }
    }

    /**
     * Opens the fragment's store and makes it current if its index is at least the current one;
     * with no current fragment the comparison is against index 0.
     */
    public void registerFragmentStore(String fragment) {
        synchronized (lock) {
            TypedStore<String, AggregationFragment> objectStore = database.openStringKeyStore(fragment, AggregationFragment.class);
            objectStores.put(fragment, objectStore);

            int currentId = 0;
            if(currentFragment != null) {
                currentId = AggregationKey.fragmentIndex(currentFragment, aggregationsPerFragment);
            }

            if (AggregationKey.fragmentIndex(fragment, aggregationsPerFragment) >= currentId) {
                currentFragment = fragment;
                Loggers.systemLogger.info("Updating current store: {}", currentFragment);
            }
        }
    }

    /**
     * Does nothing unless the fragment's store is already open; otherwise reopens the store,
     * persists the block and replaces the handle, dropping any in-memory state of the old handle.
     */
    public void refreshFragment(BlockVersion blockVersion) {
        synchronized (fragmentLockName(currentFragment)) {
            if(objectStores.get(blockVersion.getKey()) == null) {
                return;
            }

            TypedStore<String, AggregationFragment> objectStore = database.openStringKeyStore(blockVersion.getKey(), AggregationFragment.class);
            objectStores.put(blockVersion.getKey(), objectStore);
            fragments.put(blockVersion.getKey(), blockVersion);
            aggregations.put(blockVersion.getKey(), new AggregationHandle(blockVersion));
        }
    }

    /**
     * Persists the block and replaces the handle without any lock or store change.
     */
    public void putFragment(BlockVersion blockVersion) {
        fragments.put(blockVersion.getKey(), blockVersion);
        aggregations.put(blockVersion.getKey(), new AggregationHandle(blockVersion));
    }

    /**
     * Moves currentFragment forward only, using the same index comparison as registerFragmentStore
     * but without opening a store.
     */
    public void updateCurrentFragment(String fragment) {
    	synchronized (lock) {
            int currentId = 0;
            if(currentFragment != null) {
                currentId = AggregationKey.fragmentIndex(currentFragment, aggregationsPerFragment);
            }

            if (AggregationKey.fragmentIndex(fragment, aggregationsPerFragment) >= currentId) {
                currentFragment = fragment;
                Loggers.systemLogger.info("Needed to update current store: {}", currentFragment);
            }
        }
    }

    /**
     * Only fragments with an open store are committed; each commit assigns a fresh sequence key,
     * so the fragment moves to the end of the garbage-collection order.
     */
    public void commitFragment(BlockVersion blockVersion) {
    	synchronized (fragmentLockName(currentFragment)) {
            if(objectStores.get(blockVersion.getKey()) == null) {
                return;
            }

            BatchWriter batch = newWriteBatch();

            String sequence = fragmentOrder.nextKey();
            blockVersion.setFragment(sequence);

            batch.add(fragments.putOperation(blockVersion.getKey(), blockVersion));
            batch.add(fragmentOrder.putOperation(sequence, blockVersion.getKey()));

            // The handle is replaced in memory before the batch commits.
            aggregations.put(blockVersion.getKey(), new AggregationHandle(blockVersion));

            batch.commit();
        }
    }

    /**
     * Worked example: a 4 GiB heap gives 4294967296 × 0.05 / 10485760 = 20.48, rounded up to 21
     * fragments.
     */
    public static int maxFragmentsInMemory() {
        return (int) Math.ceil(FileSystemCore.settings.getJvmHeapSize() * 0.05 * 9.5367431640625e-08); // 5% of the memory budget, counted in 10 MiB units
    }

    public void collectGarbageFragments() {
        int target = maxFragmentsInMemory();

        // Releases open fragment stores until their number is at most maxFragmentsInMemory.
        if(objectStores.size() <= target) {
            return;
        }
        Loggers.systemLogger.info("Will try to garbage collect aggregation fragment (currently {} fragments)...", objectStores.size());

        try (RocksMapIterator<String, String> iterator = fragmentOrder.entryIterator()) {
            // takeWhile stops the walk as soon as enough stores are released; skipped entries do
            // not reduce the count, so the walk may end with more stores open than the target.
            iterator.stream().takeWhile(entry -> objectStores.size() > target).forEach(entry -> {
                String sequenceKey = entry.getKey();
                String fragment = entry.getValue();

                AggregationHandle handle = aggregations.get(fragment);
                // A fragment is kept when it has no handle, has pending changes, is the current
                // fragment, or still has an in-memory object reference.
                if(handle == null || handle.hasPendingChanges() || fragment.equals(currentFragment)) {
                    return;
                }

                if(isFragmentReferenced(fragment)) {
                    return;
                }

                Loggers.systemLogger.info("- garbage collected aggregation fragment {}", fragment);

                synchronized(fragmentLockName(fragment)) {
                    // The handle stays in aggregations after release, so later calls treat the
                    // fragment as known but missing: getAggregationObject throws and the link
                    // methods report it in missingFragments.
                    handle.setKey(null);

                    BatchWriter batch = newWriteBatch();
                    // The order entry is deleted and the block rewritten in one batch before the
                    // column family is dropped.
                    batch.add(fragmentOrder.deleteOperation(sequenceKey));
                    batch.add(fragments.putOperation(fragment, handle.getBlock()));
                    batch.commit();

                    TypedStore<String, AggregationFragment> objectStore = objectStores.remove(fragment);
                    try {
                        database.dropColumnFamily(objectStore.getName());
                    } catch (RocksDBException ignored) {
                        Loggers.systemLogger.error("Could not drop store: {}", objectStore);
                    }
                }
            });
        }

        Loggers.systemLogger.info("After garbage collection of aggregation fragments (currently {} fragments)", objectStores.size());
    }

    private boolean isFragmentReferenced(String fragment) {
        // Linear scan over all in-memory references.
        return objectReferences.values().stream().anyMatch(o -> o.getFragment().equals(fragment));
    }

    public void compactObjectStores() {
        if(objectStores.isEmpty()) {
            return;
        }
        long currentTime = System.nanoTime();
        // Elapsed time since the last successful run; a call four minutes after it returns without
        // work.
        Duration interval = Duration.ofNanos(currentTime - lastCompactionNanos);
        if(interval.compareTo(COMPACTION_INTERVAL) < 0) {
            return;
        }

        Loggers.systemLogger.info("Will compact {} block aggregation object stores...", objectStores.size());
        int count = 0;
        try {
            for (TypedStore<String, AggregationFragment> store : objectStores.values()) {
                store.deleteRange(null, null);
                count++;
            }
            Loggers.systemLogger.info("Finished compacting {} block aggregation object stores", count);
            // Updated only when every store was processed; a RuntimeException leaves the old time,
            // so the next call tries again.
            lastCompactionNanos = currentTime;
        } catch(RuntimeException rocksException) {
            Loggers.systemLogger.error("Could not compact block aggregation object store", rocksException);
        }
    }

    /**
     * Writes into the key's fragment store only if it is open, then drops the in-memory reference
     * so later reads come from the store.
     */
    public void putObject(AggregationKey key, AggregationFragment object) {
        synchronized(objectLockName(key.getKey())) {
            synchronized (fragmentLockName(currentFragment)) {
                TypedStore<String, AggregationFragment> fragment = objectStores.get(key.getFragment());
                if(fragment != null) {
                    fragment.put(key.getKey(), object);
                }
                objectReferences.remove(key.getKey());
            }
        }
    }

    /**
     * Returns the object's key and whether a new fragment was created for it.
     */
    public ZalnetiaPair<AggregationKey, Boolean> addObject(String aggregationName, AggregationFragment object) throws DetailedException {
        synchronized (lock) {
            // Runs under the global lock so the choice and advance of currentFragment and the
            // creation of a fragment happen for one caller at a time.
            String fragmentName = currentFragment;
            if(fragmentName == null) {
                fragmentName = fragmentName(0);

                currentFragment = fragmentName;
            }

            synchronized(fragmentLockName(fragmentName)) {
                BatchWriter batch = newWriteBatch();
                AggregationHandle aggregation = null;

                TypedStore<String, AggregationFragment> objectStore = objectStores.get(fragmentName);
                boolean add = false;

                // The fragment capacity comes from settings, not from aggregationsPerFragment,
                // which only takes part in fragment names.
                int expectedObjects = FileSystemCore.settings.getAggregationsInFragment();
                // No open store for the current fragment means a new one is created; a handle
                // without a store for that name is refused with DetailedException.
                if(objectStore == null) {
                    add = true;

                    AggregationHandle fragmentAggregation = aggregations.get(fragmentName);
                    if(fragmentAggregation != null) {
                        throw new DetailedException(fragmentName);
                    }
                    
                } else if(!objectStore.containsKey(aggregationName)) {
                    aggregation = Objects.requireNonNull(aggregations.get(fragmentName));

                    if(aggregation.getCount() >= expectedObjects) {
                        int currentFragmentId = AggregationKey.fragmentIndex(fragmentName, aggregationsPerFragment);
                        if(currentFragmentId >= 0) {
                            add = true;
                            // Skips indexes that already have handles: if "100_4" is full and
                            // "100_5" is known, the new fragment is "100_6".
                            do {
                                currentFragmentId++;
                                fragmentName = fragmentName(currentFragmentId);
                            } while (aggregations.containsKey(fragmentName));

                            currentFragment = fragmentName;
                            Loggers.systemLogger.info("Creating new fragment: {}", fragmentName);
                        }
                    } else {
                        // Room left: the count goes up in memory and the updated block joins the
                        // same batch as the object.
                        aggregation.incrementCount(true);
                        batch.add(fragments.putOperation(fragmentName, aggregation.getBlock()));
                    }
                }

                // A new fragment gets its store, a fresh sequence key, its block, its order entry
                // and a CREATE fragment operation, all in the same batch as the object.
                if(add) {
                    objectStore = database.openStringKeyStore(fragmentName, AggregationFragment.class);

                    String sequence = fragmentOrder.nextKey();

                    BlockVersion blockVersion = new BlockVersion(fragmentName, 1, 1);
                    blockVersion.setFragment(sequence);

                    aggregation = new AggregationHandle(blockVersion);

                    batch.add(fragments.putOperation(blockVersion.getKey(), blockVersion));
                    batch.add(fragmentOrder.putOperation(sequence, blockVersion.getKey()));
                    objectStores.put(blockVersion.getKey(), objectStore);
                    writeFragmentOperation(new FragmentOperation(blockVersion.getKey(), AggregationOperationType.CREATE, blockVersion.getVersion(), System.currentTimeMillis()), batch);
                }

                writeObjectOperation(new AggregationOperation(aggregationName, AggregationOperationType.CREATE, System.currentTimeMillis()), batch);
                batch.add(objectStore.putOperation(aggregationName, object));
                batch.commit();

                // The new handle is published only after the batch commits.
                if(add) {
                    aggregations.put(fragmentName, aggregation);
                }

                return new ZalnetiaPair<>(new AggregationKey(fragmentName, aggregationName), add);
            }
        }
    }

    /**
     * The caller owns the batch and must commit it; the onCommit hooks added here run on that
     * commit.
     */
    public AggregationDeletionResult removeLinks(Set<BlockVersionAggregation> links, BatchWriter batch) {
        Map<AggregationKey, AggregationLinkInfo> removed = new HashMap<>();
        Set<String> missingFragments = new HashSet<>();

        for(BlockVersionAggregation link : links) {
            AggregationKey key = AggregationKey.parse(link.getAggregationId());
            String fragment = key.getFragment();

            TypedStore<String, AggregationFragment> store = objectStores.get(fragment);
            // No open store: the fragment is reported missing only if it still has a handle, which
            // is the case after garbage collection; unknown fragments are skipped silently.
            if(store == null) {
                if(aggregations.containsKey(fragment)) {
                    missingFragments.add(fragment);
                }
                continue;
            }

            boolean registeredOnInternalStore = false;
            try {
                synchronized (objectLockName(key.getKey())) {
                    ObjectReference reference = objectReferences.get(key.getKey());
                    if (reference == null) {
                        // The stored object is pinned as a reference while being updated, so
                        // concurrent readers see the updated in-memory copy until the batch
                        // commits; objects absent from the store are skipped.
                        AggregationFragment objectFromStore = store.get(key.getKey());
                        if (objectFromStore == null) {
                            continue;
                        }
                        reference = new ObjectReference(objectFromStore, fragment);
                        objectReferences.put(key.getKey(), reference);
                        registeredOnInternalStore = true;
                    }

                    AggregationFragment aggregation = reference.getObject();
                    aggregation.addBlockIndex(link.getBlockIndex());

                    boolean shouldRemove = false;
                    // A complete object is deleted; otherwise its updated block indexes are
                    // written back.
                    if (aggregation.isComplete()) {
                        batch.add(store.deleteOperation(key.getKey()));
                        shouldRemove = true;
                    } else {
                        batch.add(store.putOperation(key.getKey(), aggregation));
                    }

                    if (shouldRemove) {
                        synchronized (fragmentLockName(fragment)) {
                            // The count is decremented in memory right away, while its persisted
                            // block only lands on commit.
                            AggregationHandle aggregationHandle = Objects.requireNonNull(aggregations.get(fragment));
                            aggregationHandle.decrementCount(true);
                            batch.add(fragments.putOperation(fragment, aggregationHandle.getBlock()));

                            // A count of zero schedules the drop of the fragment after commit;
                            // cleanupEmptyFragment checks the count again at that time.
                            if (aggregationHandle.getCount() == 0) {
                                batch.onCommit(() -> cleanupEmptyFragment(key.getFragment()));
                            }
                        }
                        writeObjectOperation(new AggregationOperation(aggregation.getAggregationId()
                                , AggregationOperationType.DELETE, System.currentTimeMillis()), batch);
                        removed.put(key, new AggregationLinkInfo(aggregation.getPartSize(), aggregation.getPartCount()));
                        Loggers.systemLogger.info("Deleting aggregation {}", key);
                    } else {
                        // An incomplete object still marks its fragment dirty, which keeps garbage
                        // collection away from it while it has pending changes.
                        AggregationHandle aggregationHandle = Objects.requireNonNull(aggregations.get(fragment));
                        aggregationHandle.markDirty();
                        batch.add(fragments.putOperation(fragment, aggregationHandle.getBlock()));
                    }
                }
            } finally {
                // If we registered the object on the internal store, we
                // remove it after we have committed.
                if(registeredOnInternalStore) {
                    // Only references this call created are removed; references registered
                    // elsewhere stay.
                    batch.onCommit(() -> {
                        synchronized (objectLockName(key.getKey())) {
                            objectReferences.remove(key.getKey());
                        } 
                    });
                }
            }
        }

        return new AggregationDeletionResult(removed, missingFragments);
    }

    /**
     * Only collects which links can be deleted, without deleting them.
     * @param links the aggregation links to collect from.
     * @return Returns the result of which links can be deleted and fragments
     *         that are missing from the local store.
     */
    public AggregationDeletionResult collectDeletableLinks(List<BlockVersionAggregation> links) {
        Map<AggregationKey, AggregationLinkInfo> removed = new HashMap<>();
        Set<String> missingFragments = new HashSet<>();

        for(BlockVersionAggregation link : links) {
            AggregationKey key = AggregationKey.parse(link.getAggregationId());
            String fragment = key.getFragment();

            TypedStore<String, AggregationFragment> store = objectStores.get(fragment);
            if(store == null) {
                if(aggregations.containsKey(fragment)) {
                    missingFragments.add(fragment);
                }
                continue;
            }
          
            synchronized (objectLockName(key.getKey())) {
                ObjectReference reference = objectReferences.get(key.getKey());
                if (reference == null) {
                    AggregationFragment objectFromStore = store.get(key.getKey());
                    if (objectFromStore == null) {
                        continue;
                    }
                    reference = new ObjectReference(objectFromStore, fragment);
                    objectReferences.put(key.getKey(), reference);
                }

                AggregationFragment aggregation = reference.getObject();
                // The block index is added to the in-memory object, so commitLinkDeletions does
                // not add it again.
                aggregation.addBlockIndex(link.getBlockIndex());

                if (aggregation.isComplete()) {
                    removed.put(key, new AggregationLinkInfo(aggregation.getPartSize(), aggregation.getPartCount()));
                }
            }
        }

        return new AggregationDeletionResult(removed, missingFragments);
    }

    /**
     * Only acts on links whose reference is still registered, normally by collectDeletableLinks;
     * links without one are skipped.
     */
    public void commitLinkDeletions(Set<BlockVersionAggregation> links, BatchWriter batch) {
        for(BlockVersionAggregation link : links) {
            AggregationKey key = AggregationKey.parse(link.getAggregationId());
            String fragment = key.getFragment();

            TypedStore<String, AggregationFragment> store = objectStores.get(fragment);
            if(store == null) {
                continue;
            }
        
            synchronized (objectLockName(key.getKey())) {
                ObjectReference reference = objectReferences.get(key.getKey());
                if (reference == null) {
                    continue;
                }

                AggregationFragment aggregation = reference.getObject();
                boolean shouldRemove = false;
                if (aggregation.isComplete()) {
                    batch.add(store.deleteOperation(key.getKey()));
                    shouldRemove = true;
                } else {
                    batch.add(store.putOperation(key.getKey(), aggregation));
                }

                // Example: a total of 3 with 2 recorded indexes leaves 1 link and logs at DEBUG; 0
                // left logs at INFO.
                int linksLeft = aggregation.getTotal() - aggregation.getBlockIndexes().size(); 
                Loggers.systemLogger.log(linksLeft == 0 ? Level.INFO : Level.DEBUG,
                "Commit deletion of link for aggregation {}. Links left={}", key, linksLeft);

                if (shouldRemove) {
                    synchronized (fragmentLockName(fragment)) {
                        AggregationHandle aggregationHandle = Objects.requireNonNull(aggregations.get(fragment));
                        aggregationHandle.decrementCount(true);
                        batch.add(fragments.putOperation(fragment, aggregationHandle.getBlock()));

                        if (aggregationHandle.getCount() == 0) {
                            batch.onCommit(() -> cleanupEmptyFragment(key.getFragment()));
                        }
                    }
                    writeObjectOperation(new AggregationOperation(aggregation.getAggregationId()
                            , AggregationOperationType.DELETE, System.currentTimeMillis()), batch);
                } else {
                    AggregationHandle aggregationHandle = Objects.requireNonNull(aggregations.get(fragment));
                    aggregationHandle.markDirty();
                    batch.add(fragments.putOperation(fragment, aggregationHandle.getBlock()));
                }

                // Always removed after the commit, also when the object
                // was not deleted this time.
                batch.onCommit(() -> {
                    synchronized (objectLockName(key.getKey())) {
                        objectReferences.remove(key.getKey());
                    }
                });
            }
        }
    }

    /**
     * Takes the global lock before the fragment lock, the same order as dropFragment, and drops
     * the fragment only if its count is still zero when the commit hook runs.
     */
    private void cleanupEmptyFragment(String fragment){
        synchronized(lock) {
        synchronized(fragmentLockName(fragment)){
            AggregationHandle agg = aggregations.get(fragment);
            if (agg == null) {
                return;
            }
            if (agg.getCount() == 0) {
                dropFragment(fragment, agg.getVersion());
                Loggers.systemLogger.info("Cleanup empty fragment aggregation {}", fragment);
            }
        }
        }
    }

    /**
     * The version -1 makes dropFragment skip the DELETE fragment operation.
     */
    public void removeFragment(String fragment) {
        dropFragment(fragment, -1);
    }

    private void dropFragment(String fragment, long fragmentVersion) {
        synchronized(lock) {
            synchronized (fragmentLockName(fragment)) {
                // Handle and store leave memory before the batch is written; a failed column
                // family drop is ignored.
                AggregationHandle handle = aggregations.remove(fragment);
                TypedStore<String, AggregationFragment> objectStore = objectStores.remove(fragment);
                if(objectStore != null) {
                    try {
                        database.dropColumnFamily(objectStore.getName());
                    } catch (RocksDBException ignored) {
                    }
                }

                BatchWriter batch = newWriteBatch();
                batch.add(fragments.deleteOperation(fragment));

                if(handle.hasFragment()) {
                    batch.add(fragmentOrder.deleteOperation(handle.getBlock().getFragment()));
                }

                if(fragmentVersion != -1) {
                    writeFragmentOperation(new FragmentOperation(fragment, AggregationOperationType.DELETE, fragmentVersion, System.currentTimeMillis()), batch);
                }

                // currentFragment always moves to one past the current index, whichever fragment
                // was dropped: with "100_7" current, dropping "100_2" makes "100_8" current.
                int currentIndex = AggregationKey.fragmentIndex(currentFragment, aggregationsPerFragment);
                currentIndex++;
                currentFragment = fragmentName(currentIndex);

                batch.commit();
            }
        }
    }

    /**
     * Removes one object from an open fragment store and lowers the count; with no open store
     * nothing is written.
     */
    public void unmarkDeleted(String id, AggregationHandle handle) {
        synchronized(fragmentLockName(handle.getKey())) {
            BatchWriter batch = newWriteBatch();
            TypedStore<String, AggregationFragment> fragment = objectStores.get(handle.getKey());
            if(fragment != null) {
                batch.add(fragment.deleteOperation(id));
                handle.decrementCount(false);

                batch.add(fragments.putOperation(handle.getKey(), handle.getBlock()));
                batch.commit();
            }
        }
    }

    /**
     * Opens the store and adds an order entry when it is not open, then writes the object under
     * its aggregation id, raises the count and persists the block in one batch.
     */
    public void addObjectToFragment(AggregationFragment object, AggregationHandle fragmentStore) {
        synchronized(fragmentLockName(fragmentStore.getKey())) {
            BatchWriter batch = newWriteBatch();

            TypedStore<String, AggregationFragment> store = objectStores.get(fragmentStore.getKey());
            if(store == null) {
                store = database.openStringKeyStore(fragmentStore.getKey(), AggregationFragment.class);
                objectStores.put(fragmentStore.getKey(), store);

                String sequence = fragmentOrder.nextKey();

                fragmentStore.setKey(sequence);

                batch.add(fragmentOrder.putOperation(sequence, fragmentStore.getKey()));
            }

            batch.add(store.putOperation(object.getAggregationId(), object));
            fragmentStore.incrementCount(false);

            batch.add(fragments.putOperation(fragmentStore.getKey(), fragmentStore.getBlock()));
            batch.commit();
        }
    }

    /**
     * Pins an object in memory: getAggregationObject returns it and its fragment is not garbage
     * collected until putObject or a commit hook removes it.
     */
    public void registerObjectReference(AggregationFragment object, String fragment) {
        synchronized(objectLockName(object.getAggregationId())) {
            objectReferences.put(object.getAggregationId(), new ObjectReference(object, fragment));
        }
    }

    public Set<AggregationHandle> getAllAggregations() {
        // A copy, so later changes to the handle map do not show in the result.
        return new HashSet<>(aggregations.values());
    }

    public Set<AggregationHandle> getUnusedAggregations() {
        // Returns the handles that report pending changes.
        return aggregations.values().stream().filter(AggregationHandle::hasPendingChanges).collect(Collectors.toSet());
    }

    public Stream<AggregationFragment> streamObjects(String fragment) {
        // The lock covers only the store lookup and creating the stream; the values are read later
        // by the caller.
        synchronized(fragmentLockName(fragment)) {
            TypedStore<String, AggregationFragment> store = objectStores.get(fragment);
            if(store == null) {
                return Stream.empty();
            }

            return store.valueIterator().stream();
        }
    }

    public AggregationOperation getObjectOperation(String key) {
        return objectOperations.get(key);
    }

    public FragmentOperation getFragmentOperation(String key) {
        return fragmentOperations.get(key);
    }

    private void writeObjectOperation(AggregationOperation operation, BatchWriter batch) {
        batch.add(objectOperations.putOperation(operation.getKey(), operation));
    }

    private void writeFragmentOperation(FragmentOperation operation, BatchWriter batch) {
        batch.add(fragmentOperations.putOperation(operation.getKey(), operation));
    }

    /**
     * Removes entries with a put time strictly before the timestamp: with 1000, a put time of 999
     * is removed and 1000 is kept.
     */
    public void deleteObjectOperationsBefore(long timestamp) {
        try (RocksMapIterator<String, AggregationOperation> iterator = objectOperations.entryIterator()) {
            while (iterator.hasNext()) {
                Map.Entry<String, AggregationOperation> operation = iterator.next();
                if (operation.getValue().getPutTime() < timestamp) {
                    objectOperations.remove(operation.getKey());
                }
            }
        }
    }

    public void deleteFragmentOperationsBefore(long timestamp) {
        try (RocksMapIterator<String, FragmentOperation> iterator = fragmentOperations.entryIterator()) {
            while (iterator.hasNext()) {
                Map.Entry<String, FragmentOperation> operation = iterator.next();
                if (operation.getValue().getPutTime() < timestamp) {
                    fragmentOperations.remove(operation.getKey());
                }
            }
        }
    }

    /**
     * Strictly newer only; an operation put exactly at the timestamp does not count, and the whole
     * log may be scanned.
     */
    public boolean hasNewerFragmentOperation(long timestamp) {
        try (RocksValueIterator<FragmentOperation> iterator = fragmentOperations.valueIterator()) {
            while (iterator.hasNext()) {
                FragmentOperation operation = iterator.next();
                if (operation.getPutTime() > timestamp) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Closes the shared database, which backs every store opened by this repository.
     */
    public void close() {
        database.close();
    }

}
