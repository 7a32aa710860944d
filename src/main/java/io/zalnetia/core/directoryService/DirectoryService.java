package io.zalnetia.core.directoryService;

import io.zalnetia.BlockKey;
import io.zalnetia.BlockVersionId;
import io.zalnetia.CloudUploader;
import io.zalnetia.ConnectionMonitor;
import io.zalnetia.DbInitException;
import io.zalnetia.DownloadScheduler;
import io.zalnetia.FileVersionManager;
import io.zalnetia.FolderCache;
import io.zalnetia.FragmentRegistry;
import io.zalnetia.InodeEntry;
import io.zalnetia.InternalErrorException;
import io.zalnetia.MarkerDbException;
import io.zalnetia.MetadataNotFoundException;
import io.zalnetia.MetadataReference;
import io.zalnetia.MigrationException;
import io.zalnetia.MigrationNamespaceMetadataException;
import io.zalnetia.MigrationUnsupportedVolumeVersionException;
import io.zalnetia.NamespaceNotFoundException;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.NodeRegistry;
import io.zalnetia.PlainException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.RepositoryState;
import io.zalnetia.RetryException;
import io.zalnetia.StorageAccessor;
import io.zalnetia.FragmentGarbageCollector;
import io.zalnetia.TimerScheduler;
import io.zalnetia.TrashInodes;
import io.zalnetia.UploadHandler;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.directoryService.cloudLock.CloudLockManager;
import io.zalnetia.core.directoryService.cloudLock.LockType;
import io.zalnetia.core.directoryService.mergeUtils.ConflictGenerator;
import io.zalnetia.core.directoryService.migration.VolumeMigration;
import io.zalnetia.core.directoryService.ns.NamespaceInfo;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.ImmutablePathStore;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.AggregationKey;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationLinkInfo;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutabilityProperties;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.objectStorage.client.ResponseBitmap;
import io.zalnetia.objectStorage.client.ResponseSummary;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.MetadataSnapshot;
import io.zalnetia.objectStorage.client.UploadMode;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The namespaces (one per mounted volume) of this node, the volumes they belong to, and the
 * cloud locks held on them. Everything that resolves a path or an inode of a volume goes through
 * the namespace registered here under the volume's namespace id.
 */
public class DirectoryService {
    /** Space kept free on the metadata disk besides what a download needs. */
    private static final long RESERVED_BYTES = 64L * 1024L * 1024L;
    /** How often each namespace's changes are written to the clouds. */
    private static final long SYNC_PERIOD_MILLIS = 30_000L;
    /** Attempts, a second apart at most, to take a namespace's metadata lock before reading it. */
    private static final int LOCK_ATTEMPTS = 30;

    private final Map<String, DirectoryNamespace> namespaces = new ConcurrentHashMap<>();
    private final Map<String, Volume> volumes = new ConcurrentHashMap<>();
    private final Map<String, Map<Long, InodeEntry>> inodeEntries = new ConcurrentHashMap<>();
    private final Map<String, ResponseBitmap> cloudStates = new ConcurrentHashMap<>();
    private final Map<String, Instant> lastUploads = new ConcurrentHashMap<>();
    private final Map<String, ResponseSummary> uploadSummaries = new ConcurrentHashMap<>();
    private final Map<String, Instant> signerResets = new ConcurrentHashMap<>();
    private final Map<String, String[]> grantees = new ConcurrentHashMap<>();
    private final Map<String, Boolean> outdated = new ConcurrentHashMap<>();
    /** Keys of the fragments a merge needed and could not download, by namespace. */
    private final Map<String, Set<String>> pendingFragments = new ConcurrentHashMap<>();

    private final NodeRegistry nodeRegistry = new NodeRegistry();
    private final FileVersionManager versionCalc = new FileVersionManager();
    private final FolderCache folderCache = new FolderCache();
    private final FragmentRegistry fragmentRegistry = new FragmentRegistry();
    private final CloudLockManager lockManager;
    private final TimerScheduler lockTimer = new TimerScheduler("cloud-lock");
    private final FragmentGarbageCollector fragmentsGc;
    private final File metadataDir;
    private final StorageAccessor storageAccessor;
    private DownloadScheduler downloadScheduler;
    private ImmutablePathStore immutablePathStore;
    private CloudUploader cloudUploader;
    private final Map<String, TimerScheduler> syncTimers = new ConcurrentHashMap<>();

    public DirectoryService(StorageAccessor storageAccessor, File metadataDir) {
        this.storageAccessor = storageAccessor;
        this.lockManager = new CloudLockManager(storageAccessor, lockTimer);
        this.metadataDir = metadataDir;
        // The metadata databases of all namespaces are kept below the configured size by dropping
        // fragments that can be downloaded again.
        this.fragmentsGc = new FragmentGarbageCollector(fragmentRegistry, FileSystemCore.instance != null
                ? FileSystemCore.instance.getSettings().getFragmentsGcMaxDbSize() : ByteSizes.parseSize("10 GB"));
        fragmentsGc.setCursor(nodeRegistry);
        fragmentsGc.setDaemon(true);
        fragmentsGc.start();
    }

