/*
 * Holds the state of one synced namespace: its ids, encryption keys, registered app paths,
 * operation counter, sequence bounds, locks and immutability entries. It also wires the
 * collaborators that move the namespace's data. Each cloud-backed constructor initializes the
 * inode allocator, creates the cleaner, registers with the download scheduler and creates the
 * immutability store before the metadata manager, then builds the merger, fragment serializer,
 * deserializer and upload handler on top of that manager. createSnapshot and createEmptySnapshot
 * gather paths, file keys, serialized live and trash trees, roots, cleaner counters, immutability
 * and rollback data into a MetadataSnapshot, which restoreState and restoreSequence apply back. A
 * fair read-write lock, paired with NamespaceUpdateLock phases, guards downloads, while a separate
 * trash lock is only ever try-acquired.
 */
package io.zalnetia.core.directoryService;

import com.google.common.collect.Range;

import io.zalnetia.AesEncryption;
import io.zalnetia.AggregationKey;
import io.zalnetia.BlockVersionId;
import io.zalnetia.CloudObjectCleaner;
import io.zalnetia.CounterPair;
import io.zalnetia.DbInitException;
import io.zalnetia.DownloadScheduler;
import io.zalnetia.FragmentUpload;
import io.zalnetia.GcObject;
import io.zalnetia.GenericRuntimeException;
import io.zalnetia.InodeAllocator;
import io.zalnetia.InternalErrorException;
import io.zalnetia.JuvenileMeta;
import io.zalnetia.LockGuard;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.RollbackCounterStore;
import io.zalnetia.StorageAccessor;
import io.zalnetia.UploadHandler;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.core.directoryService.cloudLock.LockState;
import io.zalnetia.core.directoryService.cloudLock.LockType;
import io.zalnetia.core.directoryService.mergeUtils.ConflictGenerator;
import io.zalnetia.core.directoryService.ns.ImmutabilityStore;
import io.zalnetia.core.directoryService.ns.NamespaceInfo;
import io.zalnetia.core.directoryService.ns.NamespaceUpdateLock;
import io.zalnetia.client.model.Volume;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.ImmutablePathStore;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationLinkInfo;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutabilityProperties;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.objectStorage.client.MetadataSnapshot;
import io.zalnetia.objectStorage.client.ResponseBitmap;
import io.zalnetia.objectStorage.client.Result;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.SecretKey;

public class DirectoryNamespace {
    /**
     * Starts as "namespace_sync"; both cloud-backed constructors replace it with "namespace_sync_"
     * plus the namespace id, while create() and the local constructor keep the default.
     */
    public String syncName = "namespace_sync";

    /**
     * Volatile so a key swapped through setSyncKey is seen by other threads; it stays null after
     * create() and the first constructor unless set later.
     */
    private volatile SecretKey syncKey;

    private DirectoryService cloudService;
    private String namespaceId;
    private int instanceId;

    /**
     * Only metadataStore is set here, so namespaceId is null and every collaborator besides the
     * allocator and rollback store stays null.
     */
    public static DirectoryNamespace create(MetadataManager metadataStore) {
        DirectoryNamespace result = new DirectoryNamespace();
        result.metadataStore = metadataStore;
        return result;
    }

    /**
     * Shared by every constructor through this(), so inodeAllocator and rollbackCounterStore exist
     * before any constructor calls initialize on them.
     */
    private DirectoryNamespace() {
        inodeAllocator = new InodeAllocator();
        rollbackCounterStore = new RollbackCounterStore();
        this.readOnly = false;
    }

