package io.zalnetia.core.general;

import io.zalnetia.CacheStatistics;
import com.google.common.collect.Range;
import io.zalnetia.AnalyticsService;
import io.zalnetia.AesEncryption;
import io.zalnetia.RestoreProvider;
import io.zalnetia.common.model.object.RestoreResult;
import io.zalnetia.common.model.object.SearchFilter;
import io.zalnetia.core.general.exceptions.RestoreFailedException;
import io.zalnetia.StorageEndpointConfig;
import io.zalnetia.TrashInodes;
import io.zalnetia.client.model.TrashRetentionPolicy;
import io.zalnetia.client.model.ScheduleEntry;
import io.zalnetia.common.model.FeWeekDay;
import io.zalnetia.common.util.LocalTimeUtil;
import io.zalnetia.common.model.object.TrashEntry;
import io.zalnetia.FetchRequestErrorException;
import io.zalnetia.StorageKey;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.UploadMode;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.common.model.object.VersionRef;
import io.zalnetia.core.general.exceptions.FileVersionRestoreException;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;
import io.zalnetia.DeleteAllTrash;
import io.zalnetia.DeleteState;
import io.zalnetia.DeleteTrashItems;
import io.zalnetia.UserActionProgressStageSeven;
import io.zalnetia.UserActionProgressStageThree;
import io.zalnetia.UploadQueueMigration;
import io.zalnetia.CacheMigration;
import io.zalnetia.UserActionProgressStageFour;
import io.zalnetia.UserActionProgressStageFive;
import io.zalnetia.core.rocksdb.repository.userActions.progress.DownloadObjectProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.RehydrateObjectProgress;
import io.zalnetia.UserActionProgressStageTwo;
import io.zalnetia.UserActionProgressStageSix;
import io.zalnetia.RollbackVolume;
import io.zalnetia.UserActionProgressVariant;
import io.zalnetia.core.general.exceptions.PathAmbiguousException;
import io.zalnetia.common.model.object.PathCandidate;
import io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteObjectProgress;
import io.zalnetia.AccessibilityException;
import io.zalnetia.client.model.App2FAOperationEnum;
import io.zalnetia.DeleteTrashVersions;
import io.zalnetia.ErrorDetails;
import io.zalnetia.FileSystemNotRunningException;
import io.zalnetia.MountException2;
import io.zalnetia.OperationResult;
import io.zalnetia.OtpManager;
import io.zalnetia.RemoveImmutability;
import io.zalnetia.SetImmutabilityOperation;
import io.zalnetia.SetPeriodicAirGap;
import io.zalnetia.SetVolumeAccessibility;
import io.zalnetia.UserFacingException;
import io.zalnetia.VolumeNotFoundException;
import io.zalnetia.VolumeOperation;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.common.model.object.ObjectVersions;
import io.zalnetia.core.general.exceptions.DetailedException;
import io.zalnetia.core.general.exceptions.OtpException;
import io.zalnetia.core.general.exceptions.PathNotImmutableException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.zalnetia.AnalyticsManager;
import io.zalnetia.BareException;
import io.zalnetia.BlockInfo;
import io.zalnetia.BlockMappingException;
import io.zalnetia.BlockOffsetInfo;
import io.zalnetia.BlockVersionId;
import io.zalnetia.DefaultUserActionApi;
import io.zalnetia.DeletionService;
import io.zalnetia.FileEventNotifier;
import io.zalnetia.FlagSet;
import io.zalnetia.FolderProvider;
import io.zalnetia.MigrationException;
import io.zalnetia.MountFailedException;
import com.fasterxml.jackson.core.JsonProcessingException;
import io.zalnetia.NotificationSender;
import io.zalnetia.OperationObserver;
import io.zalnetia.PathVersions;
import io.zalnetia.ProgressHandler;
import io.zalnetia.RecoveryCoordinator;
import io.zalnetia.TrashDeleter;
import io.zalnetia.UploadQueue;
import io.zalnetia.client.model.AirGapInterval;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.common.model.JobWarnings;
import io.zalnetia.common.model.object.FeObject;
import io.zalnetia.common.model.object.FeObjectCachedState;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.common.model.object.ObjectPage;
import io.zalnetia.common.model.object.StoredObject;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.directoryService.ns.NamespaceInfo;
import io.zalnetia.core.directoryService.ns.NamespaceUpdateLock;
import io.zalnetia.core.fileSyncTool.JobReportFilter;
import io.zalnetia.core.general.volumes.VolumePermissions;
import io.zalnetia.core.rocksdb.repository.BlockCacheRepository;
import io.zalnetia.core.rocksdb.repository.cache.CacheEntry;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig;
import io.zalnetia.core.storageService.cache.CacheFile;
import io.zalnetia.core.storageService.cache.location.SmbCacheDiskLocation;
import io.zalnetia.core.storageService.events.FileEventDispatcher;
import javax.crypto.SecretKey;
import io.zalnetia.CacheDescriptor;
import io.zalnetia.DataPlane;
import io.zalnetia.DataPlaneInitException;
import io.zalnetia.DbInitException;
import io.zalnetia.FileSyncSourceRegistry;
import io.zalnetia.InternalErrorException;
import io.zalnetia.JobConfig;
import io.zalnetia.JobContext;
import io.zalnetia.JobReport;
import io.zalnetia.ProxyConfig;
import io.zalnetia.InvalidMoveException;
import io.zalnetia.MetadataNotFoundException;
import io.zalnetia.MigrationFileSyncException;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.OnPremNodeRegistry;
import io.zalnetia.NotADirectoryException;
import io.zalnetia.NotContainerException;
import io.zalnetia.NotEmptyDirectoryException;
import io.zalnetia.NotEmptyException;
import io.zalnetia.RetryException;
import io.zalnetia.SequenceTracker;
import io.zalnetia.SerializedException;
import io.zalnetia.StorageAccessor;
import io.zalnetia.UsageTracker;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.OnPremNode;
import io.zalnetia.client.model.RollbackInfo;
import io.zalnetia.common.userErrors.UserErrorWithDetail;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeAccessibilityType;
import io.zalnetia.core.general.rollback.RollbackService;
import io.zalnetia.core.general.rollback.RollbackEvents;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.CacheManager;
import io.zalnetia.core.storageService.cache.location.CacheDiskLocation;
import io.zalnetia.ZalnetiaSettings;
import io.zalnetia.ServiceRegistry;
import io.zalnetia.client.model.S3Credential;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.AppDirs;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeConfigurations;
import io.zalnetia.core.dataPlane.s3.S3PortRegistry;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.directoryService.MetadataManager;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.FileSyncManager;
import io.zalnetia.core.fileSyncTool.JobRunStatus;
import io.zalnetia.core.fileSyncTool.performance.JobPerformanceReport;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.JobSourceConnectionState;
import io.zalnetia.core.general.exceptions.InvalidFileHandleException;
import io.zalnetia.core.general.immutability.ImmutabilityEnforcer;
import io.zalnetia.core.general.immutability.ImmutabilityReason;
import io.zalnetia.core.general.volumes.VolumeManager;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.ZalnetiaXAttrs;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.storageService.cache.CacheState;
import io.zalnetia.core.storageService.events.FileEventListener;
import io.zalnetia.core.storageService.events.FileEventType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;