    /** The size the fragment GC keeps the metadata databases below. */
    public void setMaxDbSize(long maxDbSize) {
        fragmentsGc.setMaxSize(maxDbSize);
    }

    /** Closes every namespace, releasing its database, and stops the lock renewals and the fragment GC. */
    public synchronized void shutdown() {
        for (String namespaceId : new ArrayList<>(namespaces.keySet())) {
            closeVolume(namespaceId);
        }
        if (immutablePathStore != null) {
            downloadScheduler.shutdown();
            immutablePathStore.close();
            immutablePathStore = null;
        }
        fragmentsGc.requestStop();
        lockTimer.cancelTimer();
    }

    // ---- namespaces and volumes ----

    public void registerNamespace(DirectoryNamespace namespace, Map<Long, InodeEntry> entriesByInode) {
        namespaces.put(namespace.getNamespaceId(), namespace);
        inodeEntries.put(namespace.getNamespaceId(), entriesByInode);
    }

    public DirectoryNamespace getNamespace(String namespaceId) {
        return namespaceId == null ? null : namespaces.get(namespaceId);
    }

    /** The namespace whose root carries the given name, or null. */
    public DirectoryNamespace getNamespaceByName(String name) {
        DirectoryNamespace byId = getNamespace(name);
        if (byId != null) {
            return byId;
        }
        for (DirectoryNamespace namespace : namespaces.values()) {
            if (name != null && name.equals(namespace.getRootName())) {
                return namespace;
            }
        }
        return null;
    }

    public DirectoryNamespace getVolume(String namespaceId) {
        return getNamespace(namespaceId);
    }

    public Collection<DirectoryNamespace> getNamespaces() {
        return new ArrayList<>(namespaces.values());
    }

    /** Registers the volume and takes the metadata lock on its namespace, when that is open. */
    public void registerVolume(Volume volume) throws NoLockAvailableException, MarkerDbException {
        volumes.put(volume.getNamespaceId(), volume);
        outdated.remove(volume.getNamespaceId());
        if (!namespaces.containsKey(volume.getNamespaceId()) && FileSystemCore.instance != null) {
            try {
                openNamespace(volume);
            } catch (MigrationException e) {
                throw new MarkerDbException();
            } catch (OutdatedMetadataError e) {
                markOutdated(volume.getNamespaceId());
            }
        }
        if (namespaces.containsKey(volume.getNamespaceId())) {
            acquireLock(volume.getNamespaceId(), LockType.METADATA);
        }
    }

    /**
     * Opens the volume's namespace under the mount's root, named as the volume, after moving the
     * volume's old-format metadata into it (a failed migration closes it again).
     */
    private synchronized void openNamespace(Volume volume) throws MarkerDbException, OutdatedMetadataError,
            MigrationNamespaceMetadataException, MigrationUnsupportedVolumeVersionException {
        FileSystemCore core = FileSystemCore.instance;
        try {
            if (immutablePathStore == null) {
                immutablePathStore = new ImmutablePathStore();
                downloadScheduler = new DownloadScheduler(storageAccessor);
            }
            int deployment = volume.getNamespaceDeploymentIndex() == null ? 0 : volume.getNamespaceDeploymentIndex();
            int maxDeployment = volume.getMaxNamespaceDeploymentIndex() == null ? 8191 : volume.getMaxNamespaceDeploymentIndex();
            NamespaceInfo info = new NamespaceInfo(volume.getNamespaceId(), volume.getName(), 0, deployment, maxDeployment, NodeType.VOLUME);
            DirectoryNamespace namespace = new DirectoryNamespace(info, core.getMetadataManager().getMountNode(), core.getSession(), this,
                    storageAccessor, new ConflictGenerator(core.getFileEventNotifier(), this), downloadScheduler, immutablePathStore);
            registerNamespace(namespace, new ConcurrentHashMap<>());
            if (namespace.getSyncKey() == null) {
                // The volume's key, held by the volume manager, is the key of its metadata.
                namespace.setSyncKey(core.getVolumeManager().getSecretKey(volume.getNamespaceId()));
            }
            try {
                VolumeMigration.migrateOnOpen(namespace, volume.getName(), core.getAnalyticsBackend(), folderCache);
                downloadNamespace(namespace, core);
            } catch (MigrationException | OutdatedMetadataError e) {
                closeVolume(volume.getNamespaceId());
                throw e;
            }
            // The volume's roots stand in the mount's root under the volume's name.
            for (FragmentType type : FragmentType.values()) {
                core.getMetadataManager().getSharedRoots(type).put(volume.getName(), namespace.getMetadataStore().getRootNode(type));
            }
            // The namespace's changes go to the clouds on a timer of its own, named after its sync name.
            TimerScheduler syncTimer = new TimerScheduler(namespace.syncName);
            syncTimer.scheduleRepeating(() -> syncNamespace(namespace), SYNC_PERIOD_MILLIS, SYNC_PERIOD_MILLIS);
            syncTimers.put(volume.getNamespaceId(), syncTimer);
            // the open namespace deletes the cloud objects its uploads freed
            namespace.closeJournal();
        } catch (DbInitException e) {
            Loggers.systemLogger.error("Cannot open the namespace of volume '{}'", volume.getName(), e);
            throw new MarkerDbException();
        }
    }