    public DirectoryNamespace(NamespaceInfo namespaceInfo,
                              FileNode root,
                              String appPath,
                              DirectoryService cloudService,
                              StorageAccessor storageAccessor,
                              ConflictGenerator conflictGenerator,
                              DownloadScheduler downloadScheduler,
                              ImmutablePathStore immutablePathStore) throws DbInitException {
        this();
        Loggers.systemLogger.info("STARTING NAMESPACE - {}", namespaceInfo.getRootName());

        this.cloudService = cloudService;
        this.namespaceId = namespaceInfo.getNamespaceId();
        this.instanceId = namespaceInfo.getInstanceId();
        // The allocator must be initialized from namespaceInfo before anything below can allocate
        // or read inode numbers.
        this.inodeAllocator.initialize(namespaceInfo);
        this.syncName = "namespace_sync_" + namespaceId;
        // The app path given here is the first entry, so indexOfPath(appPath) returns 0 for an
        // instance built this way.
        this.paths.add(appPath);

        // The cleaner receives this half-built instance; it exists before the metadata manager,
        // which is created later.
        this.cleanerState = new CloudObjectCleaner(storageAccessor, this);

        this.downloadScheduler = downloadScheduler;
        // Registers the namespace id with the scheduler; shutdown and closeAll remove it again.
        downloadScheduler.addFolder(namespaceId);

        this.immutabilityStore = new ImmutabilityStore(namespaceId, immutablePathStore);

        // Passes true as the last argument and then creates the root nodes, while the restoring
        // constructor passes its restore flag and creates no root nodes.
        this.metadataStore = new MetadataManager(cloudService, this, root, true);
        this.metadataStore.createRootNodes(namespaceInfo.getRootName(), namespaceInfo.getNodeType());

        // The merger, serializer, deserializer and upload handler all take metadataStore, so they
        // must be built after it; the upload handler also reads instanceId, which is already set.
        this.directoryMerger = new DirectoryMerger(cloudService, this, conflictGenerator, metadataStore);
        this.fragmentsTree = new FragmentSerializer(cloudService, this, metadataStore);
        this.fragmentDeserializer = new FragmentDeserializer(this, conflictGenerator, metadataStore, directoryMerger, storageAccessor, downloadScheduler);
        this.uploadHandler = new UploadHandler(cloudService, namespaceId, storageAccessor, metadataStore.getRepository(), getInstanceId());
    }

    public DirectoryNamespace(NamespaceInfo namespaceInfo,
                              FileNode root,
                              SecretKey key,
                              DirectoryService cloudService,
                              StorageAccessor storageAccessor,
                              ConflictGenerator conflictGenerator,
                              DownloadScheduler downloadScheduler,
                              ImmutablePathStore immutablePathStore,
                              boolean restore) throws DbInitException {
        this();
        this.cloudService = cloudService;
        this.namespaceId = namespaceInfo.getNamespaceId();
        this.instanceId = namespaceInfo.getInstanceId();
        this.inodeAllocator.initialize(namespaceInfo);
        this.syncName = "namespace_sync_" + namespaceId;
        this.syncKey = key;

        this.cleanerState = new CloudObjectCleaner(storageAccessor, this);

        this.downloadScheduler = downloadScheduler;
        downloadScheduler.addFolder(namespaceId);

        this.immutabilityStore = new ImmutabilityStore(namespaceId, immutablePathStore);

        // No createRootNodes call follows, so any root nodes must come from the metadata manager
        // when restore is used.
        this.metadataStore = new MetadataManager(cloudService, this, root, restore);
        this.directoryMerger = new DirectoryMerger(cloudService, this, conflictGenerator, metadataStore);
        this.fragmentsTree = new FragmentSerializer(cloudService, this, metadataStore);
        this.fragmentDeserializer = new FragmentDeserializer(this, conflictGenerator, metadataStore, directoryMerger, storageAccessor, downloadScheduler);
        this.uploadHandler = new UploadHandler(cloudService, namespaceId, storageAccessor, metadataStore.getRepository(), getInstanceId());
    }

