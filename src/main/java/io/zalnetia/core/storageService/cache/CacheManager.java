/*
 * Keeps a list of cache volumes, local folders or SMB shares, and decides where block data is
 * written and when it is evicted. At construction, stored descriptors become CacheInstance
 * entries, and a default volume under the application cache directory is added when none of them
 * is available. The instance is also a thread whose loop, every five seconds, drops frozen volumes
 * once they are emptied, tracks volumes going up or down, and may run eviction when every
 * available volume has reached its target size. Writers call acquireCacheAt or reserveSpace, which
 * wait, start foreground eviction on a single-thread executor, or give up through the shared
 * cancel flag; the lruRunning flag lets only one eviction or cleaning pass run at a time. Object
 * downloads into the cache run on virtual threads and keep their DownloadState in a
 * case-insensitive map.
 */
package io.zalnetia.core.storageService.cache;

import io.zalnetia.AnalyticsManager;
import io.zalnetia.ClientEventHooks;
import io.zalnetia.BlockDataSource;
import io.zalnetia.BlockVersionId;
import io.zalnetia.CacheDescriptor;
import io.zalnetia.CacheContext;
import io.zalnetia.CacheLevelMigrator;
import io.zalnetia.CacheMigrationStatus;
import io.zalnetia.CachePublisher;
import io.zalnetia.CacheRecoverer;
import io.zalnetia.DbInitException;
import io.zalnetia.ConnectionMonitor;
import io.zalnetia.FileEventNotifier;
import io.zalnetia.ForcedSyncException;
import io.zalnetia.InternalStateException;
import io.zalnetia.MigrationStartResult;
import io.zalnetia.ProgressHandler;
import io.zalnetia.RocksMapIterator;
import io.zalnetia.RocksValueIterator;
import io.zalnetia.ZalnetiaSettings;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.model.cache.RecoveryStatus;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.report.Report;
import io.zalnetia.common.report.ReportType;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithDetail;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.DownloadState;
import io.zalnetia.MetadataNotFoundException;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;
import io.zalnetia.core.general.exceptions.NoInternetConnectionException;
import io.zalnetia.core.rocksdb.repository.BlockCacheRepository;
import io.zalnetia.core.rocksdb.repository.cache.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.cache.CacheEntry;
import io.zalnetia.core.rocksdb.repository.userActions.progress.CleanCacheProgress;
import io.zalnetia.core.storageService.cache.location.CacheType;
import io.zalnetia.core.storageService.cache.location.CacheDiskLocation;
import io.zalnetia.core.storageService.cache.location.LocalCacheLocation;
import io.zalnetia.core.storageService.cache.location.SmbCacheDiskLocation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileStore;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.RuntimeCIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;

public class CacheManager extends Thread {
    /**
     * Number of passes cleanCache lets a disconnected (evicting) volume fail, counted in its
     * pendingFlushes, before it reports 0 blocks left; after that removeDeletedCaches treats a
     * frozen volume as empty and deletes it.
     */
    private static final int MAX_CLEAN_ATTEMPTS = 5;
    /**
     * Appended to the path string by uniqueCacheKey while the key derived from it is taken, so
     * keys are derived from '/c', then '/c-d', then '/c-d-d'.
     */
    private static final String DUPLICATE_SUFFIX = "-d";

    /**
     * Set once by shutdown; it ends the run loop, the scheduleCleanup retries and the waits in
     * reserveSpace and acquireCacheAt. Being volatile, those threads see it without a lock.
     */
    private volatile boolean stopped = false;
    /**
     * Copy-on-write so the background loop, writers and cleaners can iterate while volumes are
     * added or removed; every iteration sees the array as it was when it began.
     */
    private final List<CacheInstance> caches;
    /**
     * Serializes getOrCreateDefaultCache, which the background loop and writers may both call when
     * no volume is available, so the default volume is not created twice.
     */
    private final Object defaultCacheLock = new Object();

    /**
     * Within this class, held only in cleanCache's finally block while the final progress is
     * reported and the progress entry is removed.
     */
    public final Object cacheLock = new Object();

    /**
     * One flag for background eviction, foreground eviction and cleanCache: whoever turns it from
     * false to true with getAndSet runs, and the others skip or return -1. runLruEviction and
     * cleanCache clear it in their finally blocks, so whoever sets it must run one of them or
     * clear it.
     */
    private final AtomicBoolean lruRunning;
    /**
     * Once true, reserveSpace and acquireCacheAt throw ForcedSyncException at their next check. It
     * is raised when a volume is nearly full or when all volumes are exhausted with fallback
     * requested, and cleared by awaitSpace or setCancelRequested(false).
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * Volume id to CacheContext, shared with CacheRecoverer and filled by putKey; eviction takes a
     * block's folder name from here, and createFoldersOnAllDisks makes one folder per entry.
     */
    private final ConcurrentMap<String, CacheContext> diskStates;
    private final BlockCacheRepository repository;
    /**
     * False until run() starts; runLruEviction and cleanCache return without work while it is
     * false.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * One CIFS context per SMB path string, reused by getSmbContext and replaced after a failed
     * connect; getSmbContext synchronizes on the map itself.
     */
    private final Map<String, CIFSContext> smbContexts;
    private final FileEventNotifier notifier;
    /**
     * Keys locked through the notifier for the eviction batch in progress; emptied after every
     * evictBlocks call. isKeyTracked lets other code ask whether a key belongs to the current
     * batch.
     */
    private final Set<String> activeKeys;
    /**
     * Single-thread executors: foreground eviction tasks, and separately the scheduled cleanings,
     * each run one at a time in submission order.
     */
    private final ExecutorService foregroundExecutor;
    private final ExecutorService cleanupExecutor;
    private final CacheLevelMigrator migrator;
    private final CacheRecoverer cacheRecoverer;
    /**
     * Cleaning progress by volume id, present only while cleanCache runs for that volume.
     */
    private final Map<String, CacheUsage> progressMap;

    private final CachePublisher cachePublisher;
    /**
     * The write lock covers adding or removing reservations and re-sorting; the read lock covers
     * fitsReservation's sum over them.
     */
    private final ReadWriteLock stackLock;

    /**
     * Pending acquireCacheAt requests, kept sorted in PrioritizedItem's natural order;
     * fitsReservation counts the bytes of every item ahead of a request.
     */
    private final List<PrioritizedItem> reservations;

    /**
     * CacheOperations.init runs before initializeCaches. The cache publisher receives the volumes
     * only after the list is filled. The thread is not started here, so eviction and cleaning
     * report busy until run() sets running.
     */
    public CacheManager(ConcurrentMap<String, CacheContext> contexts,
            BlockCacheRepository repository,
            List<CacheDescriptor> descriptors,
            FileEventNotifier notifier,
            DirectoryService directoryService) throws DbInitException {
        this.diskStates = contexts;
        this.repository = repository;
        this.smbContexts = new ConcurrentHashMap<>();
        this.notifier = notifier;
        this.caches = new CopyOnWriteArrayList<>();
        this.lruRunning = new AtomicBoolean(false);
        this.activeKeys = ConcurrentHashMap.newKeySet();
        this.foregroundExecutor = newForegroundExecutor();
        this.cleanupExecutor = newCleanupExecutor();
        this.progressMap = new ConcurrentHashMap<>();
        this.cachePublisher = new CachePublisher();
        this.migrator = new CacheLevelMigrator(notifier, this);
        this.cacheRecoverer = new CacheRecoverer(this, directoryService, notifier, contexts);
        this.stackLock = new ReentrantReadWriteLock();
        this.reservations = new ArrayList<>();
        // Sets BlockDataSource's folder depth from the settings before any volume is opened below.
        BlockDataSource.setFolderLevels(FileSystemCore.settings.getCacheFolderLevels());
        CacheOperations.init(this);
        initializeCaches(descriptors);
        cachePublisher.enqueueVolumes(caches);
    }

    private static ExecutorService newForegroundExecutor() {
        return Executors.newSingleThreadExecutor(r -> new Thread(r, "LRUForeground"));
    }

    public boolean isLruRunning() {
        return lruRunning.get();
    }

    private static ExecutorService newCleanupExecutor() {
        return Executors.newSingleThreadExecutor(r -> new Thread(r, "CacheCleaning"));
    }