import io.zalnetia.core.general.exceptions.AccountSuspendedException;
import io.zalnetia.core.general.exceptions.NoInternetConnectionException;
import io.zalnetia.core.general.exceptions.InvalidArchivalStateException;
import io.zalnetia.DownloadQuotaExceededException;
import io.zalnetia.ObjectDescriptor;
import io.zalnetia.GenericUserException;
import io.zalnetia.InvalidNamespaceException;
import io.zalnetia.StorageLimitExceededException;
import io.zalnetia.InconsistentVolumeListException;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.core.general.exceptions.RehydrateFailedException;
import io.zalnetia.core.general.exceptions.RehydrateQuotaException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The running agent's file system core. One instance per started data plane: it holds the
 * settings, the metadata namespace, the open file handles and the services built on them, and
 * hands each call on to the class that does the work.
 *
 * The static fields are views of the one running core that callers reach without a reference;
 * {@link #create} sets them all.
 */
public class FileSystemCore {

    public static FileSystemCore instance;
    public static FileSystemCore INSTANCE;
    public static ZalnetiaSettings settings;

    private final ZalnetiaSettings zalnetiaSettings;
    private final DataPlane dataPlane;
    private final MetadataManager metadata;
    private final Map<Long, OpenFile> openFiles = new ConcurrentHashMap<>();
    private final AtomicLong nextHandle = new AtomicLong(1);
    private volatile boolean running = true;
    private volatile VolumeManager volumeManager;
    private volatile FileSyncManager fileSync;
    private volatile ImmutabilityEnforcer immutability;
    private final UsageTracker usage = new UsageTracker();
    private final Map<String, Long> blockTimes = new ConcurrentHashMap<>();
    private volatile StorageAccessor storage;
    private volatile CacheManager cacheManager;
    private volatile DirectoryService directoryService;
    private volatile BlockCacheRepository blockCache;
    private final FileEventDispatcher dispatcher = new FileEventDispatcher();
    private volatile FileEventNotifier notifier;
    private volatile UploadQueue uploadQueue;
    private volatile DefaultUserActionApi userActions;
    private final NotificationSender notifications = new NotificationSender(this);
    private final VolumePermissions volumePermissions = new VolumePermissions();
    private final SmbShareManager smbShares;
    private final OtpManager otp = new OtpManager();
    private volatile DeletionService deletion;
    private volatile FolderProvider folderProvider;
    private volatile TrashDeleter trashDeleter;
    /** The restore steps out of the trash: the FolderProvider. */
    private volatile RestoreProvider restoreProvider;
    /** The cache context and block versions of the core's own namespace, which has no volume. */
    private static final String LOCAL_VOLUME = "local";
    private final SecretKey localKey = AesEncryption.aesKeyFromRawBytes(randomBytes(32));
    private final AtomicLong localVersions = new AtomicLong(System.currentTimeMillis() * 1000);
    private volatile RollbackService rollbackService;
    private volatile AnalyticsService analytics;
    private volatile boolean transfersStopped;
    /** The paths a sync job or an S3 upload is writing. */
    private final FileStatusCache fileStatus = new FileStatusCache();
    /** A written file's inode, with the inode its last blocks are named by (a version's own inode). */
    private final Map<Long, Long> pendingUploads = new ConcurrentHashMap<>();
    /** Rehydrations recorded before a restart, by path, whose volume was not open yet. */
    private final Map<String, Map<String, io.zalnetia.CacheEntry>> pendingRehydrations = new ConcurrentHashMap<>();

    protected FileSystemCore(ZalnetiaSettings zalnetiaSettings, DataPlane dataPlane, MetadataManager metadata) {
        this.zalnetiaSettings = zalnetiaSettings;
        this.dataPlane = dataPlane;
        this.metadata = metadata;
        this.smbShares = new SmbShareManager(dataPlane);
    }

    /**
     * Creates the core of a data plane and makes it the running one, with the services it holds:
     * the storage accessor, the directory service, the block caches (notifier, cache manager,
     * upload queue), volumes, immutability, rollback, analytics, user actions and file sync.
     * The periodic tasks are the session's: it starts them once the data plane runs.
     */
    public static FileSystemCore create(ZalnetiaSettings configuration, DataPlane dataPlane) throws DataPlaneInitException {
        var core = new FileSystemCore(configuration, dataPlane, localNamespace().getMetadataStore());
        core.metadata.initRoots();
        setRunning(core);
        core.storage = new StorageAccessor(core, configuration);
        try {
            core.directoryService = new DirectoryService(core.storage, AppDirs.getMetadataDir().toFile());
            core.blockCache = new BlockCacheRepository(false);
            core.notifier = new FileEventNotifier(core.dispatcher, core.blockCache);
            core.cacheManager = new CacheManager(core.notifier.getNodeCache().asMap(), core.blockCache,
                    configuration.getCacheDisks(), core.notifier, core.directoryService);
            core.notifier.setCacheManager(core.cacheManager);
            core.blockCache.setCacheManager(core.cacheManager);
            core.uploadQueue = new UploadQueue(core.notifier, core.directoryService, core.storage);
            core.notifier.setUploadQueue(core.uploadQueue);

            core.volumeManager = new VolumeManager(core.directoryService);
            core.directoryService.getVersionCalc().setDependencies(core.directoryService, core.volumeManager);
            var analytics = new AnalyticsManager(core.directoryService, core.notifier);
            core.analytics = analytics;
            core.storage.recordEvent(analytics, analytics);
            core.volumeManager.setVolumeListener(core.notifier);
            core.volumeManager.setStateTracker(core.usage);
            core.volumeManager.setVolumeCleanup(analytics);
            core.volumeManager.setMountManager(dataPlane);
            core.volumeManager.setVolumeObserver(core.volumePermissions);
            core.storage.setDirectoryService(core.directoryService);
            core.storage.setSignerCache(core.cacheManager);
            core.storage.setVolumeManager(core.volumeManager);
            core.storage.setUsageListener(core.notifications);
            core.storage.setUsageTracker(core.usage);
            core.immutability = new ImmutabilityEnforcer(core.directoryService, core.volumeManager);
            core.immutability.setContext(core.volumePermissions);

            core.userActions = new DefaultUserActionApi();
            core.rollbackService = new RollbackService(core, core.notifier, core.userActions);
            var trashDeleter = core.trashDeleter = new TrashDeleter(core, core.userActions);
            core.deletion = new DeletionService(core, core.userActions);
            core.userActions.initialize(core.cacheManager, core.rollbackService, core.deletion,
                    new RecoveryCoordinator(core::resumeRehydration),
                    core.folderProvider = new FolderProvider(core.volumeManager, trashDeleter, core.userActions));
            core.restoreProvider = core.folderProvider;
            core.fileSync = new FileSyncManager(core, configuration);
        } catch (DbInitException | MigrationFileSyncException e) {
            core.shutdown();
            throw new DataPlaneInitException(e);
        } catch (DataPlaneInitException e) {
            core.shutdown();
            throw e;
        }
        DiskSpaceMonitor.setListener(core.notifications);
        OutdatedVersionNotifier.setListener(core.notifications);
        core.cacheManager.start();
        try {
            // Blocks left in an old upload database join the queue before the uploader starts.
            new UploadQueueMigration(core.notifier, core.directoryService, core.uploadQueue).migrateUploadQueue();
        } catch (MigrationException e) {
            core.shutdown();
            throw new DataPlaneInitException(e);
        }
        analyticsStart(core);
        core.fileSync.start();
        return core;
    }

    /**
     * The core's own namespace: the mount's root, which holds the volumes, kept in its local
     * repository under the id "local".
     */
    private static DirectoryNamespace localNamespace() throws DataPlaneInitException {
        try {
            return new DirectoryNamespace(new NamespaceInfo(LOCAL_VOLUME, LOCAL_VOLUME, 0, 0, 8191, NodeType.VOLUME), false);
        } catch (DbInitException e) {
            throw new DataPlaneInitException(e);
        }
    }

    private static void analyticsStart(FileSystemCore core) {
        if (core.analytics instanceof AnalyticsManager manager) {
            manager.start();
        }
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    static void setRunning(FileSystemCore core) {
        instance = INSTANCE = core;
        settings = core == null ? null : core.zalnetiaSettings;
    }

    public void shutdown() {
        running = false;
        // a running delete or trash delete stops at its next node and keeps its record for the next start
        if (deletion != null) {
            deletion.shutdown();
        }
        if (trashDeleter != null) {
            trashDeleter.shutdownExecutor();
        }
        if (fileSync != null) {
            fileSync.shutdown();
        }
        if (rollbackService != null) {
            rollbackService.shutdown();
        }
        if (analytics instanceof AnalyticsManager manager) {
            manager.shutdown();
        }
        for (long handle : new ArrayList<>(openFiles.keySet())) {
            OpenFile open = openFiles.get(handle);
            if (open != null) {
                closeFile(open.path(), open.readOnly(), handle, RequestOrigin.FE);
            }
        }
        if (uploadQueue != null) {
            uploadQueue.shutdown();
        }
        if (cacheManager != null) {
            cacheManager.shutdown();
        }
        // The block and user action databases are closed, releasing their locks, so the next
        // login in this process can open them.
        if (blockCache != null) {
            blockCache.close();
        }
        if (userActions != null) {
            userActions.close();
        }
        if (serviceRegistry != null) {
            serviceRegistry.close();
        }
        // The volumes' namespaces close their databases too.
        if (directoryService != null) {
            directoryService.shutdown();
        }
        if (storage != null) {
            storage.shutdown();
        }
        openFiles.clear();
        metadata.flushRepositoryNow();
        if (instance == this) {
            setRunning(null);
        }
    }

    public boolean isEnabled() {
        return running;
    }

    public ZalnetiaSettings getSettings() {
        return zalnetiaSettings;
    }

    public DataPlane getDataPlane() {
        return dataPlane;
    }

    public MetadataManager getMetadataManager() {
        return metadata;
    }

    /**
     * One open lease: the node it was opened on and whether it was opened for reading only. Its
     * cache file is that of the inode its writes go to, which a new version may change.
     */
    private record OpenFile(String path, FileNode node, boolean readOnly, java.util.concurrent.atomic.AtomicReference<CacheFile> cache, Set<Integer> written) {
        CacheFile file() {
            return cache.get();
        }
    }

    // ---- namespace ---------------------------------------------------------------------------

    /** The user recorded as creator of nodes made here. */
    public String currentUserId() {
        return zalnetiaSettings.getAccountName();
    }

    public String getSession() {
        return currentUserId();
    }

    public FileNode getNode(String path, RequestOrigin origin) throws MetadataNotFoundException, OperationNotAllowedException {
        // a volume cut off by its air gap is out of reach of the mount, and its objects of S3 (the bucket itself stays known)
        if (origin != null && (origin.isFileSystem() || origin == RequestOrigin.S3 && path.indexOf('/', 1) > 0) && storeFor(path) != metadata && isVolumeNotAccessible(path, origin)) {
            throw OperationNotAllowedException.forVolumeNotAvailable();
        }
        FileNode node = storeFor(path).getNodeByPath(path, FragmentType.LIVE);
        if (node == null || storeFor(path) != metadata && isOutOfDefaultMount(path, origin)) {
            throw new MetadataNotFoundException(path);
        }
        return node;
    }

    public FileNode getNode(String path, boolean noDownload, boolean inTrash, RequestOrigin origin) throws MetadataNotFoundException, OperationNotAllowedException {
        FileNode node = storeFor(path).findNodeByPath(path, noDownload, inTrash ? FragmentType.TRASH : FragmentType.LIVE);
        if (node == null) {
            throw new MetadataNotFoundException(path);
        }
        return node;
    }

    public FileNode getMetadata(String path, RequestOrigin origin) throws MetadataNotFoundException, OperationNotAllowedException {
        return getNode(path, origin);
    }

    public FileNode findNode(String path, RequestOrigin origin) throws MetadataNotFoundException, OperationNotAllowedException {
        return getNode(path, origin);
    }

    public FileNode findNode(String path, boolean noDownload, RequestOrigin origin) throws MetadataNotFoundException, OperationNotAllowedException {
        return getNode(path, noDownload, false, origin);
    }

    public FileNode getFileNode(String path, boolean noDownload, RequestOrigin origin) throws MetadataNotFoundException, OperationNotAllowedException {
        return getNode(path, noDownload, false, origin);
    }

    public FileNode findMetadata(String path, boolean noDownload, RequestOrigin origin) throws MetadataNotFoundException, OperationNotAllowedException {
        return getNode(path, noDownload, false, origin);
    }

    public boolean exists(String path) {
        return storeFor(path).getNodeByPath(path, FragmentType.LIVE) != null;
    }

    public boolean isFolder(FileNode node) {
        return node.isDirectory();
    }

    public long getMode(FileNode node) {
        return node.getMetadata().getMode() & 07777;
    }

    private FileNode makeNode(String path, NodeType type, long mode, long time) throws NotADirectoryException, RetryException, NoLockAvailableException, OperationNotAllowedException {
        checkParentMutable(path);
        try {
            return storeFor(path).createNode(path, type, mode, currentUserId(), time, FragmentType.LIVE);
        } catch (NotContainerException e) {
            throw new NotADirectoryException(path);
        }
    }

    public FileNode createFile(String path, long mode, long time, RequestOrigin origin) throws OperationNotAllowedException, NotADirectoryException, AccountSuspendedException, NoInternetConnectionException, NoLockAvailableException, OutdatedMetadataError, RetryException, IOException {
        return makeNode(path, NodeType.FILE, mode, time);
    }

    public FileNode createFileNode(String path, long mode, long time, RequestOrigin origin) throws AccountSuspendedException, InconsistentVolumeListException, NoInternetConnectionException, NoLockAvailableException, NotADirectoryException, NotContainerException, OperationNotAllowedException, OutdatedMetadataError, RetryException, IOException {
        return createFile(path, mode, time, origin);
    }

    public FileNode createDirectory(String path, long mode, long time, RequestOrigin origin) throws OperationNotAllowedException, NotADirectoryException, AccountSuspendedException, NoInternetConnectionException, NoLockAvailableException, OutdatedMetadataError, RetryException, IOException {
        return makeNode(path, NodeType.DIR, mode, time);
    }

    public FileNode createDirectoryNode(String path, long mode, long time, RequestOrigin origin) throws AccountSuspendedException, NoInternetConnectionException, NoLockAvailableException, NotADirectoryException, NotContainerException, OperationNotAllowedException, OutdatedMetadataError, RetryException, IOException {
        return createDirectory(path, mode, time, origin);
    }

    public FileNode createFolder(String path, long mode, long time, RequestOrigin origin) throws OperationNotAllowedException,
            AccountSuspendedException, NoInternetConnectionException, NoLockAvailableException, NotContainerException,
            OutdatedMetadataError, RetryException, IOException {
        checkModifiable(path);
        checkParentMutable(path);
        return storeFor(path).createNode(path, NodeType.DIR, mode, currentUserId(), time, FragmentType.LIVE);
    }

    /** A folder whose modify mode is immutable takes no new entry, refused before anything is made. */
    private void checkParentMutable(String path) throws OperationNotAllowedException {
        FileNode parent = storeFor(path).getNodeByPath(FileNode.getParentPath(path), FragmentType.LIVE);
        if (parent != null && immutability != null && immutability.isImmutable(parent)) {
            throw OperationNotAllowedException.forImmutableModify(parent);
        }
    }

    /** Creates a directory when the mode says so (S_IFDIR), else a file. */
    public FileNode createNode(String path, long mode, long time, RequestOrigin origin) throws AccountSuspendedException, NoInternetConnectionException, NoLockAvailableException, NotADirectoryException, OperationNotAllowedException, OutdatedMetadataError, RetryException, IOException {
        return (mode & 0170000) == 0040000 ? createDirectory(path, mode, time, origin) : createFile(path, mode, time, origin);
    }

    public List<FileNode> listChildren(String path, RequestOrigin origin) throws MetadataNotFoundException,
            NotADirectoryException, OperationNotAllowedException {
        getNode(path, origin);
        try {
            MetadataManager store = storeFor(path);
            List<FileNode> children = new ArrayList<>(store.listChildNodes(path));
            children.removeIf(child -> store == metadata && isOutOfDefaultMount(child.getName(), origin));
            return children;
        } catch (NotContainerException e) {
            throw new NotADirectoryException(path);
        } catch (InternalErrorException e) {
            throw new MetadataNotFoundException(path);
        }
    }

    public List<FileNode> listChildren(String path) throws MetadataNotFoundException, NotADirectoryException,
            OperationNotAllowedException {
        return listChildren(path, RequestOrigin.FE);
    }

    /** The children of a directory; a file has none. */
    public List<FileNode> getChildren(String path, RequestOrigin origin) throws MetadataNotFoundException,
            OperationNotAllowedException {
        try {
            return listChildren(path, origin);
        } catch (NotADirectoryException e) {
            return List.of();
        }
    }

    /** Lists the children of path that pass the filter, in name order after the marker, if any. */
    public void readDirectory(String path, String marker, Predicate<FileNode> filler, RequestOrigin origin)
            throws MetadataNotFoundException, NotADirectoryException, OperationNotAllowedException {
        var children = listChildren(path, origin);
        children.sort(Comparator.comparing(FileNode::getName));
        for (FileNode child : children) {
            if (marker != null && child.getName().compareTo(marker) <= 0) {
                continue;
            }
            if (!filler.test(child)) {
                break;
            }
        }
    }

    public void delete(String path, RequestOrigin origin) throws MetadataNotFoundException, NotEmptyException,
            OperationNotAllowedException, AccountSuspendedException, NoLockAvailableException, OutdatedMetadataError, UserErrorWithCauseAndDetail {
        FileNode node = getNode(path, origin);
        if (!canDeleteNode(node)) {
            throw OperationNotAllowedException.forImmutableDelete(node);
        }
        Volume volume = getVolume(node);
        if (node.isFile() && volume != null) {
            // the deleted file goes to the trash, as a delete from the app sends it
            releaseNode(path, origin);
            return;
        }
        try {
            storeOf(node).removeNodeFromLive(node);
        } catch (NotEmptyDirectoryException e) {
            throw new NotEmptyException(path);
        }
    }

    public void deleteNode(String path, RequestOrigin origin) throws AccountSuspendedException, MetadataNotFoundException, NoLockAvailableException, NotEmptyDirectoryException, OperationNotAllowedException, OutdatedMetadataError, UserErrorWithCauseAndDetail {
        try {
            delete(path, origin);
        } catch (NotEmptyException e) {
            throw new NotEmptyDirectoryException(path);
        }
    }

    public void removeNode(String path, boolean recursive, RequestOrigin origin) throws AccountSuspendedException, InconsistentVolumeListException, MetadataNotFoundException, NoLockAvailableException, NotADirectoryException, NotEmptyException, OperationNotAllowedException, OutdatedMetadataError, UserErrorWithCauseAndDetail {
        removeTree(path, recursive, origin);
    }

    private void removeTree(String path, boolean recursive, RequestOrigin origin) throws AccountSuspendedException, MetadataNotFoundException, NoLockAvailableException, NotEmptyException, OperationNotAllowedException, OutdatedMetadataError, UserErrorWithCauseAndDetail {
        if (recursive) {
            FileNode node = getNode(path, origin);
            if (node.isDirectory()) {
                for (FileNode child : getChildren(path, origin)) {
                    removeTree(FileNode.childPath(path, child.getName()), true, origin);
                }
            }
        }
        delete(path, origin);
    }

    public void deleteDirectory(String path, boolean recursive, RequestOrigin origin) throws AccountSuspendedException, MetadataNotFoundException, NoLockAvailableException, NotEmptyDirectoryException, OperationNotAllowedException, OutdatedMetadataError, UserErrorWithCauseAndDetail {
        try {
            removeTree(path, recursive, origin);
        } catch (NotEmptyException e) {
            throw new NotEmptyDirectoryException(path);
        }
    }

    public void deleteEntry(String path, boolean recursive, RequestOrigin origin) throws AccountSuspendedException, MetadataNotFoundException, NoLockAvailableException, NotEmptyDirectoryException, OperationNotAllowedException, OutdatedMetadataError, UserErrorWithCauseAndDetail {
        try {
            removeTree(path, recursive, origin);
        } catch (NotEmptyException e) {
            throw new NotEmptyDirectoryException(path);
        }
    }

    /** Drops a node that a failed copy left behind; a missing node is already gone. */
    public void discardNode(String path) throws InconsistentVolumeListException {
        try {
            removeNode(path, true, RequestOrigin.DS);
        } catch (MetadataNotFoundException e) {
            // nothing left to discard
        } catch (InconsistentVolumeListException e) {
            throw e;
        } catch (Exception e) {
            Loggers.systemLogger.warn("Could not discard {}", path, e);
        }
    }

    public void rename(String oldPath, String newPath, RequestOrigin origin) throws MetadataNotFoundException,
            OperationNotAllowedException, AccountSuspendedException, IOException, NoLockAvailableException, OutdatedMetadataError, SerializedException {
        checkModifiable(oldPath);
        checkModifiable(newPath);
        FileNode node = getNode(oldPath, origin);
        if (immutability != null && !immutability.canRename(node)) {
            throw OperationNotAllowedException.forImmutableRename(node);
        }
        String oldParent = FileNode.getParentPath(oldPath);
        String newParent = FileNode.getParentPath(newPath);
        try {
            if (!oldParent.equals(newParent)) {
                checkParentMutable(newPath);
            }
            FileNode replaced = storeFor(newPath) == storeOf(node) ? storeOf(node).getNodeByPath(newPath, FragmentType.LIVE) : null;
            if (node.isFile() && replaced != null && replaced.isFile() && replaced.getInode() != node.getInode()) {
                // the file renamed over goes as a delete sends it, its key kept for the files packed with it
                releaseNode(newPath, origin);
            } else if (node.isDirectory() && replaced != null && replaced.isDirectory() && replaced.getInode() != node.getInode()) {
                // the folder renamed over goes as rmdir sends it: NotEmptyException while it holds anything
                delete(newPath, origin);
            }
            String newName = newPath.substring(newPath.lastIndexOf('/') + 1);
            if (!oldParent.equals(newParent)) {
                if (storeFor(newParent) != storeOf(node)) {
                    throw new InvalidMoveException(); // another volume: the mount answers EXDEV, so the move is a copy and a delete
                }
                if (newName.equals(node.getName())) { // with a new name renameNode moves it, over no entry of its old name
                    storeOf(node).moveNodeTo(node, getNode(newParent, origin));
                }
            }
            if (!newName.equals(node.getName())) {
                storeOf(node).renameNode(node, newPath);
            }
            // the recursive immutability entries under the folder move with it
            namespaceOf(node).setImmutableOwner(oldPath, newPath, true);
            // the handles open on the file, or on the files below the folder, write on under the new path
            openFiles.replaceAll((id, o) -> o.path().equals(oldPath) || o.path().startsWith(oldPath + "/")
                    ? new OpenFile(newPath + o.path().substring(oldPath.length()), o.node(), o.readOnly(), o.cache(), o.written()) : o);
        } catch (InvalidMoveException e) {
            throw new SerializedException();
        } catch (MetadataNotFoundException e) {
            throw e;
        } catch (InternalErrorException | UserErrorWithCauseAndDetail e) {
            throw new IOException(e);
        }
    }

    public void renameNode(String oldPath, String newPath, RequestOrigin origin) throws MetadataNotFoundException,
            OperationNotAllowedException, AccountSuspendedException, IOException, NoLockAvailableException, OutdatedMetadataError, SerializedException {
        rename(oldPath, newPath, origin);
    }

    public void saveNode(FileNode node) {
        node.setDirty(true);
        storeOf(node).putNode(node);
        if (node.getRootFragment() != null) {
            // a rollback skips the fragments not modified since its date
            node.getRootFragment().setLastModified(System.currentTimeMillis());
            storeOf(node).trackFragmentWithPath(node.getRootFragment(), node.getName(), true);
        }
    }

    /** Saves the node with the object lock of its current version set. */
    public void saveNode(FileNode node, ObjectLockConfiguration lock) {
        if (node.getCurrentVersion() != null) {
            node.getCurrentVersion().setObjectLockConfiguration(lock);
        }
        saveNode(node);
    }

    public void save(FileNode node) {
        saveNode(node);
    }

    public void persistNode(FileNode node) {
        saveNode(node);
    }

    public void updateMetadata(FileNode node) throws OperationNotAllowedException {
        saveNode(node);
    }

    public void setMode(String path, long mode, RequestOrigin origin) throws MetadataNotFoundException,
            OperationNotAllowedException {
        FileNode node = getNode(path, origin);
        checkModifiable(path);
        node.getMetadata().setMode((node.getMetadata().getMode() & ~07777L) | (mode & 07777L));
        saveNode(node);
    }

    /** Sets the access and modification times given (null leaves one as it is). */
    public FileNode setTimes(String path, Instant accessTime, Instant modifiedTime, boolean failOnDirectory,
            boolean save, RequestOrigin origin) throws MetadataNotFoundException, OperationNotAllowedException {
        FileNode node = getNode(path, origin);
        if (failOnDirectory && node.isDirectory()) {
            throw OperationNotAllowedException.forMountPointWrite();
        }
        if (accessTime != null) {
            node.getMetadata().setAtime(accessTime.toEpochMilli());
        }
        if (modifiedTime != null) {
            node.setMtime(modifiedTime.toEpochMilli());
        }
        if (save) {
            saveNode(node);
        }
        return node;
    }

    public FileNode loadNode(String path, Instant accessTime, Instant modifiedTime, boolean failOnDirectory,
            boolean save, RequestOrigin origin) throws MetadataNotFoundException, OperationNotAllowedException {
        return setTimes(path, accessTime, modifiedTime, failOnDirectory, save, origin);
    }

    /** Creates the file if it is missing, then sets its times. */
    public FileNode upsertNode(String path, Instant accessTime, Instant modifiedTime, boolean failOnDirectory,
            boolean save, RequestOrigin origin) throws AccountSuspendedException, IOException, MetadataNotFoundException, NoInternetConnectionException, NoLockAvailableException, NotADirectoryException, NotContainerException, OperationNotAllowedException, OutdatedMetadataError, RetryException {
        if (!exists(path)) {
            createFile(path, 0100644L, System.currentTimeMillis(), origin);
        }
        return setTimes(path, accessTime, modifiedTime, failOnDirectory, save, origin);
    }

    public void checkModifiable(String path) throws OperationNotAllowedException {
        if (isMountPoint(path)) {
            throw OperationNotAllowedException.forMountPointWrite();
        }
    }

    public void assertWritable(String path) throws OperationNotAllowedException {
        checkModifiable(path);
    }

    public void assertEditable(String path) throws OperationNotAllowedException {
        checkModifiable(path);
    }

    /** The root and the volume folders right under it are mount points, not plain folders. */
    public boolean isMountPoint(String path) {
        return path.equals("/") || path.isEmpty() || path.lastIndexOf('/') == 0 && getVolumeByName(path.substring(1)) != null;
    }


    // ---- space -------------------------------------------------------------------------------

    /** Bytes the block caches may hold: what they hold plus what they can still take. */
    public long getTotalSpace() {
        long total = 0;
        for (CacheInstance cache : cacheManager.getCaches()) {
            total += cache.getDiskUsed() + cache.getFreeBudget(cacheManager);
        }
        return total;
    }

    /** Bytes held in the block caches. */
    public long getUsedSpace() {
        long used = 0;
        for (CacheInstance cache : cacheManager.getCaches()) {
            used += cache.getDiskUsed();
        }
        return used;
    }

    public long getPathTotalSpace(String path, RequestOrigin origin) {
        return getTotalSpace();
    }

    public long getPathUsedSpace(String path, RequestOrigin origin) {
        return getUsedSpace();
    }

    public long getTotalSize() {
        return getTotalSpace();
    }

    public long getFreeSize() {
        long free = 0;
        for (CacheInstance cache : cacheManager.getCaches()) {
            free += cache.getFreeBudget(cacheManager);
        }
        return free;
    }

    public long getDriveTotalSize(String path, RequestOrigin origin) {
        return getTotalSize();
    }

    public long getDriveFreeSize(String path, RequestOrigin origin) {
        return getFreeSize();
    }

    // ---- settings held by the core -----------------------------------------------------------

    public KeyPair getKeyPair() {
        return zalnetiaSettings.getKeyPair();
    }

    public Path getMountPoint() {
        return zalnetiaSettings.getMountPoint();
    }

    /** The folder the volumes are mounted under, one sub-folder each. */
    public Path getMountRoot() {
        return zalnetiaSettings.getMountPoint();
    }

    public Path getRootPath() {
        return AppDirs.getDurabilityDir();
    }

    /** The folder of the sync jobs' own data, which a local sync source leaves out. */
    public Path getPath() {
        return AppDirs.getFileSyncReportsDir();
    }

    public List<CacheDescriptor> getCacheDisks() {
        return zalnetiaSettings.getCacheDisks();
    }

    public void addCacheDiskWithoutCheck(String id, CacheDiskLocation location, CacheState state, long capacity) {
        zalnetiaSettings.addCacheDisk(id, location, state, capacity);
        zalnetiaSettings.savePrivateUserConfig();
    }

    public void removeCacheDisk(String id) {
        zalnetiaSettings.removeCacheDisk(id);
        zalnetiaSettings.savePrivateUserConfig();
    }

    public void setCacheDiskState(String id, CacheState state) {
        zalnetiaSettings.setCacheDiskState(id, state);
        zalnetiaSettings.savePrivateUserConfig();
    }

    public FileSyncSourceRegistry getFileSyncSources() {
        return zalnetiaSettings.getFileSyncSources();
    }

    public FileSyncSourceRegistry getSourceRepository() {
        return zalnetiaSettings.getFileSyncSources();
    }

    public OnPremNodeRegistry getOnPremNodes() {
        return zalnetiaSettings.getOnPremSettings();
    }

    public VolumeConfigurations getVolumeConfigurations() {
        return zalnetiaSettings.getVolumeAccessibility();
    }

    public S3PortRegistry getS3PortRegistry() {
        return zalnetiaSettings.getS3Service();
    }

    public boolean isAllowOtherRequested() {
        return zalnetiaSettings.isLinuxAllowOther();
    }

    public boolean isAutoMountEnabled() {
        return zalnetiaSettings.isFileSystemInterfaceEnabled();
    }

    public boolean isFileSystemMountedByDefault() {
        return zalnetiaSettings.isFileSystemInterfaceEnabled();
    }

    public boolean isS3Enabled() {
        return zalnetiaSettings.isS3InterfaceEnabled();
    }

    public boolean isInterfaceAllowed() {
        return zalnetiaSettings.isS3InterfaceEnabled();
    }

    public int getBufferSize() {
        return zalnetiaSettings.getReadBufferSize();
    }

    public long getMaxDirBytes() {
        return zalnetiaSettings.getMaxLatenciesLogSize();
    }

    public String getCurrentEmail() {
        return zalnetiaSettings.getAccountName();
    }

    public String generateId() {
        return currentUserId();
    }

    // ---- reporting ---------------------------------------------------------------------------

    public String stackTraceToString(StackTraceElement[] stackTrace) {
        return zalnetiaSettings.formatStackTrace(stackTrace);
    }

    public String formatStackTrace(StackTraceElement[] stackTrace) {
        return zalnetiaSettings.formatStackTrace(stackTrace);
    }

    public void reportError(String source, Throwable error) {
        zalnetiaSettings.logException(source, error);
    }

    public void reportError(String source, String path, String message, String detail) {
        Loggers.errorLogger.error("{} {} {} {}", source, path, message, detail);
    }

    public void report(String message) {
        Loggers.errorLogger.error(message);
    }

    public void logMessage(String message) {
        Loggers.systemLogger.warn(message);
    }

    public void recordFailure(Fragment fragment, String detail) {
        Loggers.fragmentLogger.error("Fragment failure {}: {}", fragment, detail);
    }

    public void recordFragmentError(Fragment fragment, String detail) {
        recordFailure(fragment, detail);
    }

    public void recordFragmentEvent(Fragment fragment, String detail) {
        Loggers.fragmentLogger.info("Fragment {}: {}", fragment, detail);
    }

    public void logManualDelete(Fragment fragment, String detail) {
        Loggers.fragmentLogger.info("Fragment {} deleted: {}", fragment, detail);
    }

    // ---- volumes -----------------------------------------------------------------------------

    public void setVolumeManager(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    public VolumeManager getVolumeManager() {
        return volumeManager;
    }

    public List<Volume> getVolumes() {
        return volumeManager == null ? List.of() : volumeManager.getVolumes();
    }

    public List<Volume> listVolumes() {
        return getVolumes();
    }

    public Volume getVolumeByName(String name) {
        return volumeManager == null ? null : volumeManager.getVolumeByName(name);
    }

    public Volume getVolumeById(String id) {
        return volumeManager == null ? null : volumeManager.getVolumeById(id);
    }

    public Volume findVolumeById(String id) {
        return getVolumeById(id);
    }

    /** The volume a path's first segment names. */
    public Volume findVolume(String name) {
        return getVolumeByName(name);
    }

    public Volume findVolumeByCloudId(String cloudId) {
        return volumeManager == null ? null : volumeManager.getVolumeByKey(cloudId);
    }

    /** A volume by id, by its namespace (cloud) id, as the rollback passes, or else by name. */
    public Volume getVolume(String idOrName) {
        Volume volume = getVolumeById(idOrName);
        volume = volume != null ? volume : findVolumeByCloudId(idOrName);
        return volume != null ? volume : getVolumeByName(idOrName);
    }

    public Volume getVolume(FileNode node) {
        return volumeManager == null ? null : volumeManager.getVolumeByMetadata(node);
    }

    public Volume getVolumeOf(FileNode node) {
        return getVolume(node);
    }

    /** Whether the volume with this cloud id is mounted here: its namespace is open and its mount went through. */
    public boolean hasVolume(String cloudId) {
        DirectoryService directories = directoryService;
        Volume volume = findVolumeByCloudId(cloudId);
        return directories != null && directories.getNamespace(cloudId) != null && volume != null && Boolean.TRUE.equals(volume.getIsMounted());
    }

    public boolean bucketExists(String name) {
        return getVolumeByName(name) != null;
    }

    public String getVolumeName(String id) {
        Volume volume = getVolumeById(id);
        return volume == null ? null : volume.getName();
    }

    /** The name of the volume that holds the path: its first path element. */
    private static String volumeNameOf(String path) {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        int slash = trimmed.indexOf('/');
        return slash < 0 ? trimmed : trimmed.substring(0, slash);
    }

    public boolean isAirGapEnabled(String volumeId) {
        Volume volume = getVolumeById(volumeId);
        return volume != null && volumeManager.isAirGapped(volume.getVolumeId());
    }

    public boolean isVolumeNotAccessible(String path, RequestOrigin origin) {
        // The accessibility settings are kept under the volume's id; isAccessibleAt is true while it is cut off.
        Volume volume = getVolumeByName(volumeNameOf(path));
        return volumeManager != null && volume != null && volumeManager.isAccessibleAt(volume.getVolumeId(), ZonedDateTime.now());
    }

    /** The default mount leaves out a volume whose configuration does not mount it there (file system or default mount point off). */
    private boolean isOutOfDefaultMount(String path, RequestOrigin origin) {
        Volume volume = origin == RequestOrigin.FS_DEFAULT ? getVolumeByName(volumeNameOf(path)) : null;
        return volume != null && getVolumeConfigurations().getVolume(volume.getVolumeId()).filter(c -> !c.shouldMountFileSystem()).isPresent();
    }

    public boolean isInaccessible(String path, RequestOrigin origin) {
        return isVolumeNotAccessible(path, origin);
    }

    /** Whether the volume of the namespace id is known and not cut off by its accessibility. */
    public boolean isAvailable(String namespaceId) {
        Volume volume = findVolumeByCloudId(namespaceId);
        return volume != null && !isVolumeNotAccessible("/" + volume.getName(), RequestOrigin.FE);
    }

    public void checkAirGapped() {
        if (volumeManager != null) {
            volumeManager.syncAirGapAccessibility();
        }
    }

    public void refresh() {
        checkAirGapped();
    }


    // ---- file sync ---------------------------------------------------------------------------

    public void setFileSyncManager(FileSyncManager fileSync) {
        this.fileSync = fileSync;
    }

    public FileSyncManager getFileSyncManager() {
        return fileSync;
    }

    public List<JobConfig> listSyncJobs() {
        return fileSync.listJobs();
    }

    public JobConfig getSyncJob(String jobName) {
        return fileSync.getJob(jobName);
    }

    public Optional<JobContext> findSyncJob(String jobName) {
        return fileSync.findJobState(jobName);
    }

    public JobReport findSyncJobById(String entryId) {
        return fileSync.resolveEntry(entryId);
    }

    /**
     * A job run's report by its report id: the backend's job-report lookup (GET
     * /api/job-reports/{id}) passes that id here.
     */
    public JobReport findSyncJobByName(String reportId) {
        return fileSync.resolveEntry(reportId);
    }

    public JobRunStatus getSyncJobState(JobConfig job) {
        return fileSync.getJobStatus(job);
    }

    public JobReport getSyncJobStatus(JobConfig job) {
        return fileSync.getSyncEntry(job);
    }

    public Optional<JobPerformanceReport> getSyncJobPerformance(JobConfig job) {
        return fileSync.getPerformanceReport(job);
    }

    private Optional<String> jobId(String jobName) {
        return Optional.ofNullable(fileSync.getJob(jobName)).map(JobConfig::getId);
    }

    // As FileSyncJobHandler calls them: pause starts a run, resume starts a reconciliation, cancel
    // stops the run, delete stops the reconciliation and remove deletes the job.
    public void pauseSyncJob(String jobName) {
        jobId(jobName).ifPresent(fileSync::runJob);
    }

    public void cancelSyncJob(String jobName) {
        jobId(jobName).ifPresent(fileSync::cancelJob);
    }

    public void resumeSyncJob(String jobName) {
        jobId(jobName).ifPresent(fileSync::runReconciliation);
    }

    public void deleteSyncJob(String jobName) {
        jobId(jobName).ifPresent(fileSync::cancelReconciliation);
    }

    public void removeSyncJob(String jobName) {
        jobId(jobName).ifPresent(fileSync::removeJob);
    }

    public boolean isSyncActive() {
        return fileSync != null && fileSync.isReady();
    }

    public void checkActiveSyncJobs() {
        if (fileSync != null) {
            fileSync.refreshRunner();
        }
    }

    public void logPerformanceReports() {
        if (fileSync != null) {
            fileSync.logPerformanceStats();
        }
    }

    public List<JobSource> listSyncSources() {
        return new ArrayList<>(getFileSyncSources().getSources());
    }

    public Optional<JobSource> findSource(String sourceId) {
        return getFileSyncSources().getSource(sourceId);
    }

    public Optional<JobSource> findSyncSource(String sourceId) {
        return findSource(sourceId);
    }

    public void registerSyncSource(JobSource source) {
        getFileSyncSources().putSource(source.getId(), source);
        fileSync.updateSourceConnection(source, true);
        zalnetiaSettings.savePrivateUserConfig();
    }

    public void removeSyncSource(JobSource source) throws FileSyncException {
        fileSync.forgetSource(source);
        getFileSyncSources().removeSource(source.getId());
        zalnetiaSettings.savePrivateUserConfig();
    }

    public JobSourceConnectionState getSyncSourceState(JobSource source) {
        return fileSync.getSourceConnectionState(source);
    }

    public JobSourceConnectionState getConnectionState(JobSource source) {
        return fileSync.getSourceConnectionState(source);
    }

    public void updateSyncSourceProxy(String sourceName, ProxyConfig proxy) {
        fileSync.updateProxyConfig(sourceName, proxy);
    }

    /** A report left from an earlier run that ended without closing its session. */
    public void onReportElapsed(JobReport report, JobSource source) {
        if (source != null) {
            source.decrementSessionCount();
        }
    }

    /** Logs a sync job's error and sends it as a job error notification. */
    public void reportJobError(JobConfig job, String errorType, String message, boolean aborted) {
        Loggers.errorLogger.error("FILE SYNC [{}] {}: {}", job.getJobName(), errorType, message);
        notifications.sendJobError(job, errorType, message, aborted);
    }

    public boolean needsChecksum(String path) throws InconsistentVolumeListException {
        return fileSync != null;
    }

    public void storeChecksum(String jobName, String path, byte[] digest) throws InconsistentVolumeListException {
        fileSync.saveDigest(jobName, path, digest);
    }

    /** A sync job may only read or write a path that exists. */
    public void checkAccess(String path, boolean noDownload, RequestOrigin origin) throws InternalErrorException, OperationNotAllowedException {
        try {
            getNode(path, noDownload, false, origin);
        } catch (MetadataNotFoundException e) {
            throw new InternalErrorException(path);
        }
    }

    public void checkPath(String path, boolean noDownload, RequestOrigin origin) throws InternalErrorException, OperationNotAllowedException {
        checkAccess(path, noDownload, origin);
    }

    /** The folders the volumes are mounted on, by volume name. */
    public Map<String, Path> getJobPaths() {
        Map<String, Path> paths = new TreeMap<>();
        for (Volume volume : getVolumes()) {
            paths.put(volume.getName(), getMountRoot().resolve(volume.getName()));
        }
        return paths;
    }

    public Map<String, Path> listDriveEntries(String path) {
        Map<String, Path> entries = new TreeMap<>();
        try (var list = Files.list(Path.of(path))) {
            list.forEach(p -> entries.put(p.toString(), p));
        } catch (IOException e) {
            Loggers.systemLogger.debug("No entries under {}", path);
        }
        return entries;
    }

    public void removeEntries(List<Path> paths) {
        for (Path path : paths) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                Loggers.systemLogger.warn("Could not remove {}", path, e);
            }
        }
    }

    // ---- writes in progress ------------------------------------------------------------------

    /** Marks a path as being written without a handle (blind S3 creation). */
    public void reservePath(String path) {
        fileStatus.add(path);
    }

    public void releasePath(String path) {
        fileStatus.remove(path);
    }

    public void prepareWrite(String path) throws OperationNotAllowedException, InconsistentVolumeListException {
        checkModifiable(path);
        fileStatus.add(path);
    }

    public void abortWrite(String path) throws InconsistentVolumeListException {
        fileStatus.remove(path);
    }

    /** A written file's upload is pending until the upload queue holds none of its blocks, waiting or being sent. */
    public boolean isUploadPending(long inode) {
        Long blocks = pendingUploads.get(inode);
        if (blocks != null && !uploadQueue.hasInode(blocks)) {
            pendingUploads.remove(inode, blocks);
        }
        return pendingUploads.containsKey(inode);
    }

    public void addFileEventListener(FileNode node, FileEventListener listener) throws InconsistentVolumeListException {
        dispatcher.subscribe(node.getInode(), listener);
    }

    public void removeFileEventListener(FileNode node, FileEventListener listener) throws InconsistentVolumeListException {
        dispatcher.unsubscribe(node.getInode(), listener);
    }

    private void publish(long inode, FileEventType type) {
        dispatcher.dispatch(inode, type);
    }

    /** Sets a node's times and type flags in one step (the S3 side's blind updates). */
    public void updateEntry(String path, boolean touch, long timestamp, boolean save, boolean folder,
            RequestOrigin origin) throws MetadataNotFoundException, AccountSuspendedException, IOException, NoInternetConnectionException, OperationNotAllowedException, OutdatedMetadataError {
        FileNode node = getNode(path, origin);
        if (touch) {
            node.getMetadata().setMtime(timestamp);
        }
        if (save) {
            saveNode(node);
        }
    }

    public void invalidateNode(String path) {
        releasePath(path);
    }

    /**
     * Moves the live node, whose children are gone already, into the trash: it leaves the live
     * folder with its data and inode pairs and is linked, deleted now, below the trash folder of
     * the same path.
     */
    public void releaseNode(String path, RequestOrigin origin) throws MetadataNotFoundException, OperationNotAllowedException,
            UserErrorWithCauseAndDetail {
        FileNode node = getNode(path, origin);
        if (!canDeleteNode(node)) {
            throw OperationNotAllowedException.forImmutableDelete(node);
        }
        moveToTrash(path, node, node.getHistory() == null ? java.util.Collections.emptyIterator() : node.getHistory().getInodes().iterator());
        Volume volume = getVolume(node);
        if (node.isFile() && volume != null && !volume.getTrashConf().hasRetention()) {
            // a volume that keeps no trash deletes the file from there at once, as a trash deletion does: its node
            // stays there as a deleted mark, with the key of an object packed for its block, and its objects go
            // once no other file uses them
            trashDeleter.deleteFile(storeOf(node).getNodeByInodePath(node.getInode(), null, false, FragmentType.TRASH));
        }
    }

    /**
     * The move holds the "openClose" lock of each of the node's inodes, under which a block upload
     * looks its file up (UploadQueue.aggregateBlock): between its two steps the node is in neither tree.
     */
    private void moveToTrash(String path, FileNode node, Iterator<io.zalnetia.core.rocksdb.repository.metadata.Inode> inodes)
            throws MetadataNotFoundException, OperationNotAllowedException, UserErrorWithCauseAndDetail {
        if (inodes.hasNext()) {
            synchronized ((inodes.next().getInode() + "openClose").intern()) {
                moveToTrash(path, node, inodes);
            }
            return;
        }
        try {
            FileNode removed = storeOf(node).removeNodeAndReturn(node);
            if (removed == null) {
                throw new MetadataNotFoundException(path);
            }
            removed.setPath(path);
            removed.setDtime(System.currentTimeMillis());
            removed.setTrashTime(removed.getDtime());
            storeOf(removed).attachNodeToParent(removed, FragmentType.TRASH);
        } catch (NotEmptyDirectoryException | RetryException e) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.INTERNAL_ERROR, path, e);
        } finally {
            releasePath(path);
        }
    }

    // ---- immutability ------------------------------------------------------------------------

    public void setImmutability(ImmutabilityEnforcer immutability) {
        this.immutability = immutability;
    }

    /** An S3 lock keeps its locked versions, not the key: content written over a version without a lock (a delete marker) is not refused by it. */
    private boolean overUnlockedVersion(FileNode node) {
        ObjectLockConfiguration lock = node.getCurrentVersion() == null ? null : node.getCurrentVersion().getObjectLockConfiguration();
        return immutability.getImmutabilityReason(node) == ImmutabilityReason.S3_LOCK && (lock == null || !lock.isRetentionActive());
    }

    public boolean canDeleteNode(FileNode node) {
        return immutability == null || immutability.canDelete(node);
    }

    public boolean canDeleteVersions(FileNode node) {
        return canDeleteNode(node);
    }

    public boolean canMoveNode(FileNode node) {
        return immutability == null || !immutability.isImmutable(node);
    }

    public boolean canChangeVersions(FileNode node) {
        return canMoveNode(node);
    }

    public boolean isDeletable(FileNode node, RequestOrigin origin) {
        return canDeleteNode(node);
    }

    public boolean isImmutable(long inode) {
        FileNode node = metadata.getActiveNodeByInode(inode);
        return node != null && immutability != null && immutability.isImmutable(node);
    }

    public ObjectLockConfiguration getObjectLock(FileNode node, FileVersion version) {
        version = version == null ? node.getCurrentVersion() : version; // S3 HEAD without versionId passes null
        return immutability == null ? null : immutability.getRetentionConfig(node, version);
    }


    // ---- usage -------------------------------------------------------------------------------

    public UsageTracker getAnalyticsBackend() {
        return usage;
    }

    /** The live size of a node changed from before to after. */
    public void updateNodeSize(FileNode node, long after, long before) {
        usage.applyLiveDelta(node, before, after);
    }

    /** Kept versions of a node grew or shrank by delta bytes. */
    public void updateVersionUsage(FileNode node, int index, long delta) {
        usage.applyTrashDelta(node, 0, delta);
    }

    /** Bytes a node holds beyond its versions, such as minimum storage duration charges. */
    public void updateExtraUsage(FileNode node, int index, long delta) {
        usage.applyPendingDelta(node, 0, delta);
    }

    /** A block of size bytes was written at the given time to the volume. */
    public void trackBlockTime(String volumeId, int size, Instant time) {
        blockTimes.merge(volumeId + "@" + time.truncatedTo(ChronoUnit.DAYS), (long) size, Long::sum);
    }

    /** A tracked block of a version (by its creation time and index) is counted for the volume. */
    public void trackBlockVersion(String volumeId, long versionCtime, int index, BlockMetadata block, int size) {
        trackBlockTime(volumeId, size, Instant.ofEpochMilli(versionCtime));
    }

    public static int toVersionId(int index) {
        return index;
    }

    /** The index in the history of the version with the given id; an unknown id is an illegal argument. */
    public static int toVersionIndex(FileHistory history, int versionId) {
        if (versionId < 0 || versionId >= history.versionCount()) {
            throw new IllegalArgumentException(String.format("invalid file version ID '%d'", versionId));
        }
        return versionId;
    }

    // ---- transfers ---------------------------------------------------------------------------

    public void setStorageAccessor(StorageAccessor storage) {
        this.storage = storage;
    }

    public StorageAccessor getStorageAccessor() {
        return storage;
    }

    public long getUploadLimit() {
        return zalnetiaSettings.getUploadThrottle();
    }

    public long getDownloadLimit() {
        return zalnetiaSettings.getDownloadThrottle();
    }

    /** The largest size of the metadata databases (the session's caller sets the max metadata size). */
    public void setUploadLimit(long maxDbSize) {
        if (directoryService != null) {
            directoryService.setMaxDbSize(maxDbSize);
        }
    }

    /** The largest size of the request latency logs (the caller sets the max latencies logs size). */
    public void setDownloadLimit(long maxLogSize) {
        if (storage != null) {
            storage.setMemoryBudget(maxLogSize);
        }
    }

    /** Limits in KiB/s; 0 is no limit. */
    public boolean checkTransferLimits(int uploadLimit, int downloadLimit) {
        return uploadLimit >= 0 && downloadLimit >= 0;
    }

    public void setTransferLimits(int uploadLimit, int downloadLimit) {
        zalnetiaSettings.setUploadThrottle(uploadLimit * 1024L);
        zalnetiaSettings.setDownloadThrottle(downloadLimit * 1024L);
        checkThrottling();
    }

    /** Called as the download throttling schedule is replaced: the limits are worked out again. */
    public void stopTransfers() {
        checkThrottling();
    }

    public void resumeTransfers() {
        transfersStopped = false;
        if (storage != null) {
            storage.setUploadBandwidth(getUploadLimit());
            storage.setDownloadBandwidth(getDownloadLimit());
        }
    }

    /** Applies the limits of the schedule interval that holds the current time, else the default ones, unless transfers are stopped. */
    public void checkThrottling() {
        if (!transfersStopped && storage != null) {
            LocalDateTime now = LocalDateTime.now();
            storage.setUploadBandwidth(scheduledLimit(zalnetiaSettings.getUploadThrottleSchedule(), now, getUploadLimit()));
            storage.setDownloadBandwidth(scheduledLimit(zalnetiaSettings.getDownloadThrottleSchedule(), now, getDownloadLimit()));
        }
    }

    /** The rate of the day's interval that holds the time (no times: the whole day), else the default. */
    static long scheduledLimit(Map<String, List<ScheduleEntry>> schedule, LocalDateTime time, long defaultLimit) {
        for (ScheduleEntry entry : schedule.getOrDefault(FeWeekDay.fromDayOfWeek(time.getDayOfWeek()).getValue(), List.of())) {
            try {
                if (entry.getStartTime().isEmpty() || entry.getEndTime().isEmpty() || LocalTimeUtil.isBetween(time.toLocalTime(),
                        LocalTimeUtil.parseTime(entry.getStartTime()), LocalTimeUtil.parseTime(entry.getEndTime()))) {
                    return entry.getThrottleValue();
                }
            } catch (ParseException e) {
                Loggers.systemLogger.warn("Throttling interval skipped: {}", e.getMessage());
            }
        }
        return defaultLimit;
    }

    public void applyProxy(ProxyConfig proxy) {
        if (fileSync != null) {
            fileSync.updateProxyConfig(proxy);
        }
        if (storage != null) {
            storage.setProxySettings(proxy);
        }
    }

    public void setOnPremProxy(String nodeId, ProxyConfig proxy) {
        Loggers.systemLogger.info("Proxy of on-prem node {} changed", nodeId);
    }

    public boolean isAsyncWriteEnabled() {
        return zalnetiaSettings.isS3ReuseRetryData();
    }

    public boolean isTruncateOnAbort() {
        return false; // the S3 abort would truncate to its lease id: a failed PUT drops its own version (S3ObjectUtils)
    }

    public long retryDelayMillis() {
        return 1000L;
    }

    // ---- metadata upkeep ---------------------------------------------------------------------

    /** Writes the last access times the volumes' namespaces buffered for their fragments. */
    public void flushLastAccessTimes() {
        for (DirectoryNamespace namespace : directoryService == null ? List.<DirectoryNamespace>of() : directoryService.getNamespaces()) {
            namespace.getMetadataStore().clearDownloadQueue();
        }
    }

    public void downloadPendingFragments() {
        if (directoryService != null) {
            directoryService.downloadPendingFragments();
        }
    }

    public void notifyChanged() {
        Loggers.systemLogger.debug("Cache settings changed");
        zalnetiaSettings.savePrivateUserConfig();
    }

    public void notifyVolumesChanged() {
        Loggers.systemLogger.debug("Volumes changed");
    }

    public void refreshMounts() {
        refresh();
    }

    public void ensureOnline() {
        if (!running) {
            throw new IllegalStateException("file system is not running");
        }
    }

    public void verifyVolume(String path) throws OutdatedMetadataError {
        ensureOnline();
    }

    public void checkPathsAccessible(List<String> paths) {
        for (String path : paths) {
            if (isVolumeNotAccessible(path, RequestOrigin.FE)) {
                throw new IllegalStateException("volume not accessible: " + path);
            }
        }
    }

    /** Whether the user may not roll back the volume of the namespace id (no rollback action). */
    public boolean isRestricted(String namespaceId) {
        return volumePermissions.allowsRollback(namespaceId);
    }

    /** An S3 request on a path of the bucket is refused while the bucket's volume is not accessible. */
    public boolean isAccessDenied(DirectoryNamespace bucket, String path) {
        return bucket == null || isVolumeNotAccessible(path, RequestOrigin.S3);
    }

    public boolean isArchived(String bucketName) {
        return isVolumeNotAccessible(bucketName, RequestOrigin.S3);
    }

    public boolean isLocked(String bucketName) {
        Volume volume = getVolumeByName(bucketName);
        return volume != null && isAirGapEnabled(volume.getVolumeId());
    }

    /** S3 reads of a path of the bucket are refused while the core is stopped or the bucket's volume is not accessible. */
    public boolean isSuspended(String bucketName) {
        return !running || isVolumeNotAccessible(bucketName, RequestOrigin.S3);
    }

    public boolean isS3Supported() {
        return true;
    }

    public List<String> scheduledJobIds(String volumeId) {
        String volumeName = getVolumeName(volumeId);
        List<String> ids = new ArrayList<>();
        if (fileSync != null && volumeName != null) {
            for (JobConfig job : fileSync.listJobs()) {
                if (job.getSourcePath() != null && volumeNameOf(job.getSourcePath()).equals(volumeName)) {
                    ids.add(job.getId());
                }
            }
        }
        return ids;
    }

    public boolean hasNoSecurityDescriptor(FileNode node) {
        var xattrs = node.getXAttrs();
        return xattrs == null || !xattrs.containsKey(ZalnetiaXAttrs.WINFSP_SECURITY_DESCRIPTOR.getKey());
    }


    // ---- caches ------------------------------------------------------------------------------

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public List<CacheInstance> listCacheEntries() {
        return cacheManager.getCaches();
    }

    public List<CacheInstance> listCacheLocations() {
        return cacheManager.getCaches();
    }

    public CacheInstance getCacheEntry(String id) {
        return cacheManager.findCacheById(id);
    }

    public List<io.zalnetia.core.rocksdb.repository.cache.BlockMetadata> listCacheRepositories() {
        return cacheManager.getRecoveryRecords();
    }

    /** A local cache folder; the mount point and the volume names may not be used for it. */
    public CacheDiskLocation createDefaultLocation(Path dir, Path mountPoint, Set<String> volumeNames) throws UserErrorWithDetail {
        return cacheManager.createLocalCache(dir, mountPoint, volumeNames, false);
    }

    public CacheDiskLocation createLocationFromPath(Path dir, Path mountPoint, Set<String> volumeNames, boolean createIfMissing)
            throws UserErrorWithDetail {
        return createIfMissing || Files.isDirectory(dir)
                ? cacheManager.createLocalCache(dir, mountPoint, volumeNames, createIfMissing)
                : cacheManager.recoverLocalCache(dir, mountPoint, volumeNames);
    }

    /** Cleans every cache of the blocks that are already stored in the cloud. */
    public void clearCache() {
        for (CacheInstance cache : cacheManager.getCaches()) {
            cacheManager.scheduleCleanup(cache, null);
        }
    }

    // ---- rollback, history and volume settings -----------------------------------------------

    public void setRollbackService(RollbackService rollbackService) {
        this.rollbackService = rollbackService;
    }

    public List<RollbackInfo> listAvailabilityForNode(String volumeId) throws ZalnetiaException {
        return rollbackService.listRollbacks(volumeId);
    }

    public NavigableMap<Instant, Long> getHistoryRange(String volumeName, Range<Instant> range) {
        return storeFor("/" + volumeName).getContext().getTimestampsInRange(range);
    }

    /** Volume names with their ids. */
    public Map<String, String> getVolumeProperties() {
        Map<String, String> properties = new TreeMap<>();
        for (Volume volume : getVolumes()) {
            properties.put(volume.getName(), volume.getVolumeId());
        }
        return properties;
    }

    public List<OnPremNode> listPrivateNodes() {
        return volumeManager == null ? List.of() : volumeManager.getOnPremNodes();
    }

    /**
     * A volume's accessibility changes only through the second factor: the change waits as a
     * pending operation, whose id and method the DetailedException carries to the caller.
     */
    public void setVolumeAccessibility(String volumeId, VolumeAccessibilityType type) throws OtpException, AccessibilityException, DetailedException {
        if (getVolumeConfigurations().getVolume(volumeId).isEmpty()) {
            throw new AccessibilityException(volumeId);
        }
        throw pendingOperation(new SetVolumeAccessibility(this, volumeId, type, dataPlane), App2FAOperationEnum.SET_AIR_GAP);
    }

    public void setAnalyticsService(AnalyticsService analytics) {
        this.analytics = analytics;
    }

    public AnalyticsService getAnalyticsService() {
        return analytics;
    }

    // ---- file data ---------------------------------------------------------------------------
    // A file's content is held in blocks of its version's block size, in the block cache: each
    // open file holds the inode's cache file from the FileEventNotifier, written blocks get a new
    // block version, and a closed written file's blocks are flushed, recorded on its current
    // version and queued for upload.

    private OpenFile handle(long handle, String path) throws InvalidFileHandleException {
        OpenFile open = openFiles.get(handle);
        if (open == null || !open.path().equals(path)) {
            throw new InvalidFileHandleException(path);
        }
        return open;
    }

    /**
     * The metadata that holds the path: a volume's namespace for "/volume/...", registered with
     * the directory service under the volume's name; the core's own (the root) otherwise. Paths
     * stay whole, since a volume's namespace has its root at "/volume".
     */
    private MetadataManager storeFor(String path) {
        String volume = volumeNameOf(path);
        DirectoryNamespace namespace = volume.isEmpty() || directoryService == null ? null : directoryService.getNamespaceByName(volume);
        return namespace != null ? namespace.getMetadataStore() : metadata;
    }

    private MetadataManager storeOf(FileNode node) {
        return node.getNamespace() != null && node.getNamespace().getMetadataStore() != null ? node.getNamespace().getMetadataStore() : metadata;
    }

    private DirectoryNamespace namespaceOf(FileNode node) {
        return node.getNamespace() != null ? node.getNamespace() : metadata.getContext();
    }

    /** The volume whose cache context holds the node's blocks; the core's own namespace has no id. */
    private String volumeIdOf(FileNode node) {
        String id = namespaceOf(node).getNamespaceId();
        return id != null ? id : LOCAL_VOLUME;
    }

    /** A new block version: from the namespace's counter, or the core's for its own namespace. */
    private long nextBlockVersion(FileNode node) {
        DirectoryNamespace namespace = namespaceOf(node);
        return namespace.getNamespaceId() != null ? namespace.getVersion() : localVersions.incrementAndGet();
    }

    /**
     * The cache file of the inode of the node's current version, registering the cache context of
     * its volume the first time.
     */
    private CacheFile openCacheFile(FileNode node) throws IOException {
        String volumeId = volumeIdOf(node);
        if (notifier.getNodeCache().getIfPresent(volumeId) == null) {
            SecretKey key = namespaceOf(node).getSyncKey();
            cacheManager.putKey(volumeId, key != null ? key : localKey);
        }
        try {
            FileVersion version = node.getCurrentVersion();
            return notifier.openCacheFile(version != null ? version.getInodeNumber() : node.getInode(), volumeId);
        } catch (InconsistentVolumeListException e) {
            throw new IOException(e);
        }
    }

    /** The version whose blocks hold the content; a file without history gets its first one. */
    private static FileVersion contentVersion(FileNode node) {
        if (node.getCurrentVersion() == null) {
            node.setHistory(new FileHistory(node.getInode(), System.currentTimeMillis(), node.getMetadata().getSize(), (short) 0));
        }
        return node.getCurrentVersion();
    }

    private static int blockSizeOf(FileNode node) {
        FileVersion version = node.getCurrentVersion();
        return version != null && version.getBlockSize() > 0 ? version.getBlockSize() : FileVersion.DEFAULT_BLOCK_SIZE;
    }

    /** The cached block at index for reading; null for a block the file never wrote (a hole). */
    private String readableBlock(OpenFile open, int index) throws IOException {
        return readableBlock(open, index, null);
    }

    /** older: a version other than the current one, read by its own block names. */
    private String readableBlock(OpenFile open, int index, FileVersion older) throws IOException {
        String key = older == null ? open.file().getBlockKey(index) : null;
        if (key != null) {
            return key;
        }
        FileVersion version = older != null ? older : open.node().getCurrentVersion();
        BlockMetadata block = version == null ? null : version.getBlocks().get(index);
        return block == null ? null : loadBlock(open, index, block);
    }

    /** Loads the stored block into the open file's cache, from the cloud when it is no longer cached. */
    private String loadBlock(OpenFile open, int index, BlockMetadata block) throws IOException {
        String name = BlockVersionId.formatVersionId(block.getObjectInode(), index, block.getVersion());
        // one fetch at a time per file: a concurrent read would load the new record's half-written cache file
        synchronized (open.file()) {
            if (!notifier.loadBlock(open.file(), name) && !fetchBlock(open, index, block, name)) {
                throw new IOException("Block " + name + " is not in the cache");
            }
        }
        return name;
    }

    /**
     * The key of the inode whose block an aggregated object was made for, from the file that holds it; null when none does.
     * That file may be in a fragment not read yet in this session (a folder kept in fragments of its own): they are read first.
     */
    private SecretKey firstBlockKey(FileNode node, io.zalnetia.AggregationKey packed) {
        long inode = BlockVersionId.parseVersionId(packed.getVersionId()).getInode();
        for (int round = 0; ; round++) {
            try {
                return (node.isInodeValid(inode) ? node : directoryService.getFileNode(volumeIdOf(node), inode)).getInodeKey(inode);
            } catch (MetadataNotFoundException e) {
                if (round > 0) {
                    return null;
                }
                for (var fragments : storeOf(node).getFragmentIndex().getFragmentsByType().values()) {
                    List.copyOf(fragments).stream().filter(f -> !f.isDownloaded()).forEach(storeOf(node)::ensureFragmentDownloaded);
                }
            }
        }
    }

    /** Downloads an uploaded block that is no longer cached into a new cache entry of the open file. */
    private boolean fetchBlock(OpenFile open, int index, BlockMetadata block, String name) throws IOException {
        FileNode node = open.node();
        if (!block.isInCloud()) {
            return false;
        }
        Result result;
        // A packed block is read from its aggregated object, whose record keeps the key and upload mode.
        io.zalnetia.AggregationKey packed = block.getAggregation() == null ? null : io.zalnetia.AggregationKey.parse(block.getAggregationKey());
        try {
            var object = packed == null ? null : storeOf(node).getRepository().findBlockAggregation(packed);
            // The namespace DB, and with it that record, is made anew at each start: the object was
            // made with the key of the inode of its first block, in the upload mode of single blocks.
            SecretKey objectKey = object != null ? object.getSecretKey() : packed == null ? null : firstBlockKey(node, packed);
            if (packed != null && objectKey == null) {
                throw new IOException("Block " + name + " has no aggregated object " + packed);
            }
            result = storage.downloadDataSync(packed == null
                    ? new ObjectDescriptor(true, volumeIdOf(node), BlockVersionId.formatBlockId(block.getObjectInode(), index), node.getInodeKey(block.getObjectInode()), block, false, block.getUploadMode())
                    : new ObjectDescriptor(true, volumeIdOf(node), packed.getVersionId(), objectKey, block, true,
                            object != null ? object.getUploadMode() : block.getUploadMode() != null ? block.getUploadMode() : UploadMode.getDefault()));
        } catch (DownloadQuotaExceededException | io.zalnetia.DetailedException e) {
            throw new IOException(e);
        }
        if (!result.isOk()) {
            throw new IOException("Block " + name + " could not be downloaded: " + result.getType());
        }
        // cut at the aligned size the object holds (a tail below 16 bytes takes 16, as in a single-block
        // object), since the cache encrypts a page of under 16 bytes in a way its reads don't undo
        byte[] data = packed == null ? result.getData() : java.util.Arrays.copyOfRange(result.getData(), (int) block.getOffset(),
                (int) block.getOffset() + io.zalnetia.common.util.CommonUtils.alignTo16Bytes((int) block.getSize()));
        try {
            CacheEntry entry = notifier.createCacheEntry(block.getObjectInode(), name, notifier.allocateCache(data.length), volumeIdOf(node));
            open.file().loadBlock(index, data, entry, true);
            // Its record keeps the size, so a later open reads it back; it is not dirty: it is in the cloud.
            blockCache.updateBlockRecordSize(entry, entry.getRefCount());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot allocate block " + name, e);
        }
        return true;
    }

    /**
     * The block at index for writing: the first write of an open gives the block a new version,
     * copied from the stored one when there is one.
     */
    private String writableBlock(OpenFile open, int index, int blockSize) throws IOException {
        if (open.written().contains(index)) {
            return open.file().getBlockKey(index);
        }
        FileNode node = open.node();
        if (open.written().isEmpty()) {
            // a version moved to its own inode takes copies of the blocks it kept from the older one
            // (read and written again: the cache enciphers each block by its inode)
            for (Map.Entry<Integer, BlockMetadata> kept : ownInode(open).entrySet()) {
                String from = loadBlock(open, kept.getKey(), kept.getValue());
                int size = open.file().getBlockSize(from);
                DataBuffer data = new DataBuffer(new byte[size], size);
                open.file().readBlock(0, size, data, 0, from);
                String key = writableBlock(open, kept.getKey(), blockSize, kept.getValue(), null);
                open.file().updateBlockSize(key, kept.getKey(), 0, size);
                open.file().writeBlock(key, kept.getKey(), 0, size, data, 0, size);
            }
            if (open.written().contains(index)) {
                return open.file().getBlockKey(index);
            }
        }
        String oldKey = readableBlock(open, index);
        return writableBlock(open, index, blockSize, oldKey == null ? null : node.getCurrentVersion().getBlocks().get(index), oldKey);
    }

    /** A new version of the block at index in the open file, copied from oldKey when there is one. */
    private String writableBlock(OpenFile open, int index, int blockSize, BlockMetadata old, String oldKey) throws IOException {
        FileNode node = open.node();
        long version = nextBlockVersion(node);
        String name = BlockVersionId.formatVersionId(open.file().getFileId(), index, version);
        try {
            CacheInstance cache = notifier.allocateCache(blockSize);
            CacheEntry entry = notifier.createCacheEntry(open.file().getFileId(), name, cache, volumeIdOf(node));
            // No old block: a key that names no block of the file (its block map takes no null key).
            open.file().replaceBlock(index, version, entry, old == null ? 0 : old.getFlags(), oldKey == null ? "" : oldKey);
            // the cache took room for a whole block; it counts the bytes copied in, and the writes add theirs
            cache.adjustDiskUsed(open.file().getBlockSize(name) - blockSize);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot allocate block " + name, e);
        }
        open.written().add(index);
        return name;
    }

    /**
     * Before the first write of a lease: a version that shares its inode with another version gets
     * an inode of its own, mapped to the node, so that its blocks go to objects that no other
     * version names (the nodes keep one object per inode and block index). The lease then writes
     * through the cache file of the version's inode. Returns the blocks the version held, which it
     * no longer owns in the shared inode: the caller writes copies of them under the new one.
     */
    private Map<Integer, BlockMetadata> ownInode(OpenFile open) throws IOException {
        FileNode node = open.node();
        DirectoryNamespace namespace = namespaceOf(node);
        FileVersion version;
        Map<Integer, BlockMetadata> kept = Map.of();
        synchronized (node.lock) {
            version = contentVersion(node);
            FileHistory history = node.getHistory();
            if (namespace.getNamespaceId() != null
                    && history.versionsOfInode(version.getInodeNumber()).length > 1) {
                kept = new TreeMap<>(version.getBlocks());
                long inode = namespace.getVersion();
                storeOf(node).getRepository().putInodeKeyPair(new io.zalnetia.core.rocksdb.repository.metadata.CacheValue(inode, node.getInode()));
                history.removeVersion(version);
                version.setInode(new io.zalnetia.core.rocksdb.repository.metadata.Inode(inode));
                history.addVersion(version);
            }
        }
        followVersion(open);
        return kept;
    }

    /** The lease writes on through the cache file of the inode of the node's current version, which another lease may have changed. */
    private void followVersion(OpenFile open) throws IOException {
        FileVersion version = open.node().getCurrentVersion();
        if (version != null && open.file().getFileId() != version.getInodeNumber()) {
            notifier.releaseCacheFile(open.cache().getAndSet(openCacheFile(open.node())));
        }
    }

    public ObjectStreamLease openFile(String path, FileNode node, boolean readOnly, RequestOrigin origin)
            throws MetadataNotFoundException, OperationNotAllowedException, AccountSuspendedException, IOException, NoInternetConnectionException, OutdatedMetadataError {
        FileNode opened = node != null ? node : getNode(path, origin);
        if (opened.isDirectory()) {
            throw OperationNotAllowedException.forMountPointWrite();
        }
        if (!readOnly) {
            checkModifiable(path);
            // an immutable file takes no write; an append-only one is opened
            if (immutability != null && immutability.getModifyMode(opened) == io.zalnetia.core.rocksdb.repository.immutability.ModifyMode.IMMUTABLE && !overUnlockedVersion(opened)) {
                throw OperationNotAllowedException.forImmutableModify(opened);
            }
        }
        CacheFile file = openCacheFile(opened);
        long id = nextHandle.getAndIncrement();
        // the leases of one file write into the same blocks: they share its written set, which their writes and commits hold
        synchronized (opened.lock) {
            Set<Integer> written = openFiles.values().stream().filter(o -> o.node() == opened).findFirst().map(OpenFile::written).orElseGet(ConcurrentHashMap::newKeySet);
            openFiles.put(id, new OpenFile(path, opened, readOnly, new java.util.concurrent.atomic.AtomicReference<>(file), written));
        }
        return new ObjectStreamLease(id, opened);
    }

    public ObjectStreamLease openHandle(String path, FileNode node, boolean writing, RequestOrigin origin)
            throws MetadataNotFoundException, OperationNotAllowedException, AccountSuspendedException, IOException, NoInternetConnectionException, OutdatedMetadataError {
        return openFile(path, node, !writing, origin);
    }

    public ObjectStreamLease open(String path, FileNode node, boolean writing, RequestOrigin origin, OpenOptions options)
            throws MetadataNotFoundException, OperationNotAllowedException, IOException, AccountSuspendedException,
            NoInternetConnectionException, OutdatedMetadataError {
        if (node == null && options.create() && !exists(path)) {
            try {
                node = createFile(path, 0100644L, System.currentTimeMillis(), origin);
            } catch (RetryException e) {
                throw new MetadataNotFoundException(FileNode.getParentPath(path));
            } catch (NoLockAvailableException e) {
                throw new IOException(e);
            } catch (NotADirectoryException e) {
                throw new MetadataNotFoundException(FileNode.getParentPath(path));
            }
        }
        return openFile(path, node, options.readOnly() && !writing, origin);
    }

    /**
     * Flushes the blocks written through the file's leases, records them on the file's current version,
     * queues them for upload and saves the node.
     */
    private void commitBlocks(OpenFile open) throws IOException {
        // its first write made the older content a version (see write)
        synchronized (open.written()) {
            followVersion(open);
            commitBlocks(open, false, false);
            // saved under the lock too: another handle's write may add a version to the history it reads
            saveNode(open.node());
        }
    }

    /**
     * parts: the blocks hold multipart parts, which lie past the size until the upload completes.
     * versioned: the commit may make the older content a version; an S3 write goes into the
     * version its PUT's truncate started.
     */
    private void commitBlocks(OpenFile open, boolean parts, boolean versioned) throws IOException {
        if (open.written().isEmpty()) {
            return;
        }
        FileNode node = open.node();
        Map<Integer, BlockMetadata> synced;
        try {
            synced = open.file().syncBlocks(null);
        } catch (BlockMappingException e) {
            throw new IOException("Cannot flush the blocks of " + open.path(), e);
        }
        // one commit at a time records its blocks on the version (an upload's parts commit in parallel)
        synchronized (node.lock) {
            // a modified file's older content becomes a version first, as the volume's versioning says
            contentVersion(node);
            if (versioned && directoryService != null) directoryService.getVersionCalc().computeFileSize(node, node.getMetadata().getSize(), false);
            FileVersion version = contentVersion(node);
            if (version.getInode().getKey() == null) {
                // The file's blocks go to the cloud encrypted with its own data key, made on its first write.
                version.getInode().setKey(AesEncryption.generateKey());
            }
            Map<Integer, BlockMetadata> blocks = new TreeMap<>(version.getBlocks());
            String volumeId = volumeIdOf(node);
            for (int index : open.written()) {
                BlockMetadata block = synced.get(index);
                if (block == null) {
                    continue;
                }
                String name = BlockVersionId.formatVersionId(open.file().getFileId(), index, block.getVersion());
                notifier.completeBlock(open.file().getBlockSource(name));
                // Recorded with the inode whose object holds it and its index; its version and index tell it apart in the inode.
                blocks.put(index, new BlockMetadata(open.file().getFileId(), (short) index, block.getVersion(), block.getFlags(),
                        open.file().getBlockSize(name), null));
                uploadQueue.enqueue(new BlockInfo(name, volumeId, block.getFlags(), open.file().getBlockSize(name), version.getVmtime()));
            }
            long size = node.getMetadata().getSize();
            int blockSize = blockSizeOf(node);
            if (!parts) {
                blocks.keySet().removeIf(index -> (long) index * blockSize >= size);
            }
            version.setBlocks(blocks);
            version.setSize(size);
            open.written().clear();
        }
        saveNode(node);
    }

    /** Closes the lease; false when the handle was not open. */
    public boolean closeFile(String path, boolean readOnly, long handle, RequestOrigin origin) {
        OpenFile open = openFiles.remove(handle);
        if (open == null) {
            return false;
        }
        try {
            if (!open.readOnly()) {
                commitBlocks(open);
                publish(open.node().getInode(), FileEventType.UPLOAD_FINISHED);
            }
        } catch (IOException e) {
            Loggers.systemLogger.error("Cannot commit the blocks of {}", path, e);
        } finally {
            notifier.releaseCacheFile(open.file());
        }
        return true;
    }

    public int release(String path, boolean forReading, long handle, RequestOrigin origin) throws AccountSuspendedException, IOException, MetadataNotFoundException, NoInternetConnectionException, OperationNotAllowedException, OutdatedMetadataError {
        closeFile(path, forReading, handle, origin);
        return 0;
    }

    public int read(String path, DataBuffer buffer, long offset, long handle, RequestOrigin origin)
            throws IOException, InvalidFileHandleException, AccountSuspendedException, DownloadQuotaExceededException, GenericUserException, InvalidArchivalStateException, InvalidNamespaceException, MetadataNotFoundException, NoInternetConnectionException, OperationNotAllowedException, OutdatedMetadataError, StorageLimitExceededException {
        return read(path, buffer, offset, handle, origin, null);
    }

    /** Reads the given version of the file (an S3 GET ?versionId); null or the current one reads the file as it is. */
    public int read(String path, DataBuffer buffer, long offset, long handle, RequestOrigin origin, FileVersion version)
            throws IOException, InvalidFileHandleException, AccountSuspendedException, DownloadQuotaExceededException, GenericUserException, InvalidArchivalStateException, InvalidNamespaceException, MetadataNotFoundException, NoInternetConnectionException, OperationNotAllowedException, OutdatedMetadataError, StorageLimitExceededException {
        OpenFile open = handle(handle, path);
        FileVersion current = open.node().getCurrentVersion();
        FileVersion older = version == null || current == null || (version.getInodeNumber() == current.getInodeNumber()
                && version.getVersionNumber() == current.getVersionNumber()) ? null : version;
        long size = older != null ? older.getSize() : open.node().getMetadata().getSize();
        if (offset >= size) {
            return 0;
        }
        int length = (int) Math.min(buffer.getLength(), size - offset);
        int blockSize = blockSizeOf(open.node());
        // A completed multipart upload: each part's blocks start at the offsets completing placed them.
        NavigableSet<BlockOffsetInfo> parts = open.node().getPartOffsets(older != null ? older : current);
        int done = 0;
        while (done < length) {
            long position = offset + done;
            int index = (int) (position / blockSize);
            int inBlock = (int) (position % blockSize);
            int count = Math.min(length - done, blockSize - inBlock);
            if (parts != null && !parts.isEmpty()) {
                BlockOffsetInfo at = parts.floor(new BlockOffsetInfo(position));
                BlockOffsetInfo next = parts.higher(at);
                index = at.getBlockNumber();
                inBlock = (int) (position - at.getOffset());
                count = (int) Math.min(length - done, (next == null ? size : next.getOffset()) - position);
            }
            open.file().readBlock(inBlock, count, buffer, done, readableBlock(open, index, older));
            done += count;
        }
        return length;
    }

    private void writeData(OpenFile open, DataBuffer buffer, long offset, long length) throws IOException {
        writeData(open, buffer, offset, length, null);
    }

    /**
     * The block a multipart part's block goes to: the upload's counter gives each block of each
     * part one of its own, and completing the upload places them in the file.
     */
    private static int partBlock(SequenceTracker part, int partIndex) {
        if (part.getHistory().isEmpty() || part.getCurrent() != partIndex) {
            part.update(partIndex, part.nextValue());
        }
        return part.getLastRecorded();
    }

    private void writeData(OpenFile open, DataBuffer buffer, long offset, long length, SequenceTracker part) throws IOException {
        DiskSpaceMonitor.checkFreeSpace();
        FileNode node = open.node();
        int count = (int) Math.min(length, buffer.getLength());
        int blockSize = blockSizeOf(node);
        int done = 0;
        while (done < count) {
            long position = offset + done;
            int index = part == null ? (int) (position / blockSize) : partBlock(part, (int) (position / blockSize));
            int inBlock = (int) (position % blockSize);
            int chunk = Math.min(count - done, blockSize - inBlock);
            String key = writableBlock(open, index, blockSize);
            int before = open.file().getBlockSize(key);
            int grown = Math.max(0, inBlock + chunk - before);
            open.file().updateBlockSize(key, index, before, grown);
            open.file().writeBlock(key, index, inBlock, chunk, buffer, done, grown);
            done += chunk;
        }
        var meta = node.getMetadata();
        if (part == null && offset + count > meta.getSize()) {
            node.setDataSize(offset + count);
        }
        node.setModified(Instant.now(), true);
        pendingUploads.put(node.getInode(), open.file().getFileId());
    }

    public void write(String path, DataBuffer buffer, long offset, RequestOrigin origin, long handle)
            throws IOException, InvalidFileHandleException, OperationNotAllowedException, AccountSuspendedException, DownloadQuotaExceededException, GenericUserException, InvalidArchivalStateException, InvalidNamespaceException, MetadataNotFoundException, NoInternetConnectionException, NoLockAvailableException, OutdatedMetadataError, StorageLimitExceededException {
        OpenFile open = handle(handle, path);
        if (open.readOnly()) {
            throw OperationNotAllowedException.forNoWritePermission(path);
        }
        // one write or flush of the file at a time, by any of its handles (the mount's come on threads of their own): a write
        // into a block a flush has synced and not yet recorded would raise its size past its cache file
        synchronized (open.written()) {
            followVersion(open);
            if (open.written().isEmpty() && directoryService != null) {
                // a modified file's older content becomes a version, as the volume's versioning says,
                // before the blocks are written, so that they are named by the version's own inode
                FileNode node = open.node();
                synchronized (node.lock) {
                    contentVersion(node);
                    directoryService.getVersionCalc().computeFileSize(node, node.getMetadata().getSize(), false);
                }
            }
            writeData(open, buffer, offset, buffer.getLength());
        }
    }

    public void writeBuffer(String path, DataBuffer buffer, long offset, RequestOrigin origin, long handle) throws AccountSuspendedException, DownloadQuotaExceededException, GenericUserException, IOException, InvalidArchivalStateException, InvalidFileHandleException, InvalidNamespaceException, MetadataNotFoundException, NoInternetConnectionException, NoLockAvailableException, OperationNotAllowedException, OutdatedMetadataError, StorageLimitExceededException {
        write(path, buffer, offset, origin, handle);
    }

    /** Writes length bytes at offset by path, without a handle (the S3 side). */
    public void write(String path, DataBuffer buffer, long offset, RequestOrigin origin, long length, int priority,
            SequenceTracker sequenceTracker) throws IOException, MetadataNotFoundException, OperationNotAllowedException, AccountSuspendedException, DownloadQuotaExceededException, GenericUserException, InconsistentVolumeListException, InvalidArchivalStateException, InvalidFileHandleException, NoInternetConnectionException, NoLockAvailableException, OutdatedMetadataError, StorageLimitExceededException {
        checkModifiable(path);
        OpenFile open = openInternal(path, getNode(path, origin));
        try {
            // A multipart part (with its upload's tracker) counts the bytes of the buffer.
            writeData(open, buffer, offset, sequenceTracker == null ? length : buffer.getLength(), sequenceTracker);
            commitBlocks(open, sequenceTracker != null, false);
        } finally {
            notifier.releaseCacheFile(open.file());
        }
    }

    /** An open of the file that no handle names, for the changes made by path. */
    private OpenFile openInternal(String path, FileNode node) throws IOException {
        return new OpenFile(path, node, false, new java.util.concurrent.atomic.AtomicReference<>(openCacheFile(node)), ConcurrentHashMap.newKeySet());
    }

    public void writeWithPriority(String path, DataBuffer buffer, long offset, RequestOrigin origin, long length,
            int priority) throws IOException, MetadataNotFoundException, OperationNotAllowedException, AccountSuspendedException, DownloadQuotaExceededException, GenericUserException, InconsistentVolumeListException, InvalidArchivalStateException, InvalidFileHandleException, NoInternetConnectionException, NoLockAvailableException, OutdatedMetadataError, StorageLimitExceededException {
        write(path, buffer, offset, origin, length, priority, null);
    }

    /** Sets the size: blocks past the end are dropped and the last one is cut or zero-filled. */
    private FileNode resize(String path, long size, RequestOrigin origin) throws IOException,
            MetadataNotFoundException, OperationNotAllowedException {
        return resize(path, size, origin, false);
    }

    /** newVersion: the content starts a new version here (an S3 PUT), the current one keeps its blocks and size. */
    private FileNode resize(String path, long size, RequestOrigin origin, boolean newVersion) throws IOException,
            MetadataNotFoundException, OperationNotAllowedException {
        checkModifiable(path);
        FileNode node = getNode(path, origin);
        if (immutability != null && immutability.getModifyMode(node) != io.zalnetia.core.rocksdb.repository.immutability.ModifyMode.EDIT && !overUnlockedVersion(node)) {
            throw OperationNotAllowedException.forImmutableModify(node);
        }
        // a truncate of a file open with writes (an ftruncate) goes into their blocks and version: their close commits it
        OpenFile lease = openFiles.values().stream().filter(o -> o.node() == node && !o.written().isEmpty()).findFirst().orElse(null);
        OpenFile open = lease == null ? openInternal(path, node) : new OpenFile(path, node, false, new java.util.concurrent.atomic.AtomicReference<>(openCacheFile(node)), lease.written());
        try {
            int blockSize = blockSizeOf(node);
            long oldSize = node.getMetadata().getSize();
            if (directoryService != null && lease == null) {
                // any truncate (a FUSE overwrite too) changes the content: the older one may become a version first,
                // as the bucket's versioning says for an S3 PUT
                contentVersion(node);
                directoryService.getVersionCalc().computeFileSize(node, oldSize, newVersion);
            }
            if (size < oldSize) {
                // The block holding the new end is cut there; the cached blocks after it are
                // emptied, so a later write past the end finds zeros and not the old bytes.
                int first = (int) (size / blockSize);
                for (int index = first; index <= (int) ((oldSize - 1) / blockSize); index++) {
                    int keep = index == first ? (int) (size % blockSize) : 0;
                    if (keep > 0 && readableBlock(open, index) != null) {
                        open.file().truncateBlock(writableBlock(open, index, blockSize), index, keep);
                    } else if (keep == 0 && open.file().getBlockKey(index) != null) {
                        // a committed block stays as it is for the versions that hold it: the file just drops it
                        BlockMetadata held = contentVersion(node).getBlocks().get(index);
                        if (held != null && open.file().matchesVersion(index, held.getVersion())) {
                            open.file().discardBlocks(Set.of(index));
                        } else {
                            open.file().truncateBlock(open.file().getBlockKey(index), index, 0);
                        }
                    }
                }
            }
            if (size > oldSize && oldSize % blockSize != 0) {
                int index = (int) (oldSize / blockSize);
                if (readableBlock(open, index) != null) {
                    int from = (int) (oldSize % blockSize);
                    int fill = (int) Math.min(blockSize - from, size - oldSize);
                    writeData(open, new DataBuffer(new byte[fill], fill), oldSize, fill);
                }
            }
            node.getMetadata().setSize(size);
            node.setModified(Instant.now(), true);
            if (lease == null) commitBlocks(open, false, !newVersion);
            FileVersion version = contentVersion(node);
            Map<Integer, BlockMetadata> blocks = new TreeMap<>(version.getBlocks());
            blocks.keySet().removeIf(index -> (long) index * blockSize >= size);
            version.setBlocks(blocks);
            version.setSize(size);
            saveNode(node);
        } finally {
            notifier.releaseCacheFile(open.file());
        }
        return node;
    }

    public int truncate(String path, long size, RequestOrigin origin) throws IOException, MetadataNotFoundException,
            OperationNotAllowedException, AccountSuspendedException, DownloadQuotaExceededException, GenericUserException, InvalidArchivalStateException, InvalidNamespaceException, NoInternetConnectionException, OutdatedMetadataError, StorageLimitExceededException {
        resize(path, size, origin);
        return 0;
    }

    public void truncate(String path, boolean keepVersion, long size, RequestOrigin origin, SequenceTracker tracker)
            throws IOException, MetadataNotFoundException, OperationNotAllowedException, AccountSuspendedException,
            NoInternetConnectionException, GenericUserException, InvalidFileHandleException, OutdatedMetadataError {
        resize(path, size, origin, !keepVersion);
    }

    public FileNode truncateFile(String path, long size, RequestOrigin origin) throws IOException,
            MetadataNotFoundException, OperationNotAllowedException, GenericUserException {
        return resize(path, size, origin);
    }

    public void setSize(String path, long size, RequestOrigin origin) throws IOException, MetadataNotFoundException,
            OperationNotAllowedException, AccountSuspendedException, DownloadQuotaExceededException, GenericUserException, InconsistentVolumeListException, InvalidArchivalStateException, NoInternetConnectionException, OutdatedMetadataError, StorageLimitExceededException {
        resize(path, size, origin);
    }

    /** Sets the size; an allocation-size-only change keeps the content as it is. */
    public FileNode setFileSize(String path, long size, RequestOrigin origin, boolean allocationOnly)
            throws IOException, MetadataNotFoundException, OperationNotAllowedException, GenericUserException {
        return allocationOnly ? getNode(path, origin) : resize(path, size, origin);
    }

    public int readData(String path, DataBuffer buffer, long offset, long handle, RequestOrigin origin) throws AccountSuspendedException, DownloadQuotaExceededException, GenericUserException, IOException, InvalidArchivalStateException, InvalidFileHandleException, InvalidNamespaceException, MetadataNotFoundException, NoInternetConnectionException, OperationNotAllowedException, OutdatedMetadataError, StorageLimitExceededException {
        return read(path, buffer, offset, handle, origin);
    }

    public int flushFile(String path, boolean metadataOnly, long handle, RequestOrigin origin) throws AccountSuspendedException, GenericUserException, IOException, InvalidFileHandleException, MetadataNotFoundException, NoInternetConnectionException, OperationNotAllowedException, OutdatedMetadataError {
        return flush(path, metadataOnly, handle, origin);
    }

    public int flush(String path, boolean metadataOnly, long handle, RequestOrigin origin) throws InvalidFileHandleException, AccountSuspendedException, GenericUserException, IOException, MetadataNotFoundException, NoInternetConnectionException, OperationNotAllowedException, OutdatedMetadataError {
        OpenFile open = handle(handle, path);
        if (!open.readOnly()) {
            commitBlocks(open);
        }
        return 0;
    }


    // ---- S3 data plane -----------------------------------------------------------------------

    private ServiceRegistry serviceRegistry;

    /** The S3 services (multipart uploads, read threads), created on first use. */
    public synchronized ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            serviceRegistry = new ServiceRegistry();
        }
        return serviceRegistry;
    }

    public Volume findBucket(String name) {
        return getVolumeByName(name);
    }

    public boolean hasInterface(Volume volume, String interfaceId) {
        return volume.getInterfaces() != null && volume.getInterfaces().contains(interfaceId);
    }

    public boolean isVolumeAvailable(Volume volume) {
        return isAvailable(volume.getNamespaceId());
    }

    /** The S3 credential with this access key on the volume or, without a volume, on any volume. */
    public S3Credential authenticate(String accessKey, Volume volume) {
        for (Volume candidate : volume != null ? List.of(volume) : getVolumes()) {
            if (candidate.getS3Credentials() != null) {
                for (S3Credential credential : candidate.getS3Credentials()) {
                    if (credential.getAccessKey() != null && credential.getAccessKey().equals(accessKey)) {
                        return credential;
                    }
                }
            }
        }
        return null;
    }

    public List<Volume> getVolumesForAccessKey(String accessKey) {
        return getVolumes().stream()
                .filter(volume -> authenticate(accessKey, volume) != null)
                .toList();
    }

    // ---- services created here and the members their callers reach through the core ----------

    public DirectoryService getDirectoryService() {
        return directoryService;
    }

    public FileEventNotifier getFileEventNotifier() {
        return notifier;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /** A new SMB cache location on the share; the caller registers it as a cache. */
    public CacheDiskLocation createCacheLocation(String host, String domain, String share, String path, String user, String password)
            throws UserErrorWithDetail {
        return cacheManager.createSmbCache(host, domain, share, path, user, password);
    }

    /** An SMB cache location that already holds a cache, as for a recovery or new credentials. */
    public CacheDiskLocation findCacheLocation(String host, String domain, String share, String path, String user, String password)
            throws UserErrorWithDetail {
        return cacheManager.recoverSmbCache(host, domain, share, path, user, password);
    }

    public CacheStatistics getCacheStatistics() {
        return CacheStatistics.of(cacheManager);
    }

    /** The user actions' progress store, which the user actions API queries. */
    public DefaultUserActionApi getDiskStatus() {
        return userActions;
    }

    /** A rehydration recorded before a restart asks the cloud again for the file's blocks; before its volume opens, at the first mount. */
    private void resumeRehydration(String name, Map<String, io.zalnetia.CacheEntry> pending) {
        try {
            rehydrateRecorded(name);
        } catch (MetadataNotFoundException e) {
            pendingRehydrations.put(name, pending);
        } catch (Exception e) {
            Loggers.systemLogger.warn("Rehydration '{}' left pending with {} objects", name, pending.size(), e);
        }
    }

    /** Applies a session's volume set; the first one also starts the file system and S3 interfaces. */
    public void mount(SessionInfo sessionInfo, OperationObserver observer, boolean firstMount, boolean raiseVersionExceptions)
            throws MigrationException, RetryException, NotContainerException, JsonProcessingException, DbInitException, BareException, MountFailedException {
        if (firstMount) {
            // Cache entries of an old durability database are imported once, for the session's volumes.
            CacheMigration.migrateCache(sessionInfo, notifier, settings);
        }
        // No volume is being remounted here, so none matches the mounted-volume id.
        volumeManager.updateVolumes(sessionInfo, observer, "", raiseVersionExceptions);
        for (Volume volume : volumeManager.getVolumes()) {
            SecretKey key = volumeManager.getSecretKey(volume.getNamespaceId());
            if (key != null) {
                cacheManager.putKey(volume.getNamespaceId(), key);
            }
        }
        // blocks queued in an earlier session are uploaded once their volumes' cache folders are known
        uploadQueue.startUploader();
        if (firstMount) {
            // a recovery cut off by a stop goes on once the volumes' cache folders are known
            cacheManager.startPendingRecovery();
            // active syncs write into the volumes, so they resume only once those are registered
            fileSync.startJobs();
            // so do the downloads, deletes and rehydrations a stop cut off: their paths are in the volumes
            userActions.resumeIncompleteOperations();
            for (String name : List.copyOf(pendingRehydrations.keySet())) {
                resumeRehydration(name, pendingRehydrations.remove(name));
            }
        }
        if (firstMount && dataPlane != null) {
            dataPlane.startInterfaces();
        }
    }

    /** A session info fetched again (the ping): the volume set is applied without a new mount. */
    public void onSessionInfoReceived(SessionInfo sessionInfo, OperationObserver observer, boolean firstMount,
            boolean raiseVersionExceptions) throws MigrationException, RetryException, NotContainerException, JsonProcessingException, DbInitException, BareException, MountFailedException {
        mount(sessionInfo, observer, firstMount, raiseVersionExceptions);
    }

    private DirectoryNamespace namespace(String namespaceId) {
        DirectoryNamespace namespace = directoryService.getNamespace(namespaceId);
        if (namespace == null && metadata.getContext().getNamespaceId().equals(namespaceId)) {
            namespace = metadata.getContext();
        }
        return namespace;
    }

    public Long getNextInodeNumber(String namespaceId) {
        DirectoryNamespace namespace = namespace(namespaceId);
        return namespace == null ? null : namespace.getNextSequence();
    }

    public Long getAuxNextInodeNumber(String namespaceId) {
        DirectoryNamespace namespace = namespace(namespaceId);
        return namespace == null ? null : namespace.getSequenceSnapshot();
    }

    public boolean isAirGappedAt(String volumeId, ZonedDateTime time) {
        Volume volume = getVolumeById(volumeId);
        return volume != null && volumeManager != null && volumeManager.isAccessibleAt(volume.getVolumeId(), time);
    }

    /** A namespace whose volume is not accessible now (an air gap) takes no changes from origin. */
    public boolean isNamespaceUnavailable(DirectoryNamespace namespace, RequestOrigin origin) {
        Volume volume = namespace == null ? null : directoryService.getVolumeSettings(namespace.getNamespaceId());
        return volume != null && volumeManager != null && volumeManager.isAccessibleAt(volume.getVolumeId(), ZonedDateTime.now());
    }

    public boolean isDirectoryBlocked(DirectoryNamespace namespace, RequestOrigin origin) {
        return namespace != null && namespace.isReadOnly() || isNamespaceUnavailable(namespace, origin);
    }

    public boolean isPathLocked(String volumeId, String path) {
        return directoryService.isPathLocked(volumeId + ":" + path);
    }

    public void reportJobResult(JobReport report, JobSource source) {
        notifications.sendJobReport(report, source);
    }

    // ---- rehydration of archived blocks (S3) -------------------------------------------------

    private UploadMode uploadModeOf(String volumeId) throws InconsistentVolumeListException {
        UploadMode mode = volumeManager.getUploadMode(volumeId);
        if (mode == null) {
            throw new InconsistentVolumeListException(volumeId);
        }
        return mode;
    }

    /** Asks the cloud to bring every block of the version back from the archive tier. */
    public RehydrationState rehydrate(FileNode node, FileVersion version) throws OperationNotAllowedException,
            NoInternetConnectionException, RehydrateFailedException, OutdatedMetadataError, InconsistentVolumeListException,
            UserErrorWithCauseAndDetail, RehydrateQuotaException {
        String volumeId = volumeIdOf(node);
        UploadMode mode = uploadModeOf(volumeId);
        Map<Integer, BlockMetadata> blocks = version.getBlocks();
        for (Map.Entry<Integer, BlockMetadata> block : blocks.entrySet()) {
            String name = BlockVersionId.formatBlockId(block.getValue().getObjectInode(), block.getKey()); // the key its upload wrote
            Result result = storage.rehydrateDataSync(new StorageKey(name, volumeId, block.getValue(), mode));
            if (result.getType() == Result.Type.NO_INTERNET) {
                throw new NoInternetConnectionException();
            }
            if (!result.isOk()) {
                throw RehydrateFailedException.create();
            }
        }
        return blocks.isEmpty() ? RehydrationState.NOT_EXIST : RehydrationState.IN_PROGRESS;
    }

    /**
     * Asks the cloud for the current version's blocks and keeps, on the path's rehydrate record, those
     * it still rehydrates, by their state; a record with none left is finished.
     */
    private void rehydrateRecorded(String path) throws Exception {
        FileNode node = getNode(path, RequestOrigin.FE);
        FileVersion version = node.getCurrentVersion();
        rehydrate(node, version);
        Map<String, RehydrationStatus> states = new HashMap<>();
        Map<String, io.zalnetia.CacheEntry> settings = new HashMap<>();
        for (Map.Entry<Integer, BlockMetadata> block : version.getBlocks().entrySet()) {
            String name = BlockVersionId.formatBlockId(block.getValue().getObjectInode(), block.getKey());
            Result result = storage.getRehydrationStateSync(new StorageKey(name, volumeIdOf(node), block.getValue(), uploadModeOf(volumeIdOf(node))));
            if (!result.isOk() || result.getCloudObject() == null) {
                throw new FetchRequestErrorException("Cannot read the rehydration state of " + name, null);
            }
            // one in no archive class is read as it is
            if (result.getCloudObject().getState() != RehydrationState.NOT_EXIST) {
                states.put(name, result.getCloudObject());
                settings.put(name, new io.zalnetia.CacheEntry(block.getValue()));
            }
        }
        RehydrateObjectProgress record = (RehydrateObjectProgress) userActions.loadProgress(UserActionProgressType.REHYDRATE_OBJECT, path);
        record.getObjects().keySet().retainAll(states.keySet());
        record.addObjects(states, states.values().stream().allMatch(s -> s.getState() == RehydrationState.COMPLETED), settings);
        if (record.isAllRehydrated()) {
            record.markFinished();
            userActions.removeProgress(record);
        } else {
            userActions.saveProgress(record);
        }
    }

    /**
     * The version's rehydration as its blocks report it: undone while one is undone, in progress
     * while one is, completed (at the latest completion) when all are.
     */
    public RehydrationStatus getRehydrationInfo(FileNode node, FileVersion version) throws FetchRequestErrorException,
            OperationNotAllowedException, OutdatedMetadataError, InconsistentVolumeListException {
        version = version == null ? node.getCurrentVersion() : version; // S3 HEAD without versionId passes null
        if (version.getObjects().isEmpty() || version.hasLocalBlocks() || version.getBlocks().entrySet().stream().allMatch(b ->
                blockCache.hasObjectRecord(CacheEntry.keyOf(volumeIdOf(node), BlockVersionId.formatVersionId(b.getValue().getObjectInode(), b.getKey(), b.getValue().getVersion()))))) {
            return null; // data still in the cache is in no archive class
        }
        String volumeId = volumeIdOf(node);
        UploadMode mode = uploadModeOf(volumeId);
        RehydrationState state = RehydrationState.NOT_EXIST;
        Instant completed = null;
        for (Map.Entry<Integer, BlockMetadata> block : version.getBlocks().entrySet()) {
            String name = BlockVersionId.formatBlockId(block.getValue().getObjectInode(), block.getKey()); // the key its upload wrote
            Result result = storage.getRehydrationStateSync(new StorageKey(name, volumeId, block.getValue(), mode));
            if (!result.isOk() || result.getCloudObject() == null) {
                throw new FetchRequestErrorException("Cannot read the rehydration state of " + name, null);
            }
            RehydrationStatus status = result.getCloudObject();
            if (status.getState() == RehydrationState.UNDONE) {
                return status;
            }
            if (status.getState() == RehydrationState.IN_PROGRESS) {
                state = RehydrationState.IN_PROGRESS;
            } else if (status.getState() == RehydrationState.COMPLETED && state != RehydrationState.IN_PROGRESS) {
                state = RehydrationState.COMPLETED;
                if (status.getTimestamp() != null && (completed == null || status.getTimestamp().isAfter(completed))) {
                    completed = status.getTimestamp();
                }
            }
        }
        return new RehydrationStatus(state, state == RehydrationState.COMPLETED ? completed : null);
    }

    // ---- multipart uploads and object locks (S3) ---------------------------------------------

    /** Drops the blocks that a completed multipart upload no longer holds from the file's cache. */
    public void dropMissingBlocks(String volumeId, long inode, Map<Integer, BlockMetadata> blocks) {
        CacheFile file = notifier.findCacheFile(inode, volumeId);
        if (file != null) {
            file.discardBlocks(blocks.keySet());
        }
    }

    public void updateSizes(FileNode node, long totalLength, long diff) {
        updateNodeSize(node, totalLength, diff);
    }

    /** Writes a version's S3 lock after the immutability permission check on the node's path. */
    public void setObjectLockConfiguration(FileNode node, FileVersion version, ObjectLockConfiguration configuration)
            throws OperationNotAllowedException {
        if (immutability != null) {
            immutability.guardDeletion(node, version, configuration);
            return;
        }
        version.setObjectLockConfiguration(configuration);
        saveNode(node);
    }

    // ---- rollback ------------------------------------------------------------------------------

    /** The namespace's update lock is held in the rollback state until the rollback ends. */
    public void beginRollback(DirectoryNamespace namespace) {
        namespace.enterSyncPhase();
    }

    public void finishRollback(DirectoryNamespace namespace) {
        namespace.exitSyncPhase();
    }

    /** Ends a rollback that began; one that never began leaves the namespace as it is. */
    public void abortRollback(DirectoryNamespace namespace) {
        if (namespace.getUpdateStatus() == NamespaceUpdateLock.Status.ROLLBACKING) {
            namespace.exitSyncPhase();
        }
    }

    /** Reloads the live and trash trees of the namespace from its repository. */
    public void resetNamespace(String namespaceId) {
        DirectoryNamespace namespace = namespace(namespaceId);
        if (namespace != null) {
            namespace.getMetadataStore().loadNamespaceFromDb(FragmentType.LIVE);
            namespace.getMetadataStore().loadNamespaceFromDb(FragmentType.TRASH);
        }
    }

    /** Moves a node (back) into the trash under its former parent and name. */
    public boolean performTrashMove(FileNode node, long parentInode, String name, boolean locked) {
        if (parentInode == -1 || moveBack(node, parentInode, name)) {
            // no earlier place, or back at it: the node goes to the trash as a delete sends it
            try {
                releaseNode(parentInode == -1 ? node.getPath()
                        : storeOf(node).getNodeByInodePath(node.getInode(), null, true, FragmentType.LIVE).getPath(), RequestOrigin.FE);
                return true;
            } catch (MetadataNotFoundException | OperationNotAllowedException | UserErrorWithCauseAndDetail e) {
                Loggers.systemLogger.warn("Cannot send {} to the trash", node.getPath(), e);
                return false;
            }
        }
        return false;
    }

    /** Moves a node back out of the trash, or within live, to its former parent and name. */
    public boolean performRestoreMove(FileNode node, long parentInode, String name, boolean locked) {
        boolean moved = moveBack(node, parentInode, name);
        if (moved && node.getTrashTime() > 0 && restoreProvider != null) {
            // back in live it is no longer deleted, as after a trash restore (else a reload drops it)
            try {
                restoreProvider.completeRestore(node, false);
                saveNode(node);
            } catch (OperationNotAllowedException e) {
                Loggers.systemLogger.warn("Cannot clear the trash time of {}", node.getPath(), e);
            }
        }
        return moved;
    }

    private boolean moveBack(FileNode node, long parentInode, String name) {
        if (parentInode == -1 && node.getTrashTime() > 0) {
            // no earlier place: a node trashed after the date goes back to its path, as a trash restore does;
            // a folder removed since then is made again first, as the trash makes the folders of a deleted path
            MetadataManager store = node.getNamespace().getMetadataStore();
            String parentPath = FileNode.getParentPath(node.getPath());
            FileNode parent = store.getNodeByPath(parentPath, FragmentType.LIVE);
            try {
                parent = parent != null ? parent : store.buildParentPath(FragmentType.LIVE, parentPath);
            } catch (RetryException e) {
                return false;
            }
            return parent != null && moveBetween(node, parent.getInode(), TrashInodes.originalName(node.getName()), FragmentType.LIVE);
        }
        return moveBetween(node, parentInode, name, FragmentType.LIVE);
    }

    private boolean moveBetween(FileNode node, long parentInode, String name, FragmentType target) {
        MetadataManager store = node.getNamespace().getMetadataStore();
        FileNode parent = store.getNodeByInodeType(parentInode, target);
        if (parent == null) {
            return false;
        }
        long currentParent = node.getParentPointer().getParentInode();
        return store.moveNodeBetween(node, parentInode, name, currentParent, parent, target, false, true);
    }

    public void applyVersions(FileNode node, PathVersions versions, boolean save) {
        node.getHistory().applyDelta(versions);
        node.getMetadata().setSize(node.getHistory().getCurrentVersion().getSize());
        if (save) {
            saveNode(node);
        }
    }

    // ---- session: object listing ----------------------------------------------------------------

    /**
     * One page of the live objects under the query's parent path, in name order from the marker
     * in the query's direction, keeping those whose cached and transit states the filters take.
     * The forward marker is the last name of a page that has more after it, the backward one the
     * first name of a page that has some before it.
     */
    public ObjectPage getObject(ObjectListQuery query) throws InternalErrorException, NotContainerException, OperationNotAllowedException {
        String parent = query.getParentId() == null || query.getParentId().isEmpty() ? "/" : query.getParentId();
        NavigableMap<String, FileNode> byName = new TreeMap<>();
        for (FileNode child : storeFor(parent).listChildNodes(parent)) {
            byName.put(child.getName(), child);
        }
        var streamer = new NodeStreamer<FileNode>(byName, nodes -> nodes);
        var filter = new ObjectFilter(query, null);
        int max = query.getMaxElements() == null ? Integer.MAX_VALUE - 1 : query.getMaxElements();
        List<FileNode> nodes = streamer.streamNodes(query)
                .filter(node -> !filter.hasStateFilters() || !filter.matchesState(dataStates(node)))
                .filter(node -> !filter.matchesImmutability(immutability.getImmutabilityState(node).getState()))
                .limit(max + 1L)
                .toList();
        List<FeObject> objects = new ArrayList<>();
        for (FileNode node : nodes.subList(0, Math.min(max, nodes.size()))) {
            objects.add(new FeObject(node.getName(), node.getType().toObjectType(), node.getMetadata().getSize(),
                    node.getLastModificationTime(), null));
        }
        String forward = nodes.size() > max && !objects.isEmpty() ? objects.getLast().getName() : null;
        String backward = !objects.isEmpty() && streamer.streamKeysReversed(query).findAny().isPresent()
                ? objects.getFirst().getName() : null;
        return new ObjectPage(objects, forward, backward);
    }

    /**
     * One page of the trashed objects under the query's parent path, by their names before
     * trashing, keeping those deleted within the query's window and the volume's retention and
     * whose immutability the filter takes. An object's expiry is its deletion plus the retention
     * days of that time.
     */
    public ObjectPage openObject(ObjectListQuery query) throws InternalErrorException, NotContainerException, OperationNotAllowedException, PathAmbiguousException {
        String parent = query.getParentId() == null || query.getParentId().isEmpty() ? "/" : query.getParentId();
        MetadataManager trash = storeFor(parent);
        FileNode folder = trashNodeAt(trash, parent, 0, selections(query.getSelections()), query.getDisambiguationPage());
        if (folder == null) {
            throw new MetadataNotFoundException(parent);
        }
        if (!folder.isDirectory()) {
            throw new NotContainerException(parent);
        }
        NavigableMap<String, FileNode> byName = new TreeMap<>();
        for (var pointer : folder.getChildren().values()) {
            FileNode child = trash.getNodeByInodeType(pointer.getNodeKey(), FragmentType.TRASH);
            if (child != null) {
                // by the trash name: items deleted under the same name are listed each
                byName.put(child.getName(), child);
            }
        }
        String volumeName = volumeNameOf(parent);
        TrashRetentionPolicy retention = volumeName.isEmpty() ? null : folderProvider.findPolicy(volumeName);
        var streamer = new NodeStreamer<FileNode>(byName, nodes -> nodes);
        var filter = new ObjectFilter(query, retention);
        int max = query.getMaxElements() == null ? Integer.MAX_VALUE - 1 : query.getMaxElements();
        List<FileNode> nodes = streamer.streamNodes(query)
                .filter(node -> isListedInTrash(trash, node, filter))
                .filter(node -> !filter.matchesImmutability(immutability.getImmutabilityState(node).getState()))
                .limit(max + 1L)
                .toList();
        List<FeObject> objects = new ArrayList<>();
        for (FileNode node : nodes.subList(0, Math.min(max, nodes.size()))) {
            // a folder that only holds deleted items was not deleted itself: it has no times
            boolean holder = node.getDeletedAt() <= 0;
            Instant expiry = retention == null || holder ? null
                    : Instant.ofEpochMilli(node.getDeletedAt()).plus(retention.getRetentionDaysAt(node.getDeletedAt()), ChronoUnit.DAYS);
            objects.add(new FeObject(TrashInodes.originalName(node.getName()), node.getType().toObjectType(),
                    node.getMetadata().getSize(), holder ? null : Instant.ofEpochMilli(node.getDeletedAt()), expiry));
        }
        // the markers are trash names, as the listing is keyed
        String forward = nodes.size() > max && !objects.isEmpty() ? nodes.get(max - 1).getName() : null;
        String backward = !objects.isEmpty() && streamer.streamKeysReversed(query).findAny().isPresent()
                ? nodes.getFirst().getName() : null;
        return new ObjectPage(objects, forward, backward);
    }

    /**
     * Whether a trash listing shows the node: one deleted within the filter's window and
     * retention, or a folder that was not deleted itself but holds such an item.
     */
    private static boolean isListedInTrash(MetadataManager trash, FileNode node, ObjectFilter filter) {
        if (node.isDeleted()) {
            return false;
        }
        if (node.getDeletedAt() > 0 || !node.isDirectory()) {
            return !filter.isOutsideRetention(node);
        }
        for (var pointer : node.getChildren().values()) {
            FileNode child = trash.getNodeByInodeType(pointer.getNodeKey(), FragmentType.TRASH);
            if (child != null && isListedInTrash(trash, child, filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The trashed node at the path, each segment matched by its name before trashing. A segment
     * that several match takes the next of the selections, the token of a candidate (its place in
     * deletion order, from 1); with none left it fails with a page of the candidates, where a
     * folder that holds deleted items but was not deleted itself has no time.
     */
    private FileNode trashNodeAt(MetadataManager store, String path, int pathIndex, Iterator<Integer> selections, Integer page)
            throws PathAmbiguousException {
        String[] segments = path.split("/");
        FileNode node = store.getNodeByPath(segments.length < 2 ? path : "/" + segments[1], FragmentType.TRASH);
        for (int i = 2; node != null && i < segments.length; i++) {
            String folder = node.getPath();
            List<FileNode> matches = new ArrayList<>();
            for (String name : node.getChildren().keySet()) {
                FileNode child = TrashInodes.originalName(name).equals(segments[i])
                        ? store.getNodeByPath(FileNode.buildPath(folder, name), FragmentType.TRASH) : null;
                if (child != null && !child.isDeleted()) {
                    matches.add(child);
                }
            }
            matches.sort(Comparator.comparingLong(FileNode::getDeletedAt));
            if (matches.size() > 1 && !selections.hasNext()) {
                int size = 10;
                int current = page == null || page < 1 ? 1 : page;
                List<PathCandidate> candidates = new ArrayList<>();
                for (int t = (current - 1) * size; t < Math.min(current * size, matches.size()); t++) {
                    FileNode match = matches.get(t);
                    candidates.add(new PathCandidate(t + 1, match.getTrashTime() > 0 ? Instant.ofEpochMilli(match.getDeletedAt()) : null));
                }
                throw new PathAmbiguousException(pathIndex, i - 1, segments[i], candidates, matches.size(), current,
                        current * size < matches.size() ? String.valueOf(current + 1) : null);
            }
            int token = matches.size() > 1 ? selections.next() : 1;
            node = token >= 1 && token <= matches.size() ? matches.get(token - 1) : null;
            if (node != null) {
                node.setPath(FileNode.buildPath(folder, node.getName()));
            }
        }
        return node;
    }

    /** The trash paths of the objects a request names, each ambiguous segment chosen by its tokens. */
    private List<String> trashPaths(List<String> paths, List<Integer> tokens, Integer page) throws PathAmbiguousException {
        Iterator<Integer> selections = selections(tokens);
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            FileNode node = trashNodeAt(storeFor(paths.get(i)), paths.get(i), i, selections, page);
            chosen.add(node == null ? paths.get(i) : node.getPath());
        }
        return chosen;
    }

    /** The tokens of a request, taken in order of encounter over all its paths. */
    private static Iterator<Integer> selections(List<Integer> tokens) {
        return tokens == null ? List.<Integer>of().iterator() : tokens.iterator();
    }

    /**
     * Restores trashed objects, by their trash paths, into the live folder they were deleted
     * from, through the metadata's restore policy. A live folder removed since is made again, as
     * a rollback makes it; one the policy leaves in place is skipped. A folder whose name is taken
     * in live stays in the trash as a conflict, unless merged (yes) or restored renamed (no).
     * With the request's window (notBefore, notAfter) only what was deleted within it comes back.
     * One whose live folder is immutable stays in the trash, failed.
     */
    public RestoreResult createObjectEntry(SearchFilter filter) throws InternalErrorException, RestoreFailedException,
            OutdatedMetadataError, OperationNotAllowedException, PathAmbiguousException {
        if (restoreProvider == null) {
            throw RestoreFailedException.forRestoreDestinationFailure();
        }
        var result = new RestoreResult(0, 0);
        Boolean merge = filter.isMergeFolder();
        Iterator<Integer> selections = selections(filter.getSelections());
        for (String path : filter.getObjectIds()) {
            MetadataManager store = storeFor(path);
            FileNode node = trashNodeAt(store, path, filter.getObjectIds().indexOf(path), selections, filter.getDisambiguationPage());
            FileNode parent = node == null ? null : store.getNodeByPath(FileNode.getParentPath(path), FragmentType.LIVE);
            boolean window = filter.getNotBefore() != null || filter.getNotAfter() != null;
            try {
                // within a window restoreDeletedBetween makes it, only above what it moves
                parent = node == null || parent != null ? parent : madeAgain(store, FileNode.getParentPath(path), !window);
            } catch (RetryException | OperationNotAllowedException e) {
                node = null;
            }
            if (node == null || parent == null && !window) {
                result.getFailed().add(path);
                continue;
            }
            folderProvider.startRestore(path);
            try {
                String name = TrashInodes.originalName(node.getName());
                if (merge == null && node.isDirectory() && parent != null && parent.getChildren().containsKey(name)) {
                    result.getConflicts().add(path);
                    continue;
                }
                while (Boolean.FALSE.equals(merge) && node.isDirectory() && parent != null && parent.getChildren().containsKey(name)) {
                    name += "_restored";
                }
                if (filter.getNotBefore() == null && filter.getNotAfter() == null) {
                    // a restore within a window asks it of each entry's live folder, all before any moves
                    checkRestoreMutable(store, node, FileNode.buildPath(parent.getPath(), name), Boolean.TRUE.equals(merge));
                }
                if (filter.getNotBefore() != null || filter.getNotAfter() != null) {
                    restoreDeletedBetween(store, node, FileNode.getParentPath(path), name, filter, null);
                    if (!restoreDeletedBetween(store, node, FileNode.getParentPath(path), name, filter, result)) {
                        result.getSkipped().add(path);
                    }
                } else if (!store.moveNodeWithPolicy(node, parent.getInode(), name, restoreProvider, Boolean.TRUE.equals(merge))) {
                    result.getSkipped().add(path);
                } else if (node.isDirectory()) {
                    result.setFoldersRestored(result.getFoldersRestored() + 1);
                } else {
                    result.setFilesRestored(result.getFilesRestored() + 1);
                }
            } catch (UserErrorWithCauseAndDetail | RetryException | OperationNotAllowedException e) {
                result.getFailed().add(path);
            } finally {
                folderProvider.finishRestore(path);
            }
        }
        return result;
    }

    /**
     * Restores, of the trashed node, what was deleted within the request's window, weighed as the
     * trash listing weighs it: a file (or a folder deleted itself) comes back whole under the live
     * folder, made again where missing; a folder not deleted itself gives each of its entries so
     * weighed, under the live folder of its path. The others stay in the trash. Each restored one
     * is counted; false when none was. Without a result it only asks what it would move, moving
     * and making nothing.
     */
    private boolean restoreDeletedBetween(MetadataManager store, FileNode node, String liveFolder, String name, SearchFilter filter,
            RestoreResult result) throws UserErrorWithCauseAndDetail, InternalErrorException, RetryException, OperationNotAllowedException {
        if (node.isDirectory() && node.getDeletedAt() <= 0) {
            boolean restored = false;
            for (String child : new ArrayList<>(node.getChildren().keySet())) {
                FileNode entry = store.getNodeByPath(FileNode.buildPath(node.getPath(), child), FragmentType.TRASH);
                restored |= entry != null && restoreDeletedBetween(store, entry, FileNode.buildPath(liveFolder, name),
                        TrashInodes.originalName(child), filter, result);
            }
            return restored;
        }
        if (node.isDeleted() || !TrashInodes.isDeletedBetween(filter.getNotBefore(), filter.getNotAfter(), node)) {
            return false;
        }
        FileNode parent = store.getNodeByPath(liveFolder, FragmentType.LIVE);
        parent = parent != null ? parent : madeAgain(store, liveFolder, result != null);
        checkRestoreMutable(store, node, FileNode.buildPath(liveFolder, name), Boolean.TRUE.equals(filter.isMergeFolder()));
        if (result == null) {
            return true;
        }
        if (!store.moveNodeWithPolicy(node, parent.getInode(), name, restoreProvider, Boolean.TRUE.equals(filter.isMergeFolder()))) {
            return false;
        }
        if (node.isDirectory()) {
            result.setFoldersRestored(result.getFoldersRestored() + 1);
        } else {
            result.setFilesRestored(result.getFilesRestored() + 1);
        }
        return true;
    }

    /**
     * A trashed node restored to the live path is refused in an immutable folder; merged, so is a
     * folder whose entries go into a live folder of its name that is immutable, as the metadata's
     * merge goes, down the live folders of its folders' names.
     */
    private void checkRestoreMutable(MetadataManager store, FileNode node, String path, boolean merge) throws OperationNotAllowedException {
        checkParentMutable(path);
        FileNode live = merge && node.isDirectory() ? store.getNodeByPath(path, FragmentType.LIVE) : null;
        if (live != null && live.isDirectory()) {
            for (String child : node.getChildren().keySet()) {
                FileNode entry = store.getNodeByPath(FileNode.buildPath(node.getPath(), child), FragmentType.TRASH);
                if (entry != null && !entry.isDeleted()) {
                    checkRestoreMutable(store, entry, FileNode.buildPath(path, TrashInodes.originalName(child)), true);
                }
            }
        }
    }

    /** The live folder a restore makes again (when make), with those missing above it; refused in an immutable folder. */
    private FileNode madeAgain(MetadataManager store, String folder, boolean make) throws RetryException, OperationNotAllowedException {
        if (store.getNodeByPath(FileNode.getParentPath(folder), FragmentType.LIVE) == null) {
            madeAgain(store, FileNode.getParentPath(folder), make);
        }
        checkParentMutable(folder);
        return make ? store.buildParentPath(FragmentType.LIVE, folder) : null;
    }

    /** The on-prem nodes' connection settings, by provider id. */
    public Map<String, StorageEndpointConfig> getVolumeConfigs() {
        Map<String, StorageEndpointConfig> configs = new TreeMap<>();
        for (var entry : getOnPremNodes().getNodeEntries()) {
            configs.put(entry.getKey(), entry.getValue());
        }
        return configs;
    }

    /** Whether transfers run on their own, that is, were not stopped by the user. */
    public boolean isAutoStartEnabled() {
        return !transfersStopped;
    }

    /**
     * What the object browser shows of the live object at the path: its times, immutability,
     * size, cached and transit states and the download and delete actions running on it.
     */
    public StoredObject getObjectInfo(String path) throws InternalErrorException, InconsistentVolumeListException, OperationNotAllowedException {
        FileNode node = getNode(path, RequestOrigin.FE);
        var info = new StoredObject(path, volumeIdOf(node), node.getTrashTime() > 0, node.getName(),
                node.getType().toObjectType(), node.getCreationTime(), node.getLastModificationTime(),
                immutability.getImmutabilityState(node), false,
                userActions.getObjectInfo(UserActionProgressType.DOWNLOAD_OBJECT, path),
                userActions.getObjectInfo(UserActionProgressType.DELETE_OBJECT, path));
        info.setSize(node.getMetadata().getSize());
        FileHistory history = node.getHistory();
        if (history != null) {
            // the versions by their id, the index `versioning set` and the version deletes take;
            // a trashed one expires after the volume's trash retention
            String volumeName = volumeNameOf(path);
            TrashRetentionPolicy retention = volumeName.isEmpty() ? null : folderProvider.findPolicy(volumeName);
            List<TrashEntry> versions = new ArrayList<>();
            for (int i = 0; i < history.versionCount(); i++) {
                FileVersion version = history.getVersion(i);
                long dtime = version.getTrashState() > 0 ? version.getRemovedTime() : 0;
                // one marked for deletion (1) is deleted for the user
                if (version.getTrashState() >= 0 && version.getTrashState() != 1) {
                    Instant expiry = dtime == 0 || retention == null ? null
                            : Instant.ofEpochMilli(dtime).plus(retention.getRetentionDaysAt(dtime), ChronoUnit.DAYS);
                    versions.add(new TrashEntry(i, version.getSize(), version.getLastModified(), i == history.currentIndex(),
                            getCurrentEmail(), dtime, expiry));
                }
            }
            info.setFileVersions(versions);
        }
        FileDataStates states = dataStates(node);
        info.setCachedState(states.getCachedState());
        info.setTransitState(states.getTransitState());
        return info;
    }

    public StoredObject getObjectInfoForPath(String path) throws InternalErrorException, InconsistentVolumeListException, OperationNotAllowedException {
        return getObjectInfo(path);
    }

    private FileDataStates dataStates(FileNode node) {
        FileVersion version = node.getCurrentVersion();
        return FileDataStates.builder()
                // cached: every block of the current version has its record in the local cache
                .setCachedState(version != null && version.getBlocks().entrySet().stream().allMatch(b -> blockCache.hasObjectRecord(CacheEntry.keyOf(volumeIdOf(node),
                        BlockVersionId.formatVersionId(b.getValue().getObjectInode(), b.getKey(), b.getValue().getVersion()))))
                        ? FeObjectCachedState.CACHED : FeObjectCachedState.NOT_CACHED)
                .setTransitState(uploadQueue.getTransitState(node.getInode()))
                .build();
    }

    // ---- session: operations behind the second factor -----------------------------------------

    private DetailedException pendingOperation(VolumeOperation operation, App2FAOperationEnum type) throws OtpException {
        var pending = new DetailedException();
        pending.setDetails(otp.createPendingOperation(operation, type));
        return pending;
    }

    /** Makes the object immutable; one still retained by its policy needs the second factor. */
    public void putObjectMetadata(ObjectPermissionEntry entry) throws InternalErrorException, OperationNotAllowedException, DetailedException, OtpException {
        FileNode node = getMetadata(entry.getObjectId(), RequestOrigin.FE);
        try {
            immutability.applyImmutability(node, entry, true);
        } catch (DetailedException e) {
            throw pendingOperation(new SetImmutabilityOperation(this, immutability, entry), App2FAOperationEnum.SET_IMMUTABILITY);
        }
        saveNode(node);
    }

    /** Starts removing the immutability of the object at the path, behind the second factor. */
    public ErrorDetails getObjectRecordById(String path) throws InternalErrorException, OperationNotAllowedException, OtpException, PathNotImmutableException {
        if (immutability.getImmutabilityReason(getMetadata(path, RequestOrigin.FE)) != ImmutabilityReason.ACTION) {
            throw new PathNotImmutableException(path);
        }
        return otp.createPendingOperation(new RemoveImmutability(this, immutability, path), App2FAOperationEnum.REMOVE_IMMUTABILITY);
    }

    /** Starts deleting trashed versions for good, behind the second factor. */
    public ErrorDetails getObjectRecord(ObjectVersions versions) throws InternalErrorException, OtpException, OperationNotAllowedException {
        List<Integer> ids = deletion.validateVersionIds(versions, true);
        return otp.createPendingOperation(new DeleteTrashVersions(this, deletion, versions.getObjectId(), ids), App2FAOperationEnum.TRASH_DELETE);
    }

    /** Makes the version the file's current (default) one. */
    public void updateObject(VersionRef ref) throws OperationNotAllowedException, InternalErrorException, FileVersionRestoreException {
        String path = ref.getObjectId();
        FileNode node = getNode(path, RequestOrigin.FE);
        checkModifiable(path);
        if (!canChangeVersions(node)) {
            throw OperationNotAllowedException.forCannotChangeFileVersion(path);
        }
        FileHistory history = node.getHistory();
        if (history == null || ref.getVersionId() < 0 || ref.getVersionId() >= history.versionCount()) {
            throw FileVersionRestoreException.create();
        }
        history.promote(toVersionIndex(history, ref.getVersionId()));
        // a rollback puts back the version that was current at its date
        RollbackEvents.registerVersionChange(node, history.getCurrentVersion().getInodeNumber(), history.getCurrentVersion().getVersionId(), 0L);
        node.getMetadata().setSize(history.getCurrentVersion().getSize());
        node.setModified(Instant.now(), true);
        saveNode(node);
    }

    /** Moves live versions of the object to the trash. */
    public void removeObject(ObjectVersions versions) throws InternalErrorException, OperationNotAllowedException {
        deletion.deleteVersions(versions);
    }

    /**
     * Starts a user action that needs no second factor: downloading an object into the cache
     * (the cache's download engine), asking the cloud to rehydrate it, or deleting a live object
     * (into the trash), each recorded as its progress while it runs.
     */
    public void setPreferences(UserActionProgressVariant action) throws WrappedUserErrorException {
        if (action instanceof UserActionProgressStageFour(String path)) {
            if (!userActions.insertProgress(new DownloadObjectProgress(path, false, 0, 0, null, path, 0, 0, false, 0, 0))) {
                throw new WrappedUserErrorException(UserErrorType.OPERATION_NOT_ALLOWED, path);
            }
            try {
                cacheManager.resumeDownload(path);
            } catch (MetadataNotFoundException | OperationNotAllowedException e) {
                userActions.clearProgress(UserActionProgressType.DOWNLOAD_OBJECT, path);
                throw new WrappedUserErrorException(UserErrorType.PATH_NOT_EXIST, path);
            }
            return;
        }
        if (action instanceof UserActionProgressStageFive(String path)) {
            boolean pending = false;
            try {
                FileNode node = getNode(path, RequestOrigin.FE);
                // the record lists the blocks it waits for, so that a restart resumes it
                var record = new RehydrateObjectProgress(path, Instant.now().toEpochMilli(), null);
                node.getCurrentVersion().getBlocks().forEach((index, block) -> record.getObjects().put(
                        BlockVersionId.formatBlockId(block.getObjectInode(), index), new io.zalnetia.UploadState(new io.zalnetia.CacheEntry(block))));
                // a record still pending is not refused: its blocks' states are read again, and it
                // finishes once they are restored
                pending = !userActions.insertProgress(record);
                rehydrateRecorded(path);
            } catch (WrappedUserErrorException e) {
                throw e;
            } catch (Exception e) {
                if (!pending) {
                    userActions.clearProgress(UserActionProgressType.REHYDRATE_OBJECT, path);
                }
                throw new WrappedUserErrorException(e instanceof NoInternetConnectionException
                        ? UserErrorType.NO_INTERNET_CONNECTION : UserErrorType.OPERATION_NOT_ALLOWED, path);
            }
            return;
        }
        if (!(action instanceof UserActionProgressStageThree(String path))) {
            throw new WrappedUserErrorException(UserErrorType.OPERATION_NOT_ALLOWED, action.progressType().toString());
        }
        if (!userActions.insertProgress(new DeleteObjectProgress(path, new DeleteState(path)))) {
            throw new WrappedUserErrorException(UserErrorType.OPERATION_NOT_ALLOWED, path);
        }
        deletion.submitPathDelete(path);
    }

    /**
     * Starts a user action behind the second factor and returns its pending operation's id and
     * method: deleting trash items by their paths, or all trashed versions under a path.
     */
    public ErrorDetails loadPreferences(UserActionProgressVariant action) throws WrappedUserErrorException, PathAmbiguousException {
        try {
            return switch (action) {
                case UserActionProgressStageTwo items -> otp.createPendingOperation(
                        new DeleteTrashItems(this, userActions, folderProvider, trashPaths(items.objectIds(), items.selections(), items.disambiguationPage())),
                        App2FAOperationEnum.TRASH_DELETE);
                case UserActionProgressStageSeven all -> otp.createPendingOperation(
                        new DeleteAllTrash(this, deletion, userActions, all.objectId()), App2FAOperationEnum.TRASH_DELETE);
                case UserActionProgressStageSix rollback -> {
                    rollbackService.checkRollbackAllowed(rollback.rollbackDate(), rollback.volumeId());
                    yield otp.createPendingOperation(
                        new RollbackVolume(this, userActions, rollbackService, namespace(rollback.volumeId()), rollback.rollbackDate()), App2FAOperationEnum.ROLLBACK);
                }
                default -> throw new WrappedUserErrorException(UserErrorType.OPERATION_NOT_ALLOWED, action.progressType().toString());
            };
        } catch (OtpException e) {
            throw new WrappedUserErrorException("second factor", e);
        } catch (OperationNotAllowedException e) {
            throw new WrappedUserErrorException("rollback", e);
        }
    }

    /** Aborts the running user action of the type on the path; the task stops at its next node. */
    public void reportUserAction(FeUserActionProgressType type, String path) throws WrappedUserErrorException {
        var aborted = new UserActionError(UserErrorType.ACTION_ABORTED_BY_USER, null);
        switch (type) {
            case DELETE_OBJECT -> deletion.failPathAction(path, aborted);
            case DELETE_ALL_TRASH_VERSIONS -> deletion.failTrashAction(path, aborted);
            case DELETE_TRASH -> trashDeleter.registerProgress(path, aborted);
            case DOWNLOAD_OBJECT -> {
                var download = cacheManager.getActiveDownload(path);
                if (download == null || !download.isRunning()) {
                    throw new WrappedUserErrorException(UserErrorType.ACTION_NOT_FOUND, path);
                }
                cacheManager.setError(path, aborted);
            }
            default -> throw new WrappedUserErrorException(UserErrorType.ACTION_NOT_FOUND, path);
        }
    }

    /** Runs the pending operation once the second factor's code is verified. */
    public OperationResult resolveVolumeStatus(int operationId, String otpCode, boolean recoveryCode) throws InternalErrorException,
            OtpException, OperationNotAllowedException, WrappedUserErrorException, AccessibilityException, MountFailedException, MountException2 {
        try {
            return otp.verifyOtp(operationId, otpCode, recoveryCode);
        } catch (VolumeNotFoundException e) {
            throw new AccessibilityException();
        } catch (UserFacingException e) {
            throw new MountException2(e.getType(), e.getDetail());
        } catch (FileSystemNotRunningException e) {
            throw new MountFailedException(String.valueOf(zalnetiaSettings.getMountPoint()), e);
        }
    }

    // ---- session: Windows shares on the mounted drives ---------------------------------------

    /** The shares (name to path) that lie under the drive or folder. */
    public Map<String, String> getVolumeConfig(String drive) {
        return smbShares.getSharesUnder(drive);
    }

    /** Removes the shares, whose drive went away. */
    public void setSyncList(List<String> shares) {
        smbShares.removeShares(shares);
    }

    /** Moves the shares from the old drive to the new one. */
    public void setSyncListWithPaths(List<String> shares, String fromDrive, String toDrive) {
        smbShares.moveShares(shares, fromDrive, toDrive);
    }

    /** Adds again the shares under the mounted drives that a remount dropped. */
    public void resetVolumes() {
        if (!smbShares.restoreShares()) {
            Loggers.systemLogger.warn("Some shares of the mounted drives could not be restored");
        }
    }

    // ---- session: sync jobs ----------------------------------------------------------------------

    public List<JobReport> listSyncJobsByFilter(JobReportFilter filter) {
        return fileSync.findEntries(filter);
    }

    public JobWarnings createSyncJobWithPaths(String jobId, String jobName, JobSource source, JobSourceConfig sourceConfig,
            String destination, FlagSet options, JobSchedule schedule, List<JobRule> rules) throws FileSyncException {
        return fileSync.checkJobConfig(jobId, jobName, source, sourceConfig, destination, options, schedule, rules);
    }

    public JobConfig createSyncJob(String jobName, JobSource source, JobSourceConfig sourceConfig, String destination,
            FlagSet options, JobSchedule schedule, List<JobRule> rules) throws FileSyncException {
        return fileSync.addJob(jobName, source, sourceConfig, destination, options, schedule, rules);
    }

    public JobConfig updateSyncJob(String jobId, String jobName, JobSource source, JobSourceConfig sourceConfig,
            String destination, FlagSet options, JobSchedule schedule, List<JobRule> rules) throws FileSyncException {
        return fileSync.updateJob(jobId, jobName, source, sourceConfig, destination, options, schedule, rules);
    }

    // ---- session: volumes and caches -------------------------------------------------------------

    /** The air-gap schedule of a volume, by week day, with the type asked for along (null: kept); it changes through the second factor too. */
    public void setVolumeNodePermissions(String volumeId, Map<String, List<AirGapInterval>> schedule, VolumeAccessibilityType type) throws OtpException, AccessibilityException, DetailedException {
        if (getVolumeConfigurations().getVolume(volumeId).isEmpty()) {
            throw new AccessibilityException(volumeId);
        }
        throw pendingOperation(new SetPeriodicAirGap(this, volumeId, schedule, type, dataPlane), App2FAOperationEnum.SET_AIR_GAP);
    }

    /** A cache without a limit may take what it holds and what its disk has free. */
    public long getCacheSize(CacheInstance instance) {
        return instance.getLimit() < 0 ? instance.getDiskUsed() + instance.getWriteBudget(cacheManager) : instance.getLimit();
    }

    public void setCacheSize(CacheInstance instance, long size) throws UserErrorWithDetail {
        cacheManager.resizeCache(instance, size);
    }

    public void setCacheLocation(CacheInstance instance, CacheDiskLocation location) {
        instance.setLocation(location);
        cacheManager.persistCache(instance);
    }

    public long getUsableSpace(CacheDiskLocation location) {
        return location.getUsableSpace(cacheManager);
    }

    /** A new cache at the location; a size of -1 leaves it unlimited within the usable space. */
    public CacheInstance createCacheEntry(CacheDiskLocation location, long size, long usableSpace) throws UserErrorWithDetail {
        return cacheManager.createCache(location, size, cacheManager.uniqueCacheKey(location));
    }

    /** Creates the cache folders of every volume at the location. */
    public void registerLocation(CacheDiskLocation location) throws UserErrorWithDetail {
        cacheManager.createFoldersOnAllDisks(location);
    }

    public void syncCacheLocation(CacheDiskLocation location) throws UserErrorWithDetail {
        cacheManager.createFoldersOnAllDisks(location);
    }

    public void setCacheLimit(CacheDiskLocation location, long limit, ProgressHandler progress, boolean forceUpdate) throws UserErrorWithDetail {
        CacheInstance cache = cacheManager.findCacheByPath(location.getPathString());
        if (cache != null) {
            cacheManager.resizeCache(cache, limit);
            if (forceUpdate && limit >= 0 && cache.getDiskUsed() > limit) {
                cacheManager.scheduleCleanup(cache, progress);
            }
        }
    }

    public void deleteCacheLocation(CacheDiskLocation location) throws IOException {
        location.deleteFolder(cacheManager);
    }

    public boolean hasCacheLocation(CacheDiskLocation location) {
        return cacheManager.findCacheByPath(location.getPathString()) != null;
    }

    public void addCacheLocationConfig(SmbCacheDiskLocation location) throws UserErrorWithDetail {
        try {
            cacheManager.getSmbContext(location);
        } catch (IOException e) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_CANNOT_CREATE_FOLDER, location.getPathString());
        }
    }

    public void removeCacheLocationConfig(SmbCacheDiskLocation location) {
        try {
            cacheManager.removeSmbContext(location);
        } catch (Exception e) {
            Loggers.systemLogger.warn("Cannot close the SMB context of {}", location, e);
        }
    }

    /** Marks the cache for removal: the cache manager drops it once it holds nothing more. */
    public void removeCacheInstance(CacheInstance instance) {
        instance.setFrozen(true);
        cacheManager.persistCache(instance);
    }

    public void removeCacheInstance(CacheInstance instance, ProgressHandler progress) {
        cacheManager.scheduleCleanup(instance, progress);
    }
}