    /**
     * Local-only instance. cloudService, cleanerState, downloadScheduler, immutabilityStore,
     * directoryMerger and fragmentDeserializer stay null, so methods that use them throw
     * NullPointerException.
     */
    public DirectoryNamespace(NamespaceInfo namespaceInfo, boolean withLock) throws DbInitException {
        this();
        this.cloudService = null;
        this.namespaceId = namespaceInfo.getNamespaceId();
        this.instanceId = namespaceInfo.getInstanceId();
        this.inodeAllocator.initialize(namespaceInfo);
        // Sets the high-water mark to 1 with no optional mark before the first allocation, so the
        // version below is drawn from that state.
        this.inodeAllocator.recordHighWaterMark(1L, null);

        // This freshly allocated inode number is what restoreNamespaceRoots receives.
        final long version = inodeAllocator.allocateInode();

        this.metadataStore = new MetadataManager(this, withLock);
        final long now = Time.currentMonotonicMillis();
        // Creation, modification and change times all take the same monotonic reading.
        FileNode root = new FileNode(0L, "/", NodeType.DIR, 16895L, now, now, now, null, new MetadataManager().getContext(), (short)-1);
        root.setName("/");
        root.setPath("/");
        metadataStore.setMountNode(root);

        metadataStore.restoreNamespaceRoots(version);

        this.fragmentsTree = new FragmentSerializer(this, metadataStore);
        // Both cloudService and the storage accessor are null here.
        this.uploadHandler = new UploadHandler(cloudService, namespaceId, null, metadataStore.getRepository(), getInstanceId());

        // random key
        byte[] keyBytes = new byte[32];
        // Each local instance therefore gets a different 32-byte AES key, drawn from SecureRandom.
        new SecureRandom().nextBytes(keyBytes);
        this.syncKey = AesEncryption.aesKeyFromRawBytes(keyBytes);
    }

    public SecretKey getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(SecretKey syncKey) {
        this.syncKey = syncKey;
    }

    /**
     * Built in each cloud-backed constructor after the immutability store, or set directly by
     * create().
     */
    private MetadataManager metadataStore;
    private DirectoryMerger directoryMerger;
    private FragmentSerializer fragmentsTree;
    private FragmentDeserializer fragmentDeserializer;
    private CloudObjectCleaner cleanerState;
    private DownloadScheduler downloadScheduler;
    private ImmutabilityStore immutabilityStore;
    private UploadHandler uploadHandler;

    /**
     * Volatile reference only: the getter hands out the array itself, so writes into its elements
     * are seen by every holder but carry no ordering guarantee.
     */
    private volatile long[] sequenceBounds;
    /**
     * Set through setFrozen, which also clears the bounds and counter when freezing.
     */
    private volatile boolean frozen = false;
    /**
     * Compound steps (addPaths, indexOfPath, pathAt, restoreState) lock on the list itself;
     * getPaths returns this live list, so callers that iterate it must hold the same lock.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by path; put replaces any earlier key for that path, and getFileKeys returns this live
     * map.
     */
    private final ConcurrentMap<String, SecretKey> fileKeys = new ConcurrentHashMap<>();
    /**
     * Long.MIN_VALUE marks a reset counter, checked by isCounterReset.
     */
    private final AtomicLong opCounter = new AtomicLong(0L);
    /**
     * Tracks which phase is running (upload, download, fragment garbage collection or rollback);
     * each begin call is paired with end().
     */
    private final NamespaceUpdateLock updateLock = new NamespaceUpdateLock();

    /**
     * Fair, so waiting threads get the lock in arrival order; lockWrite and lockRead block on it
     * interruptibly.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    /**
     * Separate from readWriteLock and never waited on: acquireWriteLock and acquireReadLock only
     * try it once.
     */
    private final ReadWriteLock trashLock = new ReentrantReadWriteLock(true);
    private final InodeAllocator inodeAllocator;
    private final LockState metadataLock = new LockState();
    private final LockState trashGcLock = new LockState();
    private final RollbackCounterStore rollbackCounterStore;
    private volatile boolean readOnly;