    /**
     * With no stored descriptors the default volume is created, and a failure there is only
     * logged, leaving the list empty until updateCacheStates tries again. Otherwise each
     * descriptor not in RECOVERY becomes an instance. When none of them is available the default
     * volume is added, and a migration is retried for the last available volume whose metadata is
     * marked ready.
     */
    private void initializeCaches(List<CacheDescriptor> descriptors) {
        if (descriptors.isEmpty()) {
            Path defaultPath = AppDirs.getCacheDir();
            String defaultKey = CacheUtils.normalizePath(defaultPath.toString());
            try {
                createDefaultCache(defaultPath, defaultKey, false);
            } catch (IOException uwe) {
                Loggers.systemLogger.error("Cannot create default cache", uwe);
            }
        } else {
            boolean hasActive = false;
            CacheMigrationStatus pendingMigration = null;
            for (CacheDescriptor desc : descriptors) {
                // Volumes still being recovered are not opened here; startPendingRecovery handles
                // them.
                if (desc.getState() == CacheState.RECOVERY)
                    continue;
                CacheInstance cache = createCacheEntry(desc);
                // The repository's version log is applied to the new instance before its used size
                // is read from its metadata.
                repository.applyVersionLog(cache);
                cache.setDiskUsed(cache.getMetadata().getSize());
                if (cache.isAvailable()) {
                    hasActive = true;
                }
                if (cache.isAvailable() && cache.isMetadataReady()) {
                    Loggers.systemLogger.info("Cache {} needs migration", cache.getPath());
                    // Each later match overwrites this, so a single migration retry starts after
                    // the loop, with the last match's state.
                    pendingMigration = cache.getSyncState();
                }
                // A limit of -1 is logged as is; resizeCache accepts -1 without any space check.
                Loggers.systemLogger.info("Initializing cache {} with {}/{}. Max size={}", cache.getLocation().getPathString(),
                        ByteSizes.formatBytes(cache.getDiskUsed()), ByteSizes.formatBytes(cache.getUsedBudget(this)),
                        cache.getLimit() == -1 ? "-1" : ByteSizes.formatBytes(cache.getLimit()));
            }
            if (!hasActive) {
                Loggers.systemLogger.warn("No active cache on startup, default cache will be created");
                // Metrics are not queued here because the constructor queues every volume once
                // this method returns.
                getOrCreateDefaultCache(false);
            }
            if (pendingMigration != null) {
                retryMigrationOnStartup(pendingMigration);
            }
        }
    }

    public List<CacheInstance> getCaches() {
        return caches;
    }

    /**
     * Opens a separate context just for the write test and closes it afterwards, whether the test
     * passes or throws; this context is not stored in smbContexts. Both user name and password
     * must be non-empty for a login, otherwise the session uses NULL authentication.
     */
    public void checkSmbAccess(SmbCacheDiskLocation cache, Report report) throws IOException {
        NtlmPasswordAuthenticator credentials;
        if (!cache.getUserName().isEmpty() && !cache.getPassword().isEmpty()) {
            credentials = new NtlmPasswordAuthenticator(cache.getDomain(), cache.getUserName(), cache.getPassword());
        } else {
            credentials = new NtlmPasswordAuthenticator(NtlmPasswordAuthenticator.AuthenticationType.NULL);
        }

        Properties props = new Properties();
        CIFSContext context;
        try {
            // An empty Properties object leaves every jcifs setting at its default.
            context = new BaseContext(new PropertyConfiguration(props)).withCredentials(credentials);
        } catch (CIFSException e) {
            throw new IOException(e);
        }
        try {
            cache.runWriteTest(context, report);
        } finally {
            try {
                context.close();
            } catch (Exception e) {
                /* Ignore */
            }
        }
    }

    public CIFSContext getSmbContext(SmbCacheDiskLocation cache) throws IOException {
        return getSmbContext(cache, true);
    }

    /**
     * Under the map's lock, creates the context for the path once and reuses it. If connect fails
     * and doRetry is true, the stored context is removed and closed, and the method calls itself
     * once with doRetry false, so a fresh context is built; a second failure is thrown as
     * IOException. The monitor is reentrant, so the recursive call does not block.
     */
    public CIFSContext getSmbContext(SmbCacheDiskLocation cache, boolean doRetry) throws IOException {
        synchronized (smbContexts) {
            try {
                // The creator runs inside computeIfAbsent and cannot throw a checked exception, so
                // failures are wrapped in UncheckedIOException and unwrapped by the outer catch.
                CIFSContext context = smbContexts.computeIfAbsent(cache.getPathString(), _u -> {
                    NtlmPasswordAuthenticator credentials;
                    if (!cache.getUserName().isEmpty() && !cache.getPassword().isEmpty()) {
                        credentials = new NtlmPasswordAuthenticator(cache.getDomain(), cache.getUserName(), cache.getPassword());
                    } else {
                        credentials = new NtlmPasswordAuthenticator(NtlmPasswordAuthenticator.AuthenticationType.NULL);
                    }

                    Properties props = new Properties();
                    try {
                        return new BaseContext(new PropertyConfiguration(props)).withCredentials(credentials);
                    } catch (CIFSException e) {
                        Loggers.systemLogger.warn("Failed to create cifs context", e);
                        throw new UncheckedIOException(e);
                    } catch (RuntimeCIFSException e) {
                        Loggers.systemLogger.warn("Failed to create cifs context", e);
                        throw new UncheckedIOException(new IOException(e));
                    }
                });

                try {
                    // On failure, drop the cached session and retry once with a fresh one
                    cache.connect(context);
                } catch (IOException e) {
                    if (doRetry) {
                        closeQuietly(smbContexts.remove(cache.getPathString()));
                        Loggers.systemLogger.warn("Resetting SMB session for {}", cache.getPathString());
                        return getSmbContext(cache, false);
                    }

                    throw e;
                } catch (RuntimeCIFSException e) {
                    if (doRetry) {
                        closeQuietly(smbContexts.remove(cache.getPathString()));
                        Loggers.systemLogger.warn("Resetting SMB session for {}", cache.getPathString());
                        return getSmbContext(cache, false);
                    }

                    throw new IOException(e);
                }

                return context;
            } catch (UncheckedIOException uwe) {
                Loggers.systemLogger.error("Cannot mount cache SMB session", uwe.getCause());
                // Rethrows the IOException the creator wrapped; since computeIfAbsent records
                // nothing when its function throws, a failed creation leaves no entry in the map.
                throw uwe.getCause();
            }
        }
    }

    /**
     * Accepts null because smbContexts.remove returns null when no context was stored; close
     * errors are dropped.
     */
    private static void closeQuietly(CIFSContext context) {
        if (context == null) {
            return;
        }
        try {
            context.close();
        } catch (Exception e) {
            /* Ignore */
        }
    }

    /**
     * Unlike closeQuietly, a failing close is thrown to the caller, after the context has already
     * left the map.
     */
    public void removeSmbContext(SmbCacheDiskLocation cache) throws CIFSException, RuntimeCIFSException {
        CIFSContext context = smbContexts.get(cache.getPathString());
        if (context != null) {
            smbContexts.remove(cache.getPathString());
            context.close();
        }
    }

    /**
     * The interrupt sent by shutdown only cuts the sleep short; the loop then ends because stopped
     * is already set.
     */
    @Override
    public void run() {
        this.setName("LRU-" + this.threadId());
        this.running.set(true);
        while (!stopped) {
            try {
                sleep(5000);
                runPeriodicTasks();
                cachePublisher.flush();
            } catch (InterruptedException ie) {
                // ignore
            }
        }
    }

    /**
     * Deleted volumes are handled first, then availability, then eviction. Eviction starts only
     * when updateCacheStates reports every available volume at its target and this call wins
     * lruRunning; runLruEviction clears the flag again.
     */
    private void runPeriodicTasks() {
        final boolean hasRemoved = removeDeletedCaches();
        if (hasRemoved) {
            FileSystemCore.instance.notifyChanged();
        }
        final boolean isCachesReady = updateCacheStates();
        if (isCachesReady && !lruRunning.getAndSet(true)) {
            Loggers.systemLogger.info("-> Apply background LRU");
            runLruEviction();
        }
    }

    /**
     * Returns true only when at least one volume is available, none went down in this pass, and
     * every available volume uses at least getTargetSize. Example: a 10 GiB budget gives a 9 GiB
     * target, so a volume using 8 GiB makes the result false and no background eviction runs.
     */
    private boolean updateCacheStates() {
        boolean isIdle = true;
        boolean hasActive = false;
        boolean hasChanged = false;
        CacheMigrationStatus pendingResync = null;

        for (CacheInstance cache : caches) {
            final boolean isAvailable = cache.getLocation().isAvailable(this);
            if (isAvailable && cache.isEvicting()) {
                // Locks on an interned string per volume id, the same monitor checkDisconnected
                // takes, and re-checks the flag inside so only one thread logs and applies the
                // change.
                synchronized ((cache.getId() + "cacheDiskState").intern()) {
                    if (cache.isEvicting()) {
                        Loggers.userLogger.info("Cache '{}' is now up", cache.getPath());
                        Loggers.systemLogger.info("Cache '{}' is now up", cache.getPath());
                        cache.setEvicting(false);
                        // A frozen volume keeps its stored state; only non-frozen ones are set
                        // ACTIVE and considered for the migration retry.
                        if (!cache.isFrozen()) {
                            FileSystemCore.instance.setCacheDiskState(cache.getId(), CacheState.ACTIVE);
                            if (cache.isMetadataReady()) {
                                // If several volumes come up in one pass, the last one's migration
                                // state is used.
                                pendingResync = cache.getSyncState();
                            }
                        }
                        hasChanged = true;
                    }
                }
            }

            if (!isAvailable && !cache.isEvicting()) {
                synchronized ((cache.getId() + "cacheDiskState").intern()) {
                    if (!cache.isEvicting()) {
                        Loggers.userLogger.info("Cache '{}' is now down", cache.getPath());
                        Loggers.systemLogger.info("Cache '{}' is now down", cache.getPath());

                        markDisconnected(cache);
                        hasChanged = true;
                        isIdle = false;
                    }
                }
            }

            if (cache.isAvailable()) {
                hasActive = true;
                if (cache.getDiskUsed() < getTargetSize(cache)) {
                    isIdle = false;
                }
            }
        }

        if (!hasActive) {
            // No volume is available: the default volume is created or restored, and false keeps
            // background eviction from running in this pass.
            getOrCreateDefaultCache(true);
            isIdle = false;
        }

        if (pendingResync != null) {
            retryMigrationAfterDisconnect(pendingResync);
        }

        if (hasChanged) {
            FileSystemCore.instance.notifyChanged();
        }

        return isIdle;
    }