    /**
     * Replaces the registered settings of a known volume. Returns false when the volume was
     * never registered, or when its namespace is marked outdated; then the caller starts the
     * session over.
     */
    public boolean updateVolume(Volume volume, String previousName, boolean mounted)
            throws OutdatedMetadataError, MigrationNamespaceMetadataException, MigrationUnsupportedVolumeVersionException {
        String id = volume.getNamespaceId();
        if (!volumes.containsKey(id) && Boolean.TRUE.equals(volume.getIsMounted()) && FileSystemCore.instance != null) {
            // A volume already mounted for this account but new to this client (as at sign-in) opens here.
            try {
                openNamespace(volume);
                volumes.put(id, volume);
            } catch (MarkerDbException e) {
                return false;
            }
        }
        if (!volumes.containsKey(id) || outdated.containsKey(id)) {
            return false;
        }
        volumes.put(id, volume);
        return true;
    }

    public Volume getVolumeSettings(String namespaceId) {
        return volumes.get(namespaceId);
    }

    /** Marks the namespace outdated: it turns read-only until the volume is registered again. */
    public void markOutdated(String namespaceId) {
        outdated.put(namespaceId, Boolean.TRUE);
        DirectoryNamespace namespace = namespaces.get(namespaceId);
        if (namespace != null) {
            namespace.setReadOnly(true);
        }
    }

    public boolean isOutdated(String namespaceId) {
        return outdated.containsKey(namespaceId);
    }

    /** Writes the namespace's last changes to the clouds, shuts it down and forgets the volume. */
    public void closeVolume(String namespaceId) {
        TimerScheduler syncTimer = syncTimers.remove(namespaceId);
        if (syncTimer != null) {
            syncTimer.cancelTimer();
            uploadNamespace(namespaces.get(namespaceId));
        }
        volumes.remove(namespaceId);
        inodeEntries.remove(namespaceId);
        cloudStates.remove(namespaceId);
        DirectoryNamespace namespace;
        synchronized (syncTimers) { // a round still writing the namespace ends before it closes
            namespace = namespaces.remove(namespaceId);
        }
        if (namespace != null) {
            if (FileSystemCore.instance != null) {
                FileSystemCore.instance.getMetadataManager().removePath(namespace.getRootName());
            }
            namespace.shutdown();
        }
    }