    public LockState getLock(LockType lockType) {
        // A lock type with no case here throws IllegalArgumentException, and a null lockType
        // throws NullPointerException from the switch.
        switch (lockType) {
            case METADATA:
                return metadataLock;
            case TRASH_GC:
                return trashGcLock;
        }
        throw new IllegalArgumentException("Enum value for lock is not supported: " + lockType);
    }

    public boolean hasLock(LockType lockType) {
        // The answer comes from the directory service, not from the local LockState objects
        // returned by getLock.
        return cloudService.checkLock(this, lockType);
    }

    public long[] getSequenceBounds() {
        return sequenceBounds;
    }

    public void setSequenceBounds(long[] sequenceBounds) {
        this.sequenceBounds = sequenceBounds;
    }

    public MetadataManager getMetadataStore() {
        return metadataStore;
    }

    /** The metadata of this namespace, as the storage accessor resolves inodes through it. */
    public MetadataManager getMetadataRepository() {
        return metadataStore;
    }

    public FragmentSerializer getFragmentsTree() {
        return fragmentsTree;
    }

    public FragmentDeserializer getFragmentDeserializer() {
        return fragmentDeserializer;
    }

    public DirectoryMerger getDirectoryMerger() {
        return directoryMerger;
    }

    public UploadHandler getUploadHandler() {
        return uploadHandler;
    }

    /** As an S3 bucket: the aggregated objects that lost their last link go to the cleaner. */
    public void updateObjects(Map<AggregationKey, AggregationLinkInfo> ranges) {
        // Each entry becomes one cleaner block keyed "ag." plus the aggregation id.
        logAggregations(ranges);
    }

    /** As an S3 bucket: the name of the volume this namespace holds, or null when no volume has it. */
    public String getVolumeName() {
        // Returns null both when FileSystemCore has no instance and when no volume matches this
        // namespace id.
        Volume volume = FileSystemCore.instance == null ? null : FileSystemCore.instance.findVolumeByCloudId(namespaceId);
        return volume == null ? null : volume.getName();
    }

    public String getName() {
        return getVolumeName();
    }

    public void clearTimestamps() {
        // Records the current time in the rollback counter store.
        rollbackCounterStore.recordNow();
    }

    public NavigableMap<Instant, Long> getTimestampsInRange(Range<Instant> range) {
        // Combines the local rollback store with the counts that the directory service's timestamp
        // source holds for this namespace id.
        return rollbackCounterStore.getCountsInRange(range, cloudService.getTimestampSource().getCounts(namespaceId));
    }

    public LockGuard acquireWriteLock() throws NoLockAvailableException {
        // Like the read lock, this does not wait: a held trash lock refuses the rollback.
        return LockGuard.tryAcquire(trashLock.writeLock()).orElseThrow(NoLockAvailableException::new);
    }

    public LockGuard acquireReadLock() throws OperationNotAllowedException, InterruptedException {
        // A zero timeout means no waiting, yet an interrupt can still raise InterruptedException;
        // a refused attempt becomes OperationNotAllowedException.forRollbackInProgress.
        return LockGuard.tryAcquireFor(trashLock.readLock(), 0L, TimeUnit.NANOSECONDS).orElseThrow(OperationNotAllowedException::forRollbackInProgress);
    }