    /**
     * The evicting flag doubles as the disconnected marker checked throughout this class. Frozen
     * volumes keep their stored state, and the client hook is told the volume was removed, by the
     * location's string form.
     */
    private static void markDisconnected(CacheInstance cache) {
        cache.setEvicting(true);
        if (!cache.isFrozen()) {
            FileSystemCore.instance.setCacheDiskState(cache.getId(), CacheState.DISCONNECTED);
        }
        ClientEventHooks.getInstance().onVolumeRemoved(cache.getLocation().toString());
    }

    /**
     * Frozen caches are cleaned on every pass. Only when cleanCache reports nothing left is the
     * folder deleted, with a failure merely logged. Then the repository record, filesystem entry
     * and analytics are removed and the cache leaves the list. removeIf on the copy-on-write list swaps
     * the array once, so readers keep their snapshot.
     */
    public boolean removeDeletedCaches() {
        AtomicBoolean anyDeletions = new AtomicBoolean(false);
        this.caches.removeIf(cache -> {
            if (cache.isFrozen()) {
                // No progress handler is passed; a return of -1 (busy) or a positive count keeps
                // the volume for a later pass.
                int remaining = cleanCache(cache, null);
                if (remaining == 0) {
                    try {
                        System.out.println("Removing cache folder '" + cache.getPath() + "'");
                        cache.getLocation().deleteFolder(this);
                    } catch (IOException uwe) {
                        Loggers.systemLogger.error("Cannot remove cache folder", uwe);
                    }

                    repository.removeCacheRecord(cache.getId());
                    FileSystemCore.instance.removeCacheDisk(cache.getId());
                    anyDeletions.set(true);
                    cachePublisher.enqueueRemoval(cache.getId());
                    if (FileSystemCore.instance.getAnalyticsService() instanceof AnalyticsManager analytics) {
                        analytics.removeCache(cache.getId());
                    }
                    return true;
                }
            }
            return false;
        });
        if (anyDeletions.get()) {
            FileSystemCore.instance.notifyChanged();
        }
        return anyDeletions.get();
    }

    /**
     * Reconciles the stored state with a live availability probe: DISCONNECTED but reachable
     * becomes ACTIVE, ACTIVE but unreachable becomes DISCONNECTED, and REMOVED is not probed. The
     * instance is added to the list, but no repository record or publisher event is written here.
     */
    public CacheInstance createCacheEntry(CacheDescriptor desc) {
        String id = desc.getId();
        long limit = desc.getCapacity();
        CacheState state = desc.getState();
        CacheDiskLocation location = desc.getLocation();

        if (state != CacheState.REMOVED) {
            final boolean isAvailable = location.isAvailable(this);
            if (isAvailable && state == CacheState.DISCONNECTED) {
                Loggers.userLogger.info("Cache '{}' is now up", location.getPathString());
                Loggers.systemLogger.info("Cache '{}' is now up", location.getPathString());
                state = CacheState.ACTIVE;
            }
            if (!isAvailable && state == CacheState.ACTIVE) {
                Loggers.userLogger.info("Cache '{}' is now down", location.getPathString());
                Loggers.systemLogger.info("Cache '{}' is now down", location.getPathString());
                state = CacheState.DISCONNECTED;
            }
        }
        final boolean isOffline = state == CacheState.DISCONNECTED;
        final boolean isRemoved = state == CacheState.REMOVED;
        CacheInstance volume = new CacheInstance(id, location, limit, isOffline, isRemoved);

        caches.add(volume);
        return volume;
    }

    /**
     * Returns the registered location equal to loc, not its instance, so callers can report the
     * existing path.
     */
    private CacheDiskLocation findCacheByLocation(CacheDiskLocation loc) {
        return caches.stream()
                .map(CacheInstance::getLocation)
                .filter(l -> l.equals(loc))
                .findAny()
                .orElse(null);
    }

    /**
     * Matches only the one volume the recoverer is working on; false when it works on none.
     */
    private boolean isBeingRecovered(CacheDiskLocation loc) {
        CacheInstance activeRecovery = cacheRecoverer.getCurrentCache();
        return activeRecovery != null && loc.equals(activeRecovery.getLocation());
    }

    /**
     * Only LOCAL volumes are compared, by their cache key against the given name.
     */
    private boolean isDiskUsedByLocalCache(String diskName) {
        return caches.stream()
                .filter(c -> c.getLocation().getCacheType() == CacheType.LOCAL)
                .anyMatch(c -> diskName.equals(((LocalCacheLocation) c.getLocation()).getCacheKey()));
    }

    private boolean isDiskBeingRecovered(String diskName) {
        CacheInstance activeRecovery = cacheRecoverer.getCurrentCache();
        return activeRecovery != null &&
                activeRecovery.getLocation().getCacheType() == CacheType.LOCAL &&
                diskName.equals(((LocalCacheLocation) activeRecovery.getLocation()).getCacheKey());
    }