    /**
     * Reads the volume's metadata from the clouds into its new namespace under the namespace's
     * METADATA cloud lock. Until that is done the counter stays reset, so a namespace whose metadata
     * could not be read never writes over the clouds' copy. Metadata of an older format is migrated.
     */
    private void downloadNamespace(DirectoryNamespace namespace, FileSystemCore core)
            throws OutdatedMetadataError, MigrationNamespaceMetadataException {
        namespace.resetCounter();
        AtomicBoolean olderFormat = new AtomicBoolean();
        for (int attempt = 1; ; attempt++) {
            try {
                lockManager.lockSync(namespace, LockType.METADATA, (ns, type) -> olderFormat.set(!mergeCloudMetadata(ns, core)));
                lockManager.unlockSync(namespace, LockType.METADATA);
                if (olderFormat.get()) {
                    VolumeMigration.upgradeCloudMetadata(namespace, core.getVolumeManager(), core.getAnalyticsBackend(),
                            lockManager, getCloudUploader(core), storageAccessor, downloadScheduler);
                }
                return;
            } catch (NoLockAvailableException e) {
                switch (e.getCause()) {
                    case null -> {
                        if (attempt == LOCK_ATTEMPTS || !ConnectionMonitor.isConnected()) {
                            Loggers.systemLogger.error("No metadata lock on namespace {}: it is not read from the clouds", namespace.getNamespaceId());
                            return;
                        }
                        sleepBeforeRetry();
                    }
                    case OutdatedMetadataError outdated -> throw outdated;
                    default -> {
                        // What was restored before the failure is not the clouds' copy: nothing of it is written back.
                        namespace.resetCounter();
                        Loggers.systemLogger.error("Cannot read the metadata of namespace {} from the clouds", namespace.getNamespaceId(), e);
                        return;
                    }
                }
            }
        }
    }

    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Random back-off before retrying the cloud lock; not a secret")
    private static void sleepBeforeRetry() {
        try {
            Thread.sleep(new Random().nextInt(1000));
        } catch (InterruptedException interruption) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called under the METADATA lock: builds the namespace's roots and fragment trees from the
     * clouds' metadata, as a startup does. Metadata that no cloud holds yet leaves the new namespace
     * as it is, free to be written. Returns false for metadata of an older format, left to migrate.
     */
    private boolean mergeCloudMetadata(DirectoryNamespace namespace, FileSystemCore core) throws NoLockAvailableException {
        Result result = storageAccessor.downloadMetadataV4Sync(namespace.getNamespaceId());
        switch (result.getType()) {
            case OK -> { }
            case ERROR -> {
                // The clouds answered, as the lock shows, and none holds this namespace's metadata.
                namespace.setCounter(0L);
                return true;
            }
            case OUTDATED_VERSION -> throw new NoLockAvailableException(new OutdatedMetadataError());
            case META_UPGRADE_REQUIRED -> {
                return false;
            }
            default -> throw new NoLockAvailableException(new ReasonFailureException("metadata not read: " + result.getType()));
        }
        namespace.lockWrite();
        try {
            Result lastModified = storageAccessor.getLastModifiedSync(namespace.getNamespaceId());
            if (!lastModified.isOk()) {
                throw new ReasonFailureException("Could not get metadata last-modified from the clouds!");
            }
            MetadataSnapshot config = result.getArchiveInfo();
            namespace.setSyncKey(result.getSecretKey());
            namespace.restoreSequence(config);
            namespace.restoreState(result.getTimestamp(), config, lastModified.getFragmentIds());
            namespace.loadImmutabilities(config.getTertiaryBlob());
            MetadataManager store = namespace.getMetadataStore();
            store.importRootFromJson(config.getLiveRoot(), FragmentType.LIVE);
            store.importRootFromJson(config.getTrashRoot(), FragmentType.TRASH);
            namespace.applyGcData(config.getCloudCleaner(), storageAccessor);
            namespace.getUploadHandler().addGcData(config.getGcData());
            FragmentDeserializer deserializer = namespace.getFragmentDeserializer();
            deserializer.deserializeOnStartup(deserializer.deserializeTree(config.getLiveFragmentsData(), FragmentType.LIVE, "on startup"));
            deserializer.deserializeOnStartup(deserializer.deserializeTree(config.getTrashFragmentsData(), FragmentType.TRASH, "on startup"));
            store.finishRoots();
            store.markStartupFinished();
            core.getAnalyticsBackend().recalculate(namespace, store.getFragmentIndex().getFragmentsByType());
            return true;
        } catch (ReasonFailureException | PlainException | RuntimeException e) {
            throw new NoLockAvailableException(e);
        } finally {
            namespace.unlockWrite();
        }
    }

    private CloudUploader getCloudUploader(FileSystemCore core) {
        if (cloudUploader == null) {
            cloudUploader = new CloudUploader(storageAccessor, core.getVolumeManager());
        }
        return cloudUploader;
    }

    /**
     * Writes the namespace's changed fragments and its metadata to the clouds under its METADATA
     * lock, one namespace at a time. A namespace not read from the clouds (its counter reset), a
     * read-only one or one without changes writes nothing; a failed upload is tried again on the
     * next round.
     */
    private void uploadNamespace(DirectoryNamespace namespace) {
        FileSystemCore core = FileSystemCore.instance;
        if (namespace == null || core == null || namespace.isReadOnly() || namespace.isCounterReset(namespace.getCounter())
                || !namespace.getMetadataStore().hasDirtyFragments(FragmentType.LIVE) && !namespace.getMetadataStore().hasDirtyFragments(FragmentType.TRASH)) {
            return;
        }
        synchronized (syncTimers) {
            if (namespaces.get(namespace.getNamespaceId()) != namespace) {
                return; // closed meanwhile, as by a stop
            }
            namespace.startUpdate();
            try {
                lockManager.lockSync(namespace, LockType.METADATA, null);
                try {
                    getCloudUploader(core).upload(namespace, namespace.isCounterReset(namespace.getCounter()), false);
                } finally {
                    lockManager.unlockSync(namespace, LockType.METADATA);
                }
            } catch (Exception e) {
                Loggers.systemLogger.warn("Namespace {} not written to the clouds this round", namespace.getNamespaceId(), e);
            } finally {
                namespace.endUpdate();
            }
        }
    }

    /**
     * A round of the namespace's sync timer. A namespace not read from the clouds (its counter
     * reset: they were out of reach when it opened, or its read failed part-way) opens afresh once
     * they answer, and reads them as a start does; what it held meanwhile had no place in their tree.
     */
    void syncNamespace(DirectoryNamespace namespace) {
        Volume volume = volumes.get(namespace.getNamespaceId());
        if (volume == null || !namespace.isCounterReset(namespace.getCounter()) || namespace.isReadOnly()) {
            uploadNamespace(namespace);
            return;
        }
        synchronized (this) {
            if (namespaces.get(namespace.getNamespaceId()) != namespace) {
                return; // closed meanwhile, as by shutdown
            }
            try {
                lockManager.lockSync(namespace, LockType.METADATA, null);
                lockManager.unlockSync(namespace, LockType.METADATA);
                closeVolume(namespace.getNamespaceId());
                registerVolume(volume);
            } catch (NoLockAvailableException | MarkerDbException e) {
                Loggers.systemLogger.warn("Namespace {} not read from the clouds this round", namespace.getNamespaceId(), e);
            }
        }
    }

    /**
     * The session was fetched again after a download met a writer not known yet: a namespace not
     * read from the clouds (its counter reset) reads its metadata again with the new signers.
     */
    public synchronized void resetSigners(String namespaceId) {
        signerResets.put(namespaceId, Instant.now());
        DirectoryNamespace namespace = namespaces.get(namespaceId);
        FileSystemCore core = FileSystemCore.instance;
        if (namespace == null || core == null || !namespace.isCounterReset(namespace.getCounter())) {
            return;
        }
        try {
            downloadNamespace(namespace, core);
            for (FragmentType type : FragmentType.values()) {
                core.getMetadataManager().getSharedRoots(type).put(volumes.get(namespaceId).getName(), namespace.getMetadataStore().getRootNode(type));
            }
        } catch (OutdatedMetadataError e) {
            markOutdated(namespaceId);
        } catch (MigrationNamespaceMetadataException e) {
            Loggers.systemLogger.error("Cannot migrate the metadata of namespace {}", namespaceId, e);
        }
    }

    /** Records the grantees of a volume whose metadata lock this node holds. */
    public boolean grantAccess(String namespaceId, String[] users) {
        DirectoryNamespace namespace = namespaces.get(namespaceId);
        if (namespace == null || !checkLock(namespace, LockType.METADATA)) {
            return false;
        }
        grantees.merge(namespaceId, users, (a, b) -> {
            List<String> all = new ArrayList<>(List.of(a));
            for (String u : b) {
                if (!all.contains(u)) all.add(u);
            }
            return all.toArray(String[]::new);
        });
        return true;
    }

    public String[] getGrantees(String namespaceId) {
        return grantees.getOrDefault(namespaceId, new String[0]);
    }

    /** The volume of each namespace, which holds its rollback retention. */
    public DirectoryService getTimestampSource() {
        return this;
    }

    public Volume getCounts(String namespaceId) {
        return volumes.get(namespaceId);
    }

    // ---- locks ----

    public void acquireLock(String namespaceId, LockType lockType) throws NoLockAvailableException {
        DirectoryNamespace namespace = namespaces.get(namespaceId);
        if (namespace == null) {
            throw new NoLockAvailableException();
        }
        lockManager.lockSync(namespace, lockType, null);
    }

    public void releaseLock(String namespaceId, LockType lockType) {
        DirectoryNamespace namespace = namespaces.get(namespaceId);
        if (namespace != null) {
            lockManager.unlockSync(namespace, lockType);
        }
    }

    public void removeLock(String namespaceId, LockType lockType) throws NoLockAvailableException {
        DirectoryNamespace namespace = namespaces.get(namespaceId);
        if (namespace == null) {
            throw new NoLockAvailableException();
        }
        lockManager.unlockSync(namespace, lockType);
    }

    public boolean checkLock(DirectoryNamespace namespace, LockType lockType) {
        return lockManager.isLocked(namespace, lockType);
    }

    // ---- nodes ----

    private DirectoryNamespace requireNamespace(String namespaceId) throws MetadataNotFoundException {
        DirectoryNamespace namespace = getNamespace(namespaceId);
        if (namespace == null) {
            throw new MetadataNotFoundException(namespaceId);
        }
        return namespace;
    }

    /** The node of the inode in the namespace, live or trashed. */
    public FileNode findFileNode(String namespaceId, long inode) throws MetadataNotFoundException {
        MetadataManager store = requireNamespace(namespaceId).getMetadataStore();
        FileNode node = store.getNodeByInode(inode, false, true, FragmentType.LIVE);
        if (node == null) {
            // a block's upload may end after its file was deleted
            node = store.getNodeByInode(inode, false, true, FragmentType.TRASH);
        }
        if (node == null) {
            // after a start only the root fragment is read: a file of a folder kept in fragments of its own (a block
            // queued at the stop) is found once the fragments not read yet are; the search ends when none more is read
            List<Fragment> unread = store.getFragmentIndex().getFragmentsByType().values().stream().flatMap(Collection::stream)
                    .filter(f -> !f.isDownloaded()).toList();
            unread.forEach(store::ensureFragmentDownloaded);
            if (unread.stream().anyMatch(Fragment::isDownloaded)) {
                return findFileNode(namespaceId, inode);
            }
            throw new MetadataNotFoundException(namespaceId + ":" + inode);
        }
        return node;
    }

    public FileNode getFileNode(String namespaceId, long inode) throws MetadataNotFoundException {
        return findFileNode(namespaceId, inode);
    }

    public FileNode findFile(String namespaceId, long inode) throws MetadataNotFoundException {
        return findFileNode(namespaceId, inode);
    }

    /** The files of every namespace that still have a version with local blocks. */
    public List<FileNode> getFileNodes() {
        LinkedList<FileNode> files = new LinkedList<>();
        for (DirectoryNamespace namespace : namespaces.values()) {
            MetadataManager store = namespace.getMetadataStore();
            FileNode root = store.getLiveRoot();
            if (root != null) {
                store.collectChildNodes(root, files);
            }
        }
        return files;
    }

    /** Writes the node, its fragment marked changed for the next round; with {@code flush} the repository is flushed at once. */
    public void saveFileNode(FileNode node, boolean flush) {
        MetadataManager store = node.getNamespace().getMetadataStore();
        store.putNode(node);
        // a node read by its inode has no fragment set: its parents name it (the type only tells the roots apart)
        store.trackFragmentWithPath(node.getRootFragment() != null ? node.getRootFragment() : store.getFragmentForNode(node,
                TrashInodes.isTrashInode(node.getInode()) ? FragmentType.TRASH : FragmentType.LIVE), node.getName(), false);
        if (flush) {
            store.flushRepositoryNow();
        }
    }

    /** Marks the node dirty and writes it. */
    public void updateNode(FileNode node, boolean flush) {
        node.setDirty(true);
        saveFileNode(node, flush);
    }

    /** Re-attaches a node queued by a rollback below its parent path. */
    public void processQueuedReference(MetadataReference reference, DirectoryNamespace namespace) throws RetryException {
        FragmentType type = reference.getMetadata().isTrashed() ? FragmentType.TRASH : FragmentType.LIVE;
        FileNode node = namespace.getMetadataStore().getNodeByInode(reference.getMetadata().getInode(), false, true, type);
        if (node != null) {
            namespace.getMetadataStore().attachNodeToParent(node, type);
        }
    }

    public long getCurrentCounter(DirectoryNamespace namespace) {
        return namespace.getCounter();
    }

    // ---- uploads ----

    public UploadHandler getUploadHandler(String namespaceId) throws NamespaceNotFoundException {
        DirectoryNamespace namespace = getNamespace(namespaceId);
        if (namespace == null) {
            throw new NamespaceNotFoundException(namespaceId);
        }
        return namespace.getUploadHandler();
    }

    /**
     * Marks one uploaded block version in its file node and saves the node. A namespace or node
     * that is gone holds no block to mark, as a block of another version is not marked either.
     */
    public void markBlockUploaded(BlockKey key, String namespaceId, short writerIndex, UploadMode mode, Integer bits) {
        DirectoryNamespace namespace = getNamespace(namespaceId);
        FileNode node = namespace == null ? null
                : namespace.getMetadataStore().getNodeByInode(key.getInode(), false, true, FragmentType.LIVE);
        if (node != null && node.markBlockUploaded(key.getInode(), key.getVersion(), writerIndex, true, mode, bits == null ? 0 : bits)) {
            saveFileNode(node, false);
        }
    }

    public void registerBlockObject(BlockVersionId id, String namespaceId, short shard, int bits, Instant stamp) {
        DirectoryNamespace namespace = getNamespace(namespaceId);
        if (namespace != null) {
            namespace.logEvent(id, shard, bits, stamp);
        }
    }

    public void registerAggregatedObject(String namespaceId, int bits, UploadMode mode, int totalSize) {
        Loggers.systemLogger.debug("Aggregated object uploaded [ns: {}, bits: {}, mode: {}, size: {}]", namespaceId, bits, mode, totalSize);
    }

    public void linkAggregation(AggregationKey key, String namespaceId, AggregationLinkInfo info) {
        DirectoryNamespace namespace = getNamespace(namespaceId);
        if (namespace != null) {
            namespace.logAggregation(key, info);
        }
    }

    public void recordUploadSummary(String namespaceId, ResponseSummary summary, Instant timestamp) {
        if (summary != null) {
            uploadSummaries.put(namespaceId, summary);
        }
        lastUploads.merge(namespaceId, timestamp, (a, b) -> a.isAfter(b) ? a : b);
    }

    /** An upload that reached only some servers: its state is kept for the namespace. */
    public void recordPartialUpload(String namespaceId, ResponseBitmap client, ResponseSummary summary,
                                    Map<Integer, Long> blockOffsets, UploadMode mode, int totalSize,
                                    boolean aggregated, Instant timestamp) {
        updateCloudState(namespaceId, client, false, timestamp);
        recordUploadSummary(namespaceId, summary, timestamp);
    }

    public Instant getLastUpload(String namespaceId) {
        return lastUploads.get(namespaceId);
    }

    public void updateCloudState(String namespaceId, ResponseBitmap response, boolean isLocal, Instant instant) {
        if (response != null && !isLocal) {
            cloudStates.put(namespaceId, response);
        }
        if (instant != null) {
            lastUploads.merge(namespaceId, instant, (a, b) -> a.isAfter(b) ? a : b);
        }
    }

    public ResponseBitmap getCloudState(String namespaceId) {
        return cloudStates.get(namespaceId);
    }

    // ---- recursive immutability ----

    private DirectoryNamespace namespaceOf(Volume volume) {
        return volume == null ? null : namespaces.get(volume.getNamespaceId());
    }

    public void setRecursiveImmutability(FileNode folder, ImmutabilityProperties properties) {
        folder.getNamespace().setImmutability(folder.getPath(), properties);
    }

    public boolean isRecursiveImmutabilityOwner(Volume volume, String path) {
        DirectoryNamespace namespace = namespaceOf(volume);
        return namespace != null && namespace.hasImmutability(path);
    }

    public boolean inheritsRecursiveImmutability(Volume volume, String path) {
        DirectoryNamespace namespace = namespaceOf(volume);
        return namespace != null && namespace.isImmutable(path) && !namespace.hasImmutability(path);
    }

    public String getRecursiveImmutabilityRoot(Volume volume, String path) {
        DirectoryNamespace namespace = namespaceOf(volume);
        return namespace == null ? null : namespace.getImmutabilityOwner(path);
    }

    /**
     * The properties of the recursive entry that covers the path (null for one without any);
     * MetadataNotFoundException when no entry covers it.
     */
    public ImmutabilityProperties getRecursiveImmutability(Volume volume, String path) throws InternalErrorException {
        DirectoryNamespace namespace = namespaceOf(volume);
        String owner = namespace == null ? null : namespace.getImmutabilityOwner(path);
        if (owner == null) {
            throw new MetadataNotFoundException(path);
        }
        return namespace.getImmutability(owner);
    }

    public void removeRecursiveImmutability(Volume volume, String path) {
        DirectoryNamespace namespace = namespaceOf(volume);
        if (namespace != null) {
            namespace.setImmutableFlag(path, true);
        }
    }

    // ---- open nodes ----

    /** The states of the nodes the file system holds open. */
    public NodeRegistry getNodeRegistry() {
        return nodeRegistry;
    }

    /** The state of the open node with this inode, or null when it is not open. */
    public RepositoryState getRepositoryState(long inode) {
        return nodeRegistry.findById(inode);
    }

    /**
     * Whether the open node with this inode holds its lock; the serializer then skips it. An open
     * node without a file history is an error.
     */
    public boolean isInodeLocked(long inode) throws ReasonFailureException {
        RepositoryState state = getRepositoryState(inode);
        if (state != null && state.getMetadata().getHistory() == null) {
            throw new ReasonFailureException("open node " + inode + " has no file history");
        }
        return state != null && state.getLocked();
    }

    /** Whether the node open under this path key holds its lock. */
    public boolean isPathLocked(String pathKey) {
        RepositoryState state = pathKey == null ? null : nodeRegistry.get(pathKey);
        return state != null && state.getLocked();
    }

    /** An open node is kept even when nothing references it any more. */
    public boolean isRetainedInode(long inode) {
        return getRepositoryState(inode) != null;
    }

    /** A trashed folder stays while a node below it is still open. */
    public boolean isInUseByPolicy(long inode) {
        return getRepositoryState(inode) != null;
    }

    /** The block of a remote version that no local version references, recorded for the conflict copy. */
    public void copyBlock(String namespaceId, long inode, int blockIndex, BlockMetadata block) {
        registerBlockObject(new BlockVersionId(inode, blockIndex, block.getVersion()), namespaceId, (short) -1, 0, Instant.now());
    }

    // ---- what the version pass of a fragment upload frees ----

    /** The calculator the fragment upload prunes and restores versions with. */
    public FileVersionManager getVersionCalc() {
        return versionCalc;
    }

    /**
     * A freed block stored in the object of another inode, as the blocks of a copy are, has that
     * object queued for deletion once no version of that inode holds it.
     */
    public void recordBlock(String namespaceId, Long inode, Integer index, BlockVersionId object) {
        DirectoryNamespace namespace = getNamespace(namespaceId);
        if (namespace == null || object.getInode() == inode) {
            return;
        }
        FileNode owner = namespace.getMetadataStore().getNodeByInode(object.getInode(), false, false, FragmentType.LIVE);
        Inode ownerInode = owner == null || owner.getHistory() == null ? null : owner.getHistory().findInode(object.getInode());
        if (ownerInode == null || ownerInode.getObject(object.getVersion(), (short) object.getBlockNumber()) == null) {
            registerBlockObject(object, namespaceId, (short) -1, 0, Instant.now());
        }
    }

    /**
     * A freed block stored in the object of its own inode is queued for deletion. Aggregated blocks
     * go with their aggregation, and blocks never uploaded have nothing to delete.
     */
    public void recordBlock(String namespaceId, Long inode, Integer index, BlockMetadata block) {
        if (block.getObjectInode() == inode && block.getAggregationKey() == null && block.isPersistent()) {
            registerBlockObject(new BlockVersionId(inode, index, block.getVersion()), namespaceId, block.getFlags(), 0,
                    block.getCreatedAt());
        }
    }

    /** The byte range of a freed block and its cost, logged for the namespace. */
    public void recordBlock(String namespaceId, long offset, long length, Integer cost) {
        Loggers.systemLogger.debug("Version block freed [ns: {}, offset: {}, length: {}, cost: {}]", namespaceId, offset, length, cost);
    }

    /**
     * Moves the last access time of the fragment with this key, in the namespaces that hold it, up
     * to the time of a cached block with a known cost.
     */
    public void recordAccessTime(String fragmentKey, Integer cost, Instant blockTime, boolean firstVersion) {
        if (cost == null || blockTime == null) {
            return;
        }
        for (DirectoryNamespace namespace : namespaces.values()) {
            Fragment fragment = namespace.getMetadataStore().getFragmentIndex().getFragment(fragmentKey);
            if (fragment != null && (fragment.getLastAccessTime() == null || fragment.getLastAccessTime().isBefore(blockTime))) {
                fragment.setLastAccessTime(blockTime);
            }
        }
    }

    /**
     * Removes from the node the deleted versions no rollback reaches any more, and queues for
     * deletion the blocks that only they held.
     */
    public void applyNodeGc(FileNode node, List<FileVersion> expired, FragmentType type) {
        String namespaceId = node.getNamespaceId();
        for (FileVersion version : expired) {
            Map<Integer, BlockMetadata> own = new HashMap<>(version.getObjectsByOwner());
            if (node.removeVersion(version) < 0) {
                continue;
            }
            own.forEach((index, block) -> recordBlock(namespaceId, version.getInodeNumber(), index, block));
        }
        if (!expired.isEmpty()) {
            Loggers.systemLogger.debug("{} node {}: {} expired versions collected", type, node.getInode(), expired.size());
        }
    }

    public void reportMissingFragment(String namespaceId, String path) {
        Loggers.mergeLogger.warn("MERGE: fragment of {} must be downloaded before a conflict name is chosen [ns: {}]", path, namespaceId);
        pendingFragments.computeIfAbsent(namespaceId, id -> ConcurrentHashMap.newKeySet()).add(path);
    }

    /** Downloads the fragments reported missing whose namespace is still open; a failed one waits for the next call. */
    public void downloadPendingFragments() {
        pendingFragments.forEach((namespaceId, keys) -> {
            DirectoryNamespace namespace = namespaces.get(namespaceId);
            for (String key : keys) {
                Fragment fragment = namespace == null ? null : namespace.getMetadataStore().getFragmentIndex().getFragment(key);
                if (fragment != null) {
                    namespace.getMetadataStore().ensureFragmentDownloaded(fragment);
                }
                keys.remove(key);
            }
        });
    }

    // ---- shared caches and disk space ----

    public FolderCache getFolderCache() {
        return folderCache;
    }

    /** The cached node a child entry of the fragment points at, or null when it is not cached. */
    public FileNode resolveCacheValue(CacheValue value, Fragment fragment) {
        FileNode root = fragment.getRootNode();
        return root == null ? null : folderCache.lookup(root.getNamespace(), value.getNodeId(), true);
    }

    public FragmentRegistry getFragmentRegistry() {
        return fragmentRegistry;
    }

    /** Whether the metadata databases are below their limit (else a GC run is forced) and the disk has room. */
    public boolean hasFreeSpace() {
        return fragmentsGc.checkSpace() && (metadataDir == null || metadataDir.getUsableSpace() > RESERVED_BYTES);
    }

    /** Bytes to free on the metadata disk before {@code requiredSize} more bytes fit. */
    public long estimateRequiredSpace(String namespaceId, long requiredSize) {
        long usable = metadataDir == null ? Long.MAX_VALUE : metadataDir.getUsableSpace();
        return Math.max(0L, requiredSize + RESERVED_BYTES - usable);
    }

    /** Drops a node that only existed while its fragment was downloaded. */
    public void deleteTempNode(FileNode node) {
        folderCache.invalidate(node.getNamespace(), node.getInode());
    }
}