    public String getRootName() {
        return metadataStore.getLiveRoot().getName();
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public long getCounter() {
        return opCounter.get();
    }

    public long nextCounter() {
        // Returns the value before the increment: with the counter at 5 it returns 5 and leaves 6.
        return opCounter.getAndIncrement();
    }

    public long previousCounter() {
        // Returns the value before the decrement: with the counter at 5 it returns 5 and leaves 4.
        return opCounter.getAndDecrement();
    }

    public void setCounter(long value) {
        opCounter.set(value);
    }

    public void resetCounter() {
        // After a reset, nextCounter returns Long.MIN_VALUE once and moves on to Long.MIN_VALUE +
        // 1, which isCounterReset no longer reports.
        setCounter(Long.MIN_VALUE);
    }

    public boolean isCounterReset(long value) {
        return value == Long.MIN_VALUE;
    }

    public boolean addPaths(String[] apps) {
        // Returns true when at least one path was appended. Paths keep the array's order, and a
        // duplicate inside the array is added only once because contains runs after each add; a
        // null array throws at length.
        boolean found = false;
        String[] arr = apps;
        int len = arr.length;

        // Holding the list's lock makes each contains-then-add step atomic against other path
        // methods.
        synchronized(paths) {
            for(int i = 0; i < len; ++i) {
                String key = arr[i];
                if (!paths.contains(key)) {
                    paths.add(key);
                    found = true;
                }
            }

            return found;
        }
    }

    public List<String> getPaths() {
        return paths;
    }

    public short indexOfPath(String path) {
        synchronized(paths) {
            // Linear search; the position is returned as a short, and -1 means the path is absent.
            for(short i = 0; i < paths.size(); ++i) {
                if (paths.get(i).equals(path)) {
                    return i;
                }
            }

            return -1;
        }
    }

    public String pathAt(int appOffset) {
        synchronized(paths) {
            // An offset at or past the size gives null, while a negative offset reaches get and
            // throws IndexOutOfBoundsException.
            return paths.size() > appOffset ? paths.get(appOffset) : null;
        }
    }

    public void setImmutability(String node, ImmutabilityProperties meta) {
        // The immutability methods all return quietly on a null path and do nothing when no
        // immutability store exists.
        if (node == null) return;
        if (this.immutabilityStore != null) {
            this.immutabilityStore.putEntry(node, meta);
        }
    }

    public void setImmutableFlag(String node, boolean flag) {
        if (node == null) return;
        if (this.immutabilityStore != null) {
            this.immutabilityStore.removeEntry(node, flag);
        }
    }

    public boolean isImmutable(String node) {
        // Asks the store whether the path is covered, while hasImmutability asks containsPath; the
        // two store queries are distinct.
        return node != null && this.immutabilityStore != null && this.immutabilityStore.isCovered(node);
    }

    public boolean hasImmutability(String node) {
        return node != null && this.immutabilityStore != null && this.immutabilityStore.containsPath(node);
    }

    public ImmutabilityProperties getImmutability(String node) throws InternalErrorException {
        if (node == null) return null;
        if (this.immutabilityStore == null) {
            return null;
        }
        return this.immutabilityStore.getEntry(node);
    }

    public String getImmutabilityOwner(String node) {
        if (node == null) return null;
        if (this.immutabilityStore == null) {
            return null;
        }
        return this.immutabilityStore.findCoveringPath(node);
    }

    public void setImmutableOwner(String node, String newImmutableOwner, boolean softDelete) {
        // Both the path and the new owner must be non-null, or nothing moves.
        if (node == null || newImmutableOwner == null) return;
        if (this.immutabilityStore != null) {
            this.immutabilityStore.moveEntry(node, newImmutableOwner, softDelete);
        }

    }

    public void putFileKey(String path, SecretKey fileKey) {
        fileKeys.put(path, fileKey);
    }

    public SecretKey getFileKey(String path) {
        return fileKeys.get(path);
    }

    public Map<String, SecretKey> getFileKeys() {
        return fileKeys;
    }

    public void setFrozen(boolean frozen) {
        // Freezing clears all four sequence bounds to Long.MIN_VALUE and resets the counter;
        // unfreezing only clears the flag and leaves both as they were.
        this.frozen = frozen;
        if (frozen) {
            setSequenceBounds(new long[]{Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE});
            resetCounter();
        }

    }

    public boolean isFrozen() {
        return frozen;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public NamespaceUpdateLock.Status getUpdateStatus() {
        return updateLock.getStatus();
    }

    public void startUpdate() {
        // Only marks the upload phase; it takes neither readWriteLock nor trashLock.
        updateLock.beginUpload();
    }

    public void endUpdate() {
        updateLock.end();
    }

    public boolean isUpdating() {
        return updateLock.isUploading();
    }

    public void lockWrite() {
        // The download phase is marked before waiting for the write lock, and success makes the
        // finally block end that phase only when locking failed. On interruption the interrupt
        // flag is restored and a RuntimeException is thrown; on success the phase stays open until
        // unlockWrite.
        updateLock.beginDownload();
        boolean success = false;

        try {
            readWriteLock.writeLock().lockInterruptibly();
            success = true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } finally {
            if (!success) {
                updateLock.end();
            }

        }

    }

    public void unlockWrite() {
        // The finally block ends the download phase even if unlock throws because this thread does
        // not hold the write lock.
        try {
            readWriteLock.writeLock().unlock();
        } finally {
            updateLock.end();
        }

    }

    public boolean isUpdateHeld() {
        return updateLock.isDownloading();
    }

    public void lockRead() {
        try {
            // Unlike lockWrite, this marks no phase on updateLock.
            readWriteLock.readLock().lockInterruptibly();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public void unlockRead() {
        readWriteLock.readLock().unlock();
    }

    public void enterLock() {
        // Opens the fragment garbage collection phase, which exitLock closes.
        updateLock.beginFragmentGarbageCollection();
    }

    public void exitLock() {
        updateLock.end();
    }

    public void enterSyncPhase() {
        // Opens the rollback phase, which exitSyncPhase closes.
        updateLock.beginRollback();
    }

    public void exitSyncPhase() {
        updateLock.end();
    }

    public void setVersion(long next) throws GenericRuntimeException {
        // Reserves the given inode number in the allocator.
        inodeAllocator.reserveInode(next);
    }

    public long getVersion() throws GenericRuntimeException {
        // Each call allocates a new inode number, so this is not a read-only getter;
        // getNextSequence reads the high-water mark without allocating.
        return inodeAllocator.allocateInode();
    }

    public void logEvent(BlockVersionId blockVersionId, short eventId, Integer tomb, Instant stamp) {
            // The key is the event id, a dot, then the block key: event 3 gives "3." followed by
            // toBlockKey().
            String blockKey = eventId + "." + blockVersionId.toBlockKey();
            cleanerState.addBlockAt(blockKey, blockVersionId.getVersion(), tomb, stamp);
    }

    public void logAggregation(AggregationKey key, AggregationLinkInfo aggregationLinkInfo) {
        // The aggregation id is parsed as a block version id only to obtain its version; the
        // link's start and end go to the cleaner with it.
        BlockVersionId ref = BlockVersionId.parseVersionId(key.getId());
        String blockKey = "ag." + key.getId();
        cleanerState.addBlock(blockKey, ref.getVersion(), aggregationLinkInfo.getStart(), aggregationLinkInfo.getEnd());
    }

    public void addNodePaths(FileNode file) {
        // Copies the version list before handing it to the cleaner.
        addNodes(new ArrayList<>(file.getVersions().getList()));
    }

    public void addNodes(List<FileVersion> list) {
        // An empty list never reaches the cleaner.
        if (list.isEmpty()) return;
        cleanerState.addBlocks(list);
    }

    public void logAggregations(Map<AggregationKey, AggregationLinkInfo> aggregateLinkMap) {
        aggregateLinkMap.forEach(this::logAggregation);
    }

    public void flushJournal() {
        cleanerState.markStaleReady();
    }

    public void closeJournal() {
        cleanerState.enable();
    }

    public void stopJournal() {
        cleanerState.disable();
    }

    public void uploadState(ResponseBitmap serversResponse, boolean isLocal, Instant instant) {
        // Forwards the servers' response bitmap, the local flag and the time to the directory
        // service under this namespace id.
        cloudService.updateCloudState(namespaceId, serversResponse, isLocal, instant);
    }

    public void releaseTrashLock() throws NoLockAvailableException {
        // Releases the trash garbage collection lock held in the directory service for this
        // namespace id.
        cloudService.removeLock(namespaceId, LockType.TRASH_GC);
    }

    public void shutdown() {
        // Every step is null-checked, so an instance with missing collaborators still shuts down;
        // the cleaner is disabled before it is shut down.
        if (cleanerState != null) {
            cleanerState.disable();
            cleanerState.shutdown();
        }

        if (metadataStore != null) {
            metadataStore.flushRepository();
        }

        if (uploadHandler != null) {
            uploadHandler.shutdown();
        }

        if (downloadScheduler != null) {
            downloadScheduler.removeFolder(namespaceId);
        }
    }

    public void closeAll() {
        if (cleanerState != null) {
            cleanerState.disable();
            cleanerState.shutdown();
        }

        if (metadataStore != null) {
            // Unlike shutdown, this flushes with flushRepositoryNow and also clears the
            // immutability store's remote state.
            metadataStore.flushRepositoryNow();
        }

        if (uploadHandler != null) {
            uploadHandler.shutdown();
        }

        if (downloadScheduler != null) {
            downloadScheduler.removeFolder(namespaceId);
        }

        if (immutabilityStore != null) {
            immutabilityStore.clearRemote();
        }
    }

    public int getJournalSize() {
        return cleanerState.countQueued();
    }

    public String getRootHash() {
        return metadataStore.getLiveRoot().getHash();
    }

    public CloudObjectCleaner getCleanerState() {
        return cleanerState;
    }

    public void applyGcData(byte[] snapshot, StorageAccessor storageAccessor) {
        // A null snapshot changes nothing; otherwise a cleaner is created on first use with the
        // given accessor.
        if (snapshot == null) return;
        if (cleanerState == null) {
            cleanerState = new CloudObjectCleaner(storageAccessor, this);
        }

        try {
            CounterPair cloudState = cleanerState.parseCounters(snapshot);
            // Downloads only when the cloud id is ahead of the local first value: a cloud id of 7
            // against a local 5 downloads, while 5 against 5 does nothing.
            if (cloudState.getId() > cleanerState.getFirstValue()) {
                Result result = storageAccessor.downloadFragmentSync(false, namespaceId, "GC", cloudState.getId(), cloudState.getVersion());
                if (!result.isOk()) {
                    throw new ReasonFailureException("could not read GC data from clouds");
                }

                // The queue is restored before the counters, so a failing restoreQueue leaves the
                // counters untouched.
                cleanerState.restoreQueue(result.getData());
                cleanerState.restoreCounters(cloudState);
            }
        } catch (IOException | ReasonFailureException e) {
            // Failures are logged, not rethrown, so the caller continues with the cleaner as it
            // was.
            Loggers.systemLogger.error("could not download and update cloud cleaner", e);
        }
    }

    public MetadataSnapshot createEmptySnapshot(String ownerId) {
        byte[] liveBlob;
        byte[] trashBlob;
        byte[] gcBlob;
        try {
            // Serializes empty live and trash trees and empty upload metadata; any exception is
            // logged and null is returned before the namespace is registered.
            liveBlob = getFragmentsTree().serializeFragmentTree(FragmentType.LIVE, Map.of());
            trashBlob = getFragmentsTree().serializeFragmentTree(FragmentType.TRASH, Map.of());
            gcBlob = getUploadHandler().serializeMetadata(Map.of());
        } catch (Exception e) {
            Loggers.systemLogger.error("COULD NOT SERIALIZE EMPTY FRAGMENTS TREE FOR {} WHEN {}", namespaceId, ownerId, e);
            return null;
        }
        // The namespace is registered with the fragment index entries by inode before the snapshot
        // is built.
        cloudService.registerNamespace(this, metadataStore.getFragmentIndex().getEntriesByInode());
        return (new MetadataSnapshot(
                getNextSequence(),
                getPaths(),
                getFileKeys(),
                liveBlob,
                trashBlob,
                fragmentsTree.serializeRoot(FragmentType.LIVE),
                fragmentsTree.serializeRoot(FragmentType.TRASH),
                getCleanerState() == null ? null : getCleanerState().serializeCounters((GcObject) null),
                immutabilityStore.serialize(),
                rollbackCounterStore.takeSnapshot(cloudService.getTimestampSource().getCounts(namespaceId)),
                gcBlob
        )).withSequence(getSequenceSnapshot());
    }

    public MetadataSnapshot createSnapshot(Map<String, FragmentUpload> useObfuscatedNames, Map<String, FragmentUpload> trashLikeTypes, GcObject gcData, Map<String, JuvenileMeta> juvenilesMetaMap) throws IOException, ReasonFailureException {
        // Same layout as createEmptySnapshot, but it uses the caller's maps for both trees, the GC
        // data and the upload metadata, and it lets serialization exceptions propagate.
        cloudService.registerNamespace(this, metadataStore.getFragmentIndex().getEntriesByInode());
        return (new MetadataSnapshot(
                getNextSequence(),
                getPaths(),
                getFileKeys(),
                fragmentsTree.serializeFragmentTree(FragmentType.LIVE, useObfuscatedNames),
                fragmentsTree.serializeFragmentTree(FragmentType.TRASH, trashLikeTypes),
                fragmentsTree.serializeRoot(FragmentType.LIVE),
                fragmentsTree.serializeRoot(FragmentType.TRASH),
                getCleanerState() == null ? null : getCleanerState().serializeCounters(gcData),
                immutabilityStore.serialize(),
                rollbackCounterStore.takeSnapshot(cloudService.getTimestampSource().getCounts(namespaceId)),
                uploadHandler.serializeMetadata(juvenilesMetaMap)
        )).withSequence(getSequenceSnapshot());
    }

    public boolean hasImmutabilityData() {
        return immutabilityStore.existsRemotely();
    }

    public void clearImmutabilities() {
        this.immutabilityStore.commit();
    }

    public void loadImmutabilities(byte[] immutabilities) throws ReasonFailureException {
        if (immutabilities != null) {
            try {
                this.immutabilityStore.applyRemoteState(immutabilities);
            } catch (IOException e) {
                throw new ReasonFailureException(e.getMessage());
            }
        }
    }

    public long getNextSequence() {
        // Reads the allocator's high-water mark without allocating.
        return this.inodeAllocator.getHighWaterMark();
    }

    public Long getSequenceSnapshot() {
        return this.inodeAllocator.getOptionalHighWaterMark();
    }

    public void restoreSequence(MetadataSnapshot snapshot) {
        // Sets both the high-water mark and the optional mark from the snapshot.
        this.inodeAllocator.recordHighWaterMark(snapshot.getHighWaterMark(), snapshot.getOptionalHighWaterMark());
    }

    public void restoreState(long counter, MetadataSnapshot snapshot, long[] sequenceBounds) throws ReasonFailureException {
        // Rollback counters are restored first; an IOException there becomes
        // ReasonFailureException before the counter, paths, keys or bounds change.
        try {
            if (snapshot.getSnapshot() != null) {
                this.rollbackCounterStore.restoreSnapshot(snapshot.getSnapshot());
            }

        } catch (IOException e) {
            throw new ReasonFailureException(e.getMessage());
        }

        opCounter.set(counter);
        // A null path list or key map in the snapshot keeps the current values.
        if (snapshot.getPaths() != null) {
            synchronized(paths) {
                // Clearing and refilling under the list's lock keeps other path methods from
                // seeing the list half-filled.
                paths.clear();
                paths.addAll(snapshot.getPaths());
            }
        }

        if (snapshot.getFileKeys() != null) {
            fileKeys.clear();
            fileKeys.putAll(snapshot.getFileKeys());
        }

        // Assigned even when the argument is null.
        this.sequenceBounds = sequenceBounds;
    }
}