    /**
     * An unreachable location is accepted, marked offline, with 0 bytes used. For a reachable one,
     * the existing size counts the files that match repository object records. Example: 3 GiB
     * free, 1 GiB existing and maxSize 5 GiB give 4 GiB and fail; maxSize 512 MiB is raised to the
     * 1 GiB floor and passes.
     */
    public CacheInstance createCache(CacheDiskLocation location, long maxSize, String id) throws UserErrorWithDetail {
        CacheDiskLocation existingLoc = findCacheByLocation(location);
        if (existingLoc != null) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_ALREADY_EXISTS, existingLoc.getPathString());
        }

        final boolean isAvailable = location.isAvailable(this);
        long existingSize;
        if (!isAvailable) {
            System.err.println("Cache '" + location + "' is down");
            existingSize = 0;
        } else {
            long freeSpace = location.getUsableSpace(this);
            try {
                existingSize = location.computeSize(this, repository::hasObjectRecord);
            } catch (IOException e) {
                Loggers.systemLogger.error("I/O error while checking for available cache space on disk", e);
                throw new UserErrorWithDetail(UserErrorType.CACHE_CANNOT_SIZE_LOCATION_FOLDER, location.toString());
            }
            // Require room for the requested size, and at least 1 GiB
            if (freeSpace + existingSize < Math.max(maxSize, 1024L * 1024 * 1024)) {
                throw new UserErrorWithDetail(UserErrorType.CACHE_SIZE_NOT_AVAILABLE, ByteSizes.formatBytes(freeSpace));
            }
        }
        CacheInstance cache = new CacheInstance(id, location, maxSize, !isAvailable, false);
        cache.setDiskUsed(existingSize);
        // addCache stores the repository record and queues the volume for publishing.
        addCache(cache);
        return cache;
    }

    public void updateCacheRecord(CacheInstance cache) {
        this.repository.initCacheRecord(cache, cache.getDiskUsed());
    }

    /**
     * Validation is shared with recoverLocalCache through resolveLocalLocation; this path then
     * creates the folder and, on failure, saves a CACHE report whose file name goes into the
     * error. The volume is not added to the list here.
     */
    public CacheDiskLocation createLocalCache(Path dir, Path vaultPath, Collection<String> forbiddenPrefixes, boolean allowForcedDisk)
            throws UserErrorWithDetail {

        LocalCacheLocation location = resolveLocalLocation(dir, vaultPath, forbiddenPrefixes, allowForcedDisk);

        Report report = new Report(ReportType.CACHE);
        try {
            report.appendLine("Creating folder '%s'", location.getPathString());
            location.createDirectories(this, null);
        } catch (IOException uwe) {
            report.appendLine("%s", uwe.getMessage());
            report.save();
            throw new UserErrorWithDetail(UserErrorType.CACHE_CANNOT_CREATE_FOLDER, location.getFolder().toString(),
                    report.getFileName());
        }
        return location;
    }

    /**
     * Same checks as creation with allowForcedDisk false, so the same-disk check applies outside
     * dev mode, and the folder must already be reachable rather than being created.
     */
    public CacheDiskLocation recoverLocalCache(Path dir, Path vaultPath, Set<String> forbiddenPrefixes)
            throws UserErrorWithDetail {
        LocalCacheLocation location = resolveLocalLocation(dir, vaultPath, forbiddenPrefixes, false);

        Report report = new Report(ReportType.CACHE);
        report.appendLine("Checking to recover folder '%s'", location.getPathString());
        if (!location.isAvailable(this)) {
            report.appendLine("Cache folder %s is not accessible.", location.getPathString());
            report.save();
            throw new UserErrorWithDetail(UserErrorType.CACHE_CANNOT_RECOVER_FOLDER, location.getFolder().toString(),
                    report.getFileName());
        }
        return location;
    }

    /**
     * Checks run in this order: inside the vault path, under a forbidden prefix, not on a file
     * store, the 'cache' subfolder already registered or being recovered, then, unless forced or
     * in dev mode, the disk already holding a local volume or one being recovered. Path.startsWith
     * compares whole name elements, so '/data2' is not under '/data'.
     */
    private LocalCacheLocation resolveLocalLocation(Path dir, Path vaultPath, Collection<String> forbiddenPrefixes,
            boolean allowForcedDisk)
            throws UserErrorWithDetail {
        if (dir.startsWith(vaultPath)) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_LOCATION_IN_MOUNT_POINT);
        }

        if (forbiddenPrefixes.stream().anyMatch(dir::startsWith)) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_LOCATION_IN_DRIVE);
        }

        FileStore disk = CacheUtils.findFileStore(dir);
        if (disk == null) {
            throw new UserErrorWithDetail(UserErrorType.NOT_PHYSICAL_DRIVE);
        }

        // The volume lives in a 'cache' subfolder of the chosen directory, so the duplicate and
        // recovery checks compare that subfolder.
        Path subPath = dir.resolve("cache");
        CacheDiskLocation newLoc = new LocalCacheLocation(subPath);

        CacheDiskLocation existingLoc = findCacheByLocation(newLoc);
        if (existingLoc != null) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_ALREADY_EXISTS, existingLoc.getPathString());
        }

        if (isBeingRecovered(newLoc)) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_ALREADY_EXISTS_RECOVERING, newLoc.getPathString());
        }

        String diskName = CacheUtils.getStoreName(disk);
        if (!allowForcedDisk && !ZalnetiaSettings.devMode) {
            if (isDiskUsedByLocalCache(diskName)) {
                throw new UserErrorWithDetail(UserErrorType.CACHE_DISK_ALREADY_USED, diskName);
            }

            if (isDiskBeingRecovered(diskName)) {
                throw new UserErrorWithDetail(UserErrorType.CACHE_DISK_ALREADY_USED_BEING_RECOVERED, diskName);
            }
        }
        return (LocalCacheLocation) newLoc;
    }

    /**
     * SMB volumes get the duplicate and recovery checks but no same-disk check; the folder is
     * created on the share before returning.
     */
    public CacheDiskLocation createSmbCache(String host, String domain, String share, String path, String user, String pass)
            throws UserErrorWithDetail {

        SmbCacheDiskLocation location = new SmbCacheDiskLocation(host, domain, share, user, pass, path);
        CacheDiskLocation existingLoc = findCacheByLocation(location);
        if (existingLoc != null) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_ALREADY_EXISTS, existingLoc.getPathString());
        }

        if (isBeingRecovered(location)) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_ALREADY_EXISTS_RECOVERING, location.getPathString());
        }

        Report report = new Report(ReportType.CACHE);
        try {
            report.appendLine("Creating folder '%s'", location.getPathString());
            location.createDirectories(this, null);
        } catch (IOException uwe) {
            report.appendLine("%s", uwe.getMessage());
            report.save();
            throw new UserErrorWithDetail(UserErrorType.CACHE_CANNOT_CREATE_FOLDER, location.toString(),
                    report.getFileName());
        }
        return location;
    }

    /**
     * Like recoverLocalCache for a share: a duplicate or a running recovery of it is refused, and
     * the folder must be reachable.
     */
    public CacheDiskLocation recoverSmbCache(String host, String domain, String shareName, String path, String user,
            String pass) throws UserErrorWithDetail {

        SmbCacheDiskLocation loc = new SmbCacheDiskLocation(host, domain, shareName, user, pass, path);
        CacheDiskLocation existingLoc = findCacheByLocation(loc);
        if (existingLoc != null) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_ALREADY_EXISTS, existingLoc.getPathString());
        }

        if (isBeingRecovered(loc)) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_ALREADY_EXISTS_RECOVERING, loc.getPathString());
        }

        Report report = new Report(ReportType.CACHE);
        report.appendLine("Checking to recover folder '%s'", loc.getPathString());
        if (!loc.isAvailable(this)) {
            report.appendLine("Cache folder %s is not accessible.", loc.getPathString());
            report.save();
            throw new UserErrorWithDetail(UserErrorType.CACHE_CANNOT_RECOVER_FOLDER, loc.getPathString(),
                    report.getFileName());
        }
        return loc;
    }

    /**
     * -1 is taken without any check. Otherwise the limit may not fall below the used size, and the
     * growth beyond used must fit the write budget. Example: with 4 GiB used and a 2 GiB budget, 6
     * GiB is accepted, while 7 GiB needs 3 GiB and fails.
     */
    public void resizeCache(CacheInstance cache, long newLimit) throws UserErrorWithDetail {
        long available = cache.getWriteBudget(this);
        if (newLimit == -1) {
            cache.setLimit(newLimit);
            cachePublisher.enqueueBlockUpdate(cache);
            return;
        }

        if (newLimit < cache.getDiskUsed()) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_SIZE_OCCUPIED, ByteSizes.formatBytes(newLimit));
        }

        if (available < newLimit - cache.getDiskUsed()) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_SIZE_NOT_AVAILABLE, ByteSizes.formatBytes(available));
        }

        cache.setLimit(newLimit);
        cachePublisher.enqueueBlockUpdate(cache);
    }

    /**
     * Exact string match on getPath; getOrCreateDefaultCache relies on it to find the default
     * volume by its directory.
     */
    public CacheInstance findCacheByPath(String path) {
        return caches.stream()
                .filter(c -> c.getPath().equals(path))
                .findAny()
                .orElse(null);
    }

    /**
     * Registers the cache context of a volume, built from the volume's key, the first time the key
     * is seen. A context that cannot be built is logged and left out.
     */
    public void putKey(String volumeId, SecretKey key) {
        diskStates.computeIfAbsent(volumeId, id -> {
            try {
                return new CacheContext(id, key);
            } catch (Exception e) {
                Loggers.systemLogger.error("Cannot create cache context for volume {}", id, e);
                return null;
            }
        });
    }

    public CacheInstance findCacheById(String id) {
        return caches.stream()
                .filter(c -> c.getId().equals(id))
                .findAny()
                .orElse(null);
    }

    /**
     * Returns a new list of the volumes whose instance flag marks them available, without probing
     * their locations.
     */
    public List<CacheInstance> getAvailableCaches() {
        return caches.stream()
                .filter(CacheInstance::isAvailable)
                .collect(Collectors.toList());
    }

    public long getWriteBudget(CacheInstance cache) {
        return cache.getWriteBudget(this);
    }

    /**
     * The interrupt cuts the loop's sleep short. ExecutorService.shutdown lets already queued
     * eviction and cleaning tasks finish rather than cancelling them.
     */
    public void shutdown() {
        this.stopped = true;
        this.interrupt();
        foregroundExecutor.shutdown();
        cleanupExecutor.shutdown();
        migrator.shutdown();
        cacheRecoverer.shutdown();
    }

    /**
     * The caller must already have set lruRunning; the finally block clears it, even on the early
     * return. Takes batches of up to five lockable blocks from the repository's order map until
     * the bytes evicted reach computeRequiredEviction or the map runs out.
     */
    private void runLruEviction() {
        long cleaned = 0;
        try {
            if (!running.get()) {
                return;
            }

            Map<String, String> paths = new HashMap<>();
            // One iterator serves all batches, so each batch continues where the previous one
            // stopped; try-with-resources closes it.
            try (RocksMapIterator<String, String> it = repository.getOrderMap()) {
                List<ZalnetiaPair<CacheEntry, String>> batch;
                final long totalTarget = computeRequiredEviction();
                while (cleaned < totalTarget) {
                    batch = new ArrayList<>();
                    int count = 0;
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        // Null means the notifier did not lock or return the block, so it is
                        // skipped, not retried.
                        CacheEntry block = lockAndFetchBlock(entry.getValue());
                        if (block == null)
                            continue;

                        CacheContext info = diskStates.get(block.getId());
                        String dirPath;
                        if (info != null) {
                            dirPath = info.getDirectoryName();
                        } else {
                            // Without a context, the folder name is derived from the volume id and
                            // remembered for the rest of the pass.
                            dirPath = paths.computeIfAbsent(block.getId(), _u ->
                                    CommonUtils.uuidFromString(block.getId()));
                        }
                        batch.add(new ZalnetiaPair<>(block, dirPath));
                        if (++count == 5)
                            break;
                    }

                    if (batch.isEmpty()) {
                        break;
                    }

                    cleaned += evictBlocks(batch);
                }
            }
        } finally {
            if (cleaned > 0) {
                Loggers.systemLogger.info("LRU - successfully cleaned: {}", ByteSizes.formatBytes(cleaned));
            }
            lruRunning.set(false);
        }
    }

    /**
     * Version logs for the whole batch are appended before any file is moved. A moved block's
     * getRefCount value is added to the result and taken off its volume's used size. A missing
     * file on a connected volume stays in the batch so its record is deleted; any other failure,
     * or a missing file on a disconnected volume, calls completeDelete and drops the block before
     * deleteBlockRecords. activeKeys is then emptied.
     */
    private long evictBlocks(List<ZalnetiaPair<CacheEntry, String>> batch) {
        long evicted = 0;
        repository.appendVersionLogs(batch);

        for (Iterator<ZalnetiaPair<CacheEntry, String>> it = batch.iterator(); it.hasNext(); ) {
            ZalnetiaPair<CacheEntry, String> claim = it.next();
            CacheEntry block = claim.getK();
            String location = claim.getV();
            CacheInstance targetCache = block.getStorageCache();
            try {
                CacheOperations.renameFile(targetCache, location, block.getName(), new BlockDataSource(BlockVersionId.parseInode(block.getName())));
                evicted += block.getRefCount();
                targetCache.adjustDiskUsed(-block.getRefCount());
            } catch (IOException uwe) {
                if (uwe instanceof NoSuchFileException && !targetCache.isEvicting()) {
                    continue;
                }
                repository.completeDelete(block);
                Loggers.systemLogger.error("Cannot clear block {} from cache at {}", block.getName(),
                        targetCache.getLocation().getPathString(), uwe);
                it.remove();
            }
        }

        repository.deleteBlockRecords(batch);
        this.activeKeys.clear();
        return evicted;
    }

    /**
     * Returns true when the key is busy, that is when tryLock failed; on success the key joins
     * activeKeys. The interned key+"lru" monitor is shared with lockAndFetchBlock for the same
     * key.
     */
    private boolean isKeyLocked(String key) {
        synchronized ((key + "lru").intern()) {
            boolean locked = this.notifier.tryLock(key);
            if (locked) {
                activeKeys.add(key);
            }
            return !locked;
        }
    }

    /**
     * Same monitor as isKeyLocked; the key is tracked only when a block came back.
     */
    private CacheEntry lockAndFetchBlock(String key) {
        synchronized ((key + "lru").intern()) {
            CacheEntry info = this.notifier.lockAndFetch(key);
            if (info != null) {
                activeKeys.add(key);
            }
            return info;
        }
    }

    public boolean isKeyTracked(String key) {
        return activeKeys.contains(key);
    }

    /**
     * The lower of 90% of the budget and the budget less 256 MiB. Example: 10 GiB gives min(9,
     * 9.75) = 9 GiB; 2 GiB gives min(1.8, 1.75) = 1.75 GiB. A budget under 256 MiB gives a
     * negative target, so any use counts as over it.
     */
    private long getTargetSize(CacheInstance cache) {
        long budget = cache.getUsedBudget(this);
        return Math.min(((long) (budget * 0.9)), budget - (256 * 1024 * 1024));
    }

    /**
     * For every listed volume, available or not, adds its use above 75% of its budget, or 128 MiB
     * when that excess is 128 MiB or less. Example: 9 GiB used of 10 GiB adds 1.5 GiB; 5 GiB used
     * adds 128 MiB. runLruEviction takes blocks from one order map, not per volume, so the total
     * is evicted across volumes.
     */
    private long computeRequiredEviction() {
        long totalToEvict = 0;

        for (CacheInstance cache : caches) {
            long usedBudget = cache.getUsedBudget(this);
            long deficit = cache.getDiskUsed() - (long) (usedBudget * 0.75);
            if (deficit > (128 * 1024 * 1024)) {
                totalToEvict += deficit;
            } else {
                totalToEvict += (128 * 1024 * 1024);
            }
        }
        return totalToEvict;
    }

    /**
     * Retries once a second while cleanCache returns -1, meaning it could not run; it stops on any
     * count of 0 or more, on shutdown, or when interrupted.
     */
    public void scheduleCleanup(CacheInstance cache, ProgressHandler progressNotifier) {
        cleanupExecutor.execute(() -> {
            while (!stopped) {
                int remaining = cleanCache(cache, progressNotifier);
                if (remaining >= 0) { // Retry only while cleaning could not run
                    break;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
    }

    /**
     * Returns -1 when it could not run (another pass holds lruRunning, run() has not started, or a
     * disconnected volume has attempts left). It returns 0 when nothing remains, including an
     * empty volume or a disconnected one after five attempts, and otherwise the number of this
     * volume's blocks it skipped. Blocks come from all records, kept when getHash names this
     * volume's id, and are evicted ten per batch.
     */
    public int cleanCache(CacheInstance cache, ProgressHandler progressNotifier) {
        if (lruRunning.getAndSet(true)) {
            // Returns before touching progressMap or the flag, which stay with the pass that holds
            // it.
            return -1;
        }

        final CacheUsage progress = new CacheUsage(0);
        this.progressMap.put(cache.getId(), progress);

        int remaining = 0;
        try {
            if (!running.get()) {
                return -1;
            }

            if (cache.isEvicting()) {
                int currentAttempt = cache.getPendingFlushes();
                // Attempts 1 to 5 each log and return -1, and the sixth call returns 0. Example:
                // with pendingFlushes already at 5, 0 comes back at once.
                if (currentAttempt >= MAX_CLEAN_ATTEMPTS) {
                    return 0;
                }

                Loggers.systemLogger.warn("Cannot clean cache {}. Attempt #{}", cache.getPath(), currentAttempt + 1);
                cache.setPendingFlushes(currentAttempt + 1);
                return -1;
            }

            final long totalSize = cache.getDiskUsed();
            long totalCleaned = 0;
            if (totalSize == 0) {
                return 0;
            }

            Map<String, String> paths = new HashMap<>();
            try (RocksValueIterator<CacheEntry> it = repository.iterateBlockRecords()) {
                List<ZalnetiaPair<CacheEntry, String>> batch;

                // Stops when the counted bytes equal the used size exactly or the records run out;
                // the counter includes skipped blocks.
                while (totalCleaned != totalSize) {
                    batch = new ArrayList<>();
                    int count = 0;
                    while (it.hasNext()) {
                        CacheEntry block = it.next();
                        CacheInstance targetDisk = findCacheById(block.getHash());
                        if (targetDisk == null || !targetDisk.equals(cache))
                            continue;

                        totalCleaned += block.getRefCount();

                        // Percent of the used size seen so far. Example: 50 MiB counted of 200 MiB
                        // gives 25.0.
                        progress.setFillRatio((double) (totalCleaned * 100) / totalSize);
                        // Blocks with no path, blocks the notifier protects and blocks whose key
                        // is locked elsewhere are skipped and counted in the result.
                        if (block.getPath().isEmpty()) {
                            remaining++;
                            continue;
                        }

                        if (notifier.isProtected(block)) {
                            remaining++;
                            continue;
                        }

                        // evictBlocks moves the file through getStorageCache, so the volume is set
                        // before the block joins a batch.
                        block.setStorageCache(targetDisk);
                        if (isKeyLocked(block.getKey())) {
                            remaining++;
                            continue;
                        }

                        CacheContext diskInfo = diskStates.get(block.getId());
                        String dirPath;
                        if (diskInfo != null) {
                            dirPath = diskInfo.getDirectoryName();
                        } else {
                            dirPath = paths.computeIfAbsent(block.getId(), _u ->
                                    CommonUtils.uuidFromString(block.getId()));
                        }
                        batch.add(new ZalnetiaPair<>(block, dirPath));
                        if (++count == 10) {
                            break;
                        }
                    }

                    if (batch.isEmpty()) {
                        break;
                    }

                    // The result counts only skipped blocks; the byte total evictBlocks returns is
                    // not used here.
                    evictBlocks(batch);
                }
            }
            return remaining;
        } finally {
            // One final progress report is made under cacheLock and then the entry is removed, so
            // getProgress returns null for this volume afterwards.
            synchronized (this.cacheLock) {
                if (progressNotifier != null) {
                    progressNotifier.apply(new CleanCacheProgress(cache.getId(), progress.getFillRatio(),
                            progress.getProgress()));
                }
                this.progressMap.remove(cache.getId());
            }
            lruRunning.set(false);
        }
    }

    /**
     * The first folder that cannot be created aborts with an error; folders made before it stay.
     */
    public void createFoldersOnAllDisks(CacheDiskLocation location) throws UserErrorWithDetail {
        for (CacheContext disk : diskStates.values()) {
            String path = disk.getDirectoryName();
            try {
                location.createDirectories(this, path);
            } catch (IOException e) {
                throw new UserErrorWithDetail(UserErrorType.CACHE_CANNOT_CREATE_FOLDER, location.toString());
            }
        }
    }

    /**
     * Turns a timed-out wait and a forced sync into false. The forced case also clears the cancel
     * flag, so the next writer is not refused at once. A lost connection and an interruption reach
     * the caller.
     */
    public boolean awaitSpace(long spaceNeeded, CacheInstance cache)
            throws NoInternetConnectionException, InterruptedException {
        try {
            return reserveSpace(spaceNeeded, cache);
        } catch (InternalStateException e) {
            return false;
        } catch (ForcedSyncException e) {
            this.setCancelRequested(false);
            return false;
        } catch (NoInternetConnectionException | InterruptedException e) {
            throw e;
        }
    }

    /**
     * spaceNeeded is added to the volume's parallel-write count for the whole call and released in
     * finally, with a flag telling whether space was granted. While used plus parallel bytes
     * exceed the target, each pass checks the cancel flag, the offline wait and near-fullness,
     * starts foreground eviction once, and sleeps SYNC_INTERVAL, throwing InternalStateException
     * once CLEANUP_INTERVAL has passed.
     */
    public boolean reserveSpace(long spaceNeeded, CacheInstance cache)
            throws ForcedSyncException, NoInternetConnectionException, InternalStateException, InterruptedException {
        if (cancelRequested.get()) {
            throw new ForcedSyncException();
        }

        boolean hasSpace = false;
        long parallelWriteBytes = cache.reserveParallelWrite(spaceNeeded);
        try {
            boolean needsSpace = cache.getDiskUsed() + parallelWriteBytes > getTargetSize(cache);

            Instant startTime = Instant.now();
            boolean lruStarted = false;
            while (needsSpace && !stopped) {
                if (cancelRequested.get()) {
                    throw new ForcedSyncException();
                }

                if (shouldGiveUp(startTime)) {
                    throw new NoInternetConnectionException();
                }
                // A nearly full volume raises the shared cancel flag, which makes other waiting
                // writers throw ForcedSyncException, and this call returns false.
                if (isNearlyFull(cache)) {
                    setCancelRequested(true);
                    return false;
                }
                // The first time the flag is won, eviction is queued on the foreground executor. A
                // later win means the flag was free again; it is released and the loop ends, so
                // the method returns true even if the volume is still over target.
                if (!lruRunning.getAndSet(true)) {
                    if (!lruStarted) {
                        Loggers.systemLogger.info(" --> Apply foreground LRU - for open - {}", cache.getPath());
                        foregroundExecutor.execute(() -> runLruEviction());
                        lruStarted = true;
                    } else {
                        System.out.println("---> activated LRU once already, now letting it slide");
                        lruRunning.getAndSet(false);
                        break;
                    }
                }

                // Re-read after a possible eviction start; the sleep and second read give eviction
                // time to lower the used size.
                needsSpace = (cache.getDiskUsed() + cache.getParallelWriteBytes() > getTargetSize(cache));
                if (needsSpace) {
                    if (isOverCleanupInterval(startTime)) {
                        throw new InternalStateException();
                    }
                    Thread.sleep(CacheUtils.SYNC_INTERVAL);
                    needsSpace = (cache.getDiskUsed() + cache.getParallelWriteBytes() > getTargetSize(cache));
                }
            }
            hasSpace = true;
            return true;
        } finally {
            cache.releaseParallelWrite(spaceNeeded, hasSpace);
        }
    }
/**
     * Find cache with most space
     */
    public CacheInstance acquireCache(long spaceNeeded, boolean fallbackToDefaultCache)
            throws ForcedSyncException, NoInternetConnectionException, InternalStateException, InterruptedException {
        // Rank 0 is passed to the reservation queue.
        return acquireCacheAt(spaceNeeded, fallbackToDefaultCache, 0);
    }

    /**
     * The token stays in the reservation queue for the whole call and is removed in finally. Each
     * pass picks the volume with the most free budget that fits; it is returned only when it stays
     * within target with this request counted and fitsReservation says the requests ahead fit too.
     * Returns null when all volumes are exhausted or on shutdown.
     */
    public CacheInstance acquireCacheAt(long spaceNeeded, boolean fallbackToDefaultCache, int relativePosition)
            throws ForcedSyncException, NoInternetConnectionException, InternalStateException, InterruptedException {
        if (cancelRequested.get()) {
            throw new ForcedSyncException();
        }

        Instant startTime = Instant.now();
        PrioritizedItem token = enqueueReservation(spaceNeeded, relativePosition);
        try {
            while (!stopped) {
                if (cancelRequested.get()) {
                    throw new ForcedSyncException();
                }

                ZalnetiaPair<Boolean, CacheInstance> searchResult = selectCacheForWrite(spaceNeeded);
                boolean allExhausted = searchResult.getK();
                CacheInstance cache = searchResult.getV();
                // Cleared when the cache has room but earlier reservations come first
                boolean hasPriority = true;
                if (cache != null) {
                    boolean hasSpace = false;
                    long parallelWriteBytes = cache.reserveParallelWrite(spaceNeeded);
                    try {
                        // Parallel bytes are held only for this check; releaseParallelWrite learns
                        // through hasSpace whether the write went ahead.
                        if (cache.getDiskUsed() + parallelWriteBytes <= getTargetSize(cache)) {
                            if (fitsReservation(token, cache)) {
                                hasSpace = true;
                                return cache;
                            }
                            hasPriority = false;
                        }
                    } finally {
                        cache.releaseParallelWrite(spaceNeeded, hasSpace);
                    }
                }

                if (cancelRequested.get()) {
                    throw new ForcedSyncException();
                }

                if (shouldGiveUp(startTime)) {
                    throw new NoInternetConnectionException();
                }

                // With fallback requested, the cancel flag is raised too, so other waiting writers
                // stop with ForcedSyncException.
                if (allExhausted) {
                    if (fallbackToDefaultCache) {
                        setCancelRequested(true);
                    }
                    return null;
                }

                // Only a request not held back by the queue starts foreground eviction, and only
                // if no pass holds lruRunning.
                if (hasPriority) {
                    if (!lruRunning.getAndSet(true)) {
                        Loggers.systemLogger.info(" --> Apply foreground LRU - for new write");
                        foregroundExecutor.execute(this::runLruEviction);
                    }
                } else {
                    Loggers.systemLogger.debug(" --> Skip foreground LRU due to no priority for new write");
                }

                if (isOverCleanupInterval(startTime)) {
                    throw new InternalStateException();
                }

                sleep(CacheUtils.SYNC_INTERVAL);
            }
            return null;
        } finally {
            releaseReservation(token);
        }
    }

    /**
     * True when dirty bytes exceed 90% of disk used. Example: 10 GiB used and 9.5 GiB dirty is
     * nearly full; with 0 used, any dirty byte counts.
     */
    private boolean isNearlyFull(CacheInstance cache) {
        return cache.getDirtyBytes() > cache.getDiskUsed() * 0.9;
    }

    /**
     * Among available volumes, picks the one with the largest free budget whose used, parallel and
     * needed bytes stay strictly below target. allFull stays true only when no volume fits and
     * every available one is nearly full. With no available volume, allFull stays true and the
     * default volume, possibly null, is returned with it.
     */
    private ZalnetiaPair<Boolean, CacheInstance> selectCacheForWrite(long spaceNeeded) {
        CacheInstance selectedCache = null;
        long greatestSpace = -1;
        boolean allFull = true;
        boolean hasAnyCache = false;

        for (CacheInstance disk : caches) {
            if (!disk.isAvailable())
                continue;

            hasAnyCache = true;
            long diskSpace = disk.getFreeBudget(this);
            if (diskSpace > greatestSpace && (disk.getDiskUsed() + disk.getParallelWriteBytes() + spaceNeeded) < getTargetSize(disk)) {
                allFull = false;
                selectedCache = disk;
                greatestSpace = diskSpace;
            } else if (allFull && !isNearlyFull(disk)) {
                allFull = false;
            }
        }

        if (!hasAnyCache) {
            selectedCache = getOrCreateDefaultCache(true);
        }

        return new ZalnetiaPair<>(allFull, selectedCache);
    }

    /**
     * Three cases: no volume at the default path, so it is created; the volume is listed but its
     * folder is gone, so the folder is remade, the volume is marked up, its filesystem entry is
     * re-added as ACTIVE with the same limit, and its repository record restarts at 0 bytes; or
     * both the volume and its folder exist, and null is returned.
     */
    private CacheInstance getOrCreateDefaultCache(boolean enableMetrics) {
        synchronized (defaultCacheLock) {

            CacheInstance cacheToUse = null;
            Path defaultCachePath = AppDirs.getCacheDir();
            CacheInstance defaultCache = findCacheByPath(defaultCachePath.toString());
            if (defaultCache == null) {
                Loggers.systemLogger.warn("No active cache. Using default one");
                String defaultKey = CacheUtils.normalizePath(defaultCachePath.toString());
                try {
                    cacheToUse = createDefaultCache(defaultCachePath, defaultKey, enableMetrics);
                } catch (IOException uwe) {
                    Loggers.systemLogger.error("Cannot create default cache", uwe);
                }
            } else if (!defaultCachePath.toFile().exists()) {
                Loggers.userLogger.error("Default cache is missing. Recreating one");
                Loggers.systemLogger.error("Default cache is missing. Recreating one");

                AppDirs.ensureDirectory(defaultCachePath);
                cacheToUse = defaultCache;
                Loggers.userLogger.info("Cache '{}' is now up", defaultCache.getPath());
                Loggers.systemLogger.info("Cache '{}' is now up", defaultCache.getPath());
                defaultCache.setEvicting(false);

                FileSystemCore.instance.removeCacheDisk(defaultCache.getId());
                FileSystemCore.instance.addCacheDiskWithoutCheck(defaultCache.getId(),
                        defaultCache.getLocation(), CacheState.ACTIVE, defaultCache.getLimit());
                FileSystemCore.instance.notifyChanged();

                repository.removeCacheRecord(defaultCache.getId());
                repository.initCacheRecord(defaultCache, 0);
            }
            return cacheToUse;
        }
    }

    /**
     * Counts the existing files that match repository object records, then sizes the budget from
     * the write budget: under 20 GiB gives 1 GiB, under 40 GiB gives 5 GiB, otherwise 20 GiB; the
     * limit is that budget plus the existing size. Example: 30 GiB available and 2 GiB existing
     * give a 7 GiB limit.
     */
    private CacheInstance createDefaultCache(Path defaultPath, String id, boolean takeMetrics) throws IOException {
        AppDirs.ensureDirectory(defaultPath);
        LocalCacheLocation newLoc = new LocalCacheLocation(defaultPath);
        // Starts with limit -1 and its used size set, so getWriteBudget is asked before the real
        // limit is set.
        CacheInstance disk = new CacheInstance(id, newLoc, -1, false, false);
        long size = CommonUtils.sizeMatching(defaultPath,
                hash -> repository.hasObjectRecord(hash));
        disk.setDiskUsed(size);

        long availableSpace = disk.getWriteBudget(this);

        long budget;
        if (availableSpace < (20 * ByteSizes.powerOf1024(3))) {
            budget = ByteSizes.powerOf1024(3);
        } else if (availableSpace < (40 * ByteSizes.powerOf1024(3))) {
            budget = (5 * ByteSizes.powerOf1024(3));
        } else {
            budget = (20 * ByteSizes.powerOf1024(3));
        }
        disk.setLimit(budget + size);
        caches.add(disk);

        // Publishing is optional because the constructor queues all volumes itself.
        if (takeMetrics) {
            cachePublisher.enqueueBlock(disk);
        }

        FileSystemCore.instance.addCacheDiskWithoutCheck(id, newLoc, CacheState.ACTIVE, disk.getLimit());
        FileSystemCore.instance.notifyChanged();

        repository.initCacheRecord(disk, disk.getDiskUsed());
        return disk;
    }

    /**
     * Adds to the list, writes the repository record with the current used size, and queues the
     * volume for publishing.
     */
    public void addCache(CacheInstance cache) {
        this.caches.add(cache);
        this.repository.initCacheRecord(cache, cache.getDiskUsed());
        cachePublisher.enqueueBlock(cache);
    }

    public AtomicBoolean getCancelFlag() {
        return cancelRequested;
    }

    public void setCancelRequested(boolean value) {
        cancelRequested.set(value);
    }

    /**
     * Waits only while ConnectionMonitor reports no connection: then each call sleeps RETRY_DELAY,
     * and true comes back once IDLE_EXPIRY has passed since start.
     */
    private boolean shouldGiveUp(Instant start) throws InterruptedException {
        if (isSystemBusy()) {
            return waitOrGiveUp(start);
        }
        return false;
    }

    private boolean isSystemBusy() {
        return !ConnectionMonitor.isConnected();
    }

    private boolean waitOrGiveUp(Instant start) throws InterruptedException {
        if (Duration.between(start, Instant.now()).compareTo(CacheUtils.IDLE_EXPIRY) > 0) {
            return true;
        }
        Thread.sleep(CacheUtils.RETRY_DELAY);
        return false;
    }

    private static boolean isOverCleanupInterval(Instant start) {
        return Duration.between(start, Instant.now()).compareTo(CacheUtils.CLEANUP_INTERVAL) > 0;
    }

    /**
     * 256 MiB in total across every listed volume.
     */
    public boolean hasMinimumFreeSpace() {
        return hasFreeSpace(256 * 1024 * 1024);
    }

    /**
     * Sums budget minus used over every volume, available or not, so a volume over its budget
     * lowers the total. Example: 200 MiB free on one volume and 50 MiB over on another give 150
     * MiB.
     */
    public boolean hasFreeSpace(long minRequired) {
        long freeSpace = 0;
        for (CacheInstance disk : this.caches) {
            freeSpace += disk.getUsedBudget(this) - disk.getDiskUsed();
        }
        return freeSpace >= minRequired;
    }

    public CacheUsage getProgress(String diskId) {
        return progressMap.get(diskId);
    }

    public void dumpCaches() {
        System.out.println("*** Cache disk begin ***");
        this.caches.forEach(System.out::println);
        System.out.println("*** Cache disk end ***");
    }

    /**
     * position is a byte count and relativePosition the rank. Rank -1 means just behind the head:
     * 0 when the queue is empty or the head has rank 0, otherwise the head's rank plus 1, so a
     * head of rank 3 gives 4. The list is re-sorted after each add.
     */
    private PrioritizedItem enqueueReservation(long position, int relativePosition) {
        stackLock.writeLock().lock();
        try {
            if (relativePosition == -1) {
                if (this.reservations.isEmpty()) {
                    relativePosition = 0;
                } else {
                    int nextPosition = this.reservations.getFirst().getRank();
                    if (nextPosition == 0) {
                        relativePosition = 0;
                    } else {
                        relativePosition = nextPosition + 1;
                    }
                }
            }
            PrioritizedItem token = new PrioritizedItem(position, relativePosition);
            this.reservations.add(token);
            this.reservations.sort(Comparator.naturalOrder());
            return token;
        } finally {
            stackLock.writeLock().unlock();
        }
    }

    /**
     * Sums the bytes of every reservation before this token in sorted order and adds its own; the
     * request fits when used plus that sum stays within target. Example: 8 GiB used, a 9 GiB
     * target, 600 MiB ahead and 500 MiB own give 9292 MiB against 9216 MiB, so it waits. Used and
     * target are read before the lock is taken.
     */
    private boolean fitsReservation(PrioritizedItem position, CacheInstance cache) {
        long currentSize = cache.getDiskUsed();
        long targetSize = getTargetSize(cache);
        stackLock.readLock().lock();
        try {
            long reservationsBytes = reservations.stream()
                    .takeWhile(Predicate.not(Predicate.isEqual(position)))
                    .mapToLong(PrioritizedItem::getPosition)
                    .sum();
            return currentSize + (reservationsBytes + position.getPosition()) <= targetSize;
        } finally {
            stackLock.readLock().unlock();
        }
    }

    private void releaseReservation(PrioritizedItem reservation) {
        stackLock.writeLock().lock();
        try {
            this.reservations.remove(reservation);
            this.reservations.sort(Comparator.naturalOrder());
        } finally {
            stackLock.writeLock().unlock();
        }
    }

    /**
     * Returns true when the volume is disconnected. The evicting flag answers at once, and a
     * volume flagged available whose location answers is up; otherwise the check is repeated under
     * the per-volume monitor, and a flagged-available volume that cannot be reached is marked
     * disconnected there.
     */
    public boolean checkDisconnected(CacheInstance cache) {
        if (cache.isEvicting())
            return true;
        if (cache.isAvailable() && cache.getLocation().isAvailable(this))
            return false;

        synchronized ((cache.getId() + "cacheDiskState").intern()) {
            if (cache.isAvailable() && !cache.getLocation().isAvailable(this)) {
                Loggers.userLogger.info("Early cache disconnect detection, '{}' is now down", cache.getPath());
                Loggers.systemLogger.info("Early cache disconnect detection, '{}' is now down", cache.getPath());

                markDisconnected(cache);
                FileSystemCore.instance.notifyChanged();
            }
            return cache.isEvicting();
        }
    }

    /**
     * Every volume's migration state is persisted before the migrator starts, so initializeCaches
     * and updateCacheStates can read it back through getSyncState and retry.
     */
    public void requestMigration(int fromLevel, int toLevel) {
        for (CacheInstance disk : caches) {
            disk.setSyncState(new CacheMigrationStatus(fromLevel, toLevel));
            persistCache(disk);
        }
        this.migrator.migrateAsync(fromLevel, toLevel);
    }

    /**
     * Starts the migrator whatever startMigration returns, while retryMigrationAfterDisconnect
     * starts it only when isStarted is true.
     */
    public void retryMigrationOnStartup(CacheMigrationStatus syncState) {
        startMigration(syncState.fromLevel(), syncState.toLevel());
        Loggers.systemLogger.info("Retrying cache migration on startup!");
        this.migrator.migrateAsync(syncState.fromLevel(), syncState.toLevel());
    }

    public void retryMigrationAfterDisconnect(CacheMigrationStatus syncState) {
        if (startMigration(syncState.fromLevel(), syncState.toLevel()).isStarted()) {
            Loggers.systemLogger.info("Retrying cache migration after cache disconnection!");
            this.migrator.migrateAsync(syncState.fromLevel(), syncState.toLevel());
        }
    }

    public boolean isMigrating() {
        return migrator.isMigrating();
    }

    public void persistCache(CacheInstance cache) {
        repository.persistBlock(cache);
    }

    public MigrationStartResult startMigration(int fromLevel, int toLevel) {
        return migrator.requestMigration(fromLevel, toLevel);
    }

    public void startRecovery(CacheDiskLocation location, long totalSize, String uuid, boolean usingEncryption)
            throws UserErrorWithDetail {
        cacheRecoverer.startRecovery(location, totalSize, uuid, usingEncryption);
    }

    public CacheEntry getOrCreateBlockRecord(String fileId, String hash, CacheInstance disk,
            boolean isDirectory, int size) {
        return repository.getOrCreateBlockRecord(fileId, hash, disk, isDirectory, size);
    }

    /**
     * Handles only the first descriptor in RECOVERY. It is refused when its location is already
     * registered, or, for a local volume outside dev mode, when a local volume with the same key
     * exists. Errors from startRecovery are dropped.
     */
    public void startPendingRecovery() {
        CacheDescriptor recoveryDisk = null;
        for (CacheDescriptor disk : FileSystemCore.instance.getCacheDisks()) {
            if (disk.getState() == CacheState.RECOVERY) {
                recoveryDisk = disk;
                break;
            }
        }
        if (recoveryDisk != null) {
            CacheDiskLocation existingLoc = findCacheByLocation(recoveryDisk.getLocation());
            if (existingLoc != null) {
                Loggers.systemLogger.error("Cannot start cache recovery for {} - config already exists",
                        recoveryDisk.getLocation().getPathString());
                return;
            }

            if (recoveryDisk.getLocation().getCacheType() == CacheType.LOCAL && !ZalnetiaSettings.devMode) {
                String diskName = ((LocalCacheLocation) recoveryDisk.getLocation()).getCacheKey();
                if (isDiskUsedByLocalCache(diskName)) {
                    Loggers.systemLogger.error("Cannot start cache recovery for {} - cache already exists in the same disk",
                            recoveryDisk.getLocation().getPathString());
                    return;
                }
            }

            try {
                startRecovery(recoveryDisk.getLocation(), recoveryDisk.getCapacity(), recoveryDisk.getId(),
                        recoveryDisk.getRecoveryEncryptionEnabled());
            } catch (UserErrorWithDetail ignored) {
                /* Ignore */
            }
        }
    }

    public boolean isCachePathTaken(String key) {
        return this.repository.hasCacheRecord(key);
    }

    /**
     * Derives a key from the path string and, while the repository already has a record for it,
     * appends the suffix to the string and derives again.
     */
    public String uniqueCacheKey(CacheDiskLocation location) {
        String result, original = location.getPathString();
        for (result = location.toKey(original); isCachePathTaken(result);
                result = location.toKey(original)) {
            original = original + DUPLICATE_SUFFIX;
        }
        return result;
    }

    /**
     * Returns the volume the recoverer is working on, or null when it works on none.
     */
    public CacheInstance getDefaultCache() {
        return cacheRecoverer.getCurrentCache();
    }

    public RecoveryStatus getRecoveryStatus() {
        return cacheRecoverer.getRecoveryStatus();
    }

    public List<BlockMetadata> getRecoveryRecords() {
        return cacheRecoverer.getRecords();
    }

    /**
     * Cancels the recoverer's current work.
     */
    public void resetDefaultCache() {
        cacheRecoverer.cancel();
    }

    // ---- object downloads into the cache (user action DOWNLOAD_OBJECT) ----

    private final ReentrantLock downloadLock = new ReentrantLock();
    // keyed as the download records are: their ids ignore case, and the active list reads them lower-cased
    private final Map<String, DownloadState> activeDownloads = new java.util.concurrent.ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Held while a download state is replaced or read for the progress view. */
    public Lock getDownloadLock() {
        return downloadLock;
    }

    /** The download state of the object, or null when none was started since the start. */
    public DownloadState getActiveDownload(String objectKey) {
        return activeDownloads.get(objectKey);
    }

    /** Ends the object's download with the error; the state stays for the progress view. */
    public void setError(String objectKey, UserActionError error) {
        downloadLock.lock();
        try {
            // An object with no state yet gets a new one that is finished at once, so the view can
            // still show the error; a null error finishes it without a message.
            activeDownloads.computeIfAbsent(objectKey, DownloadState::new).finish(error == null ? null : error.toString());
        } finally {
            downloadLock.unlock();
        }
    }

    /**
     * Starts the download of the object at the path again from its first byte, on its own thread:
     * every block of the file, or of each file under the folder, is read through the file system,
     * which fetches the missing ones into the cache. An unknown or refused path throws before the
     * previous state is replaced.
     */
    public void resumeDownload(String objectKey) throws MetadataNotFoundException, OperationNotAllowedException {
        FileSystemCore core = FileSystemCore.instance;
        io.zalnetia.core.rocksdb.repository.metadata.FileNode node = core.getNode(objectKey, RequestOrigin.FE);
        DownloadState state = new DownloadState(objectKey);
        downloadLock.lock();
        try {
            // The new state replaces the old one under the lock; a previous run still going is
            // finished with no error, so its loop stops at its next check and, finding itself
            // replaced, reports nothing.
            DownloadState previous = activeDownloads.put(objectKey, state);
            if (previous != null && previous.isRunning()) {
                previous.finish(null);
            }
        } finally {
            downloadLock.unlock();
        }
        // Runs on a virtual thread named after the key, and the call returns at once.
        Thread.ofVirtual().name("download-" + objectKey).start(() -> download(core, objectKey, node, state));
    }

    /** Adds the file, or the files under the folder and its subfolders, depth first. */
    private static void addFiles(FileSystemCore core, io.zalnetia.core.rocksdb.repository.metadata.FileNode node,
            List<io.zalnetia.core.rocksdb.repository.metadata.FileNode> files) throws MetadataNotFoundException, OperationNotAllowedException {
        if (!node.isDirectory()) {
            files.add(node);
            return;
        }
        for (var child : core.getChildren(node.getPath(), RequestOrigin.FE)) {
            addFiles(core, child, files);
        }
    }

    private void download(FileSystemCore core, String path, io.zalnetia.core.rocksdb.repository.metadata.FileNode node, DownloadState state) {
        String error = null;
        try {
            List<io.zalnetia.core.rocksdb.repository.metadata.FileNode> files = new ArrayList<>();
            addFiles(core, node, files);
            // Totals come from the sizes of all collected files before any byte is read.
            state.start(files.stream().mapToLong(io.zalnetia.core.rocksdb.repository.metadata.FileNode::getSize).sum(), files.size(), node.isDirectory());
            // One 1 MiB buffer is reused for every read.
            byte[] bytes = new byte[1 << 20];
            // an abort (setError) ends the state: the loops stop at the next read or file
            for (var file : files) {
                if (!state.isRunning()) {
                    break;
                }
                String filePath = file.getPath();
                long size = file.getSize();
                // Each file is opened once and closed in finally, even after an error or an abort.
                long handle = core.openFile(filePath, file, true, RequestOrigin.FE).getHandle();
                try {
                    long offset = 0;
                    while (offset < size && state.isRunning()) {
                        int read = core.read(filePath, new DataBuffer(bytes, bytes.length), offset, handle, RequestOrigin.FE);
                        // A read of 0 or less ends the file early; with the state still running,
                        // the file is still counted done below.
                        if (read <= 0) {
                            break;
                        }
                        offset += read;
                        state.addDownloadedBytes(read);
                    }
                    // a file the abort stopped in is not done
                    if (offset >= size || state.isRunning()) {
                        state.fileDone();
                    }
                } finally {
                    core.closeFile(filePath, true, handle, RequestOrigin.FE);
                }
            }
        } catch (Exception e) {
            Loggers.systemLogger.error("Download of {} failed", path, e);
            // Exceptions without a message are reported by their class name.
            error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
        // A newer resumeDownload replaced this state, so this run leaves the progress and the new
        // state alone.
        if (activeDownloads.get(path) != state) {
            return;
        }
        // An abort has already finished the state and is reported as ACTION_ABORTED_BY_USER;
        // otherwise an error is reported as IO_ERROR, or no error is given.
        boolean aborted = !state.isRunning();
        long size = state.getTotalBytes();
        core.getDiskStatus().removeProgress(new io.zalnetia.core.rocksdb.repository.userActions.progress.DownloadObjectProgress(path, true,
                state.getDownloadedBytes(), size, aborted ? new UserActionError(UserErrorType.ACTION_ABORTED_BY_USER, null)
                        : error == null ? null : new UserActionError(UserErrorType.IO_ERROR, error), path, 0, size,
                state.isFolder(), state.getDownloadedFiles(), state.getTotalFiles()));
        // Finishing here only for a run that was not aborted keeps the abort's own result.
        if (!aborted) {
            state.finish(error);
        }
    }
}
