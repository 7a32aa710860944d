/*
 * Rebuilds a cache from block files already stored on a local or SMB disk location. startRecovery
 * marks a run as active and hands the work to a single background thread. That thread creates an
 * offline cache record, walks the location, and indexes each block file whose name parses. It
 * queues for upload the blocks that match live metadata, then registers the cache and saves a
 * completed or aborted recovery entry. The running flag, current cache and stats are shared
 * between that thread and callers of getRecoveryStatus and cancel. Failures on single files are
 * written to a per-run log and the scan carries on.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.cache.RecoveryStatus;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithDetail;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.CacheRecoveryRepository;
import io.zalnetia.core.rocksdb.repository.DataUploadQueue;
import io.zalnetia.core.rocksdb.repository.cache.CacheEntry;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.CacheManager;
import io.zalnetia.core.storageService.cache.CacheState;
import io.zalnetia.core.storageService.cache.location.CacheDiskLocation;
import io.zalnetia.core.storageService.cache.location.LocalCacheLocation;
import io.zalnetia.core.storageService.cache.location.SmbCacheDiskLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import jcifs.RuntimeCIFSException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class CacheRecoverer {
    /**
     * Appended once per collision by nextAvailableName, so a taken name "x" is retried as "x-r",
     * then "x-r-r", and so on.
     */
    private static final String RECOVERY_SUFFIX = "-r";

    /**
     * A single worker thread, so recovery tasks never overlap; the running flag also rejects a
     * second start while one is queued or active.
     */
    private final ExecutorService executor = createExecutor();
    private final CacheManager cacheService;
    /**
     * Set in startRecovery before the task is submitted and cleared in the task's finally block;
     * getAndSet makes the check and the claim one atomic step.
     */
    private final AtomicBoolean running;
    /**
     * Namespace contexts searched by directory name to turn a top-level folder of the cache
     * location into a namespace id.
     */
    private final ConcurrentMap<String, CacheContext> namespaces;
    private final DirectoryService directoryService;
    private final FileEventNotifier fileEventNotifier;
    private final CacheRecoveryRepository repository;
    /**
     * Set by cancel and checked once per scanned entry; the task resets it both when it starts and
     * in its finally block.
     */
    private final AtomicBoolean cancelled;
    /**
     * Set by createCacheItem during a run and reset to null when the task ends, so it is null
     * whenever no recovery is active.
     */
    private CacheInstance currentCache;
    /**
     * Created after the cache item exists and reset to null when the task ends; its counters are
     * atomic because the local scan runs in parallel.
     */
    private RecoveryStats stats;

    public CacheRecoverer(CacheManager cacheService, DirectoryService directoryService,
                          FileEventNotifier fileEventNotifier, ConcurrentMap<String, CacheContext> namespaces) throws DbInitException {
        this.cacheService = cacheService;
        this.directoryService = directoryService;
        this.fileEventNotifier = fileEventNotifier;
        this.running = new AtomicBoolean(false);
        this.namespaces = namespaces;
        this.repository = new CacheRecoveryRepository();
        this.cancelled = new AtomicBoolean(false);
        this.currentCache = null;
        this.stats = null;
    }

    private static ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor(r -> new Thread(r, "CacheRecovery"));
    }

    /**
     * Reports idle with zero counts when no run is active, and active with zero counts in the
     * short window before the cache and stats are set.
     */
    public RecoveryStatus getRecoveryStatus() {
        if (running.get()) {
            var currentStats = stats;
            var cache = currentCache;
            if (currentStats == null || cache == null) {
                return new RecoveryStatus(true, null, 0, 0, 0);
            }
            // Both fields are read once into locals, since the task may clear them at any time.
            return new RecoveryStatus(true, cache.getPath(), currentStats.getFiles().get(), currentStats.getBytes().get(),
                    currentStats.getRegisteredBytes().get());
        }
        return new RecoveryStatus(false, null, 0, 0, 0);
    }

    public CacheInstance getCurrentCache() {
        return currentCache;
    }

    /**
     * Returns at once and does the work on the executor thread. If cacheName is null, a name is
     * derived from the location and the disk is also saved to settings in RECOVERY state, which
     * the aborted flag carries into createCacheItem.
     */
    public void startRecovery(CacheDiskLocation storageLocation, long diskLimitBytes, String cacheName, boolean encrypted) throws UserErrorWithDetail {
        if (running.getAndSet(true)) {
            throw new UserErrorWithDetail(UserErrorType.CACHE_RECOVER_ALREADY_RUNNING);
        }

        executor.submit(() -> {
            Loggers.systemLogger.info("Starting cache recovery of {}", storageLocation.getPathString());
            cancelled.set(false);
            var ts = System.currentTimeMillis();
            var aborted = cacheName == null;
            var cacheNameOrId = (cacheName != null) ? cacheName : nextAvailableName(storageLocation);
            String logFileName = RecoveryLog.formatLogFileName(ts);
            try {
                CacheInstance cache = createCacheItem(encrypted, cacheNameOrId, storageLocation, diskLimitBytes, aborted);
                stats = RecoveryStats.create();
                // The scan must finish before the cache is registered, so the cache stays offline
                // while blocks are indexed; recordCompleted reads stats, so it must run before the
                // finally block clears them.
                scanLocation(storageLocation, encrypted, cache, stats, logFileName);
                registerCache(cache);
                recordCompleted(cacheNameOrId, cache.getPath(), ts);
                Loggers.systemLogger.info("Completed cache recovery of {} - {}", cache.toString(), stats);
            } catch (ZalnetiaRuntimeException e) {
                recordAborted(cacheNameOrId, storageLocation.getPathString(), ts);
                Loggers.systemLogger.info("Aborted cache recovery of {}! - {}", storageLocation.getPathString(), stats);
            } finally {
                running.set(false);
                currentCache = null;
                stats = null;
                cancelled.set(false);
            }
        });
    }

    /**
     * The log path is rebuilt from the same start time the task used, so it names the file errors
     * were written to; it is stored only when at least one error was flagged.
     */
    private void recordCompleted(String cacheNameOrId, String path, long ts) {
        String fileName = (stats.getErrorFlag().get()) ? RecoveryLog.logFilePath(RecoveryLog.formatLogFileName(ts)).toString() : null;
        io.zalnetia.core.rocksdb.repository.cache.BlockMetadata record = new io.zalnetia.core.rocksdb.repository.cache.BlockMetadata(cacheNameOrId, path, stats.getFiles().get(),
                stats.getBytes().get(), ts, System.currentTimeMillis(), false, fileName);
        repository.saveRecoveryEntry(record);
    }

    /**
     * Removes the cache disk from settings and persists that before saving the entry. Stats are
     * null if the abort came before they were created, for example from inside createCacheItem,
     * and the counts are then 0.
     */
    public void recordAborted(String cacheNameOrId, String path, long ts) {
        var settings = FileSystemCore.settings;
        settings.removeCacheDisk(cacheNameOrId);
        settings.savePrivateUserConfig();
        long files = (stats == null) ? 0 : stats.getFiles().get();
        long bytes = (stats == null) ? 0 : stats.getBytes().get();
        io.zalnetia.core.rocksdb.repository.cache.BlockMetadata record = new io.zalnetia.core.rocksdb.repository.cache.BlockMetadata(cacheNameOrId, path, files,
                bytes, ts, System.currentTimeMillis(), true, null);
        repository.saveRecoveryEntry(record);
    }

    public List<io.zalnetia.core.rocksdb.repository.cache.BlockMetadata> getRecords() {
        return repository.listRecoveryEntries();
    }

    public void cancel() {
        cancelled.set(true);
    }

    /**
     * Keeps extending the name with RECOVERY_SUFFIX and rebuilding the key until the cache manager
     * reports the key as free.
     */
    private String nextAvailableName(CacheDiskLocation loc) {
        String name = loc.getPathString();
        String nameOrId = loc.toKey(name);
        while (cacheService.isCachePathTaken(nameOrId)) {
            name += RECOVERY_SUFFIX;
            nameOrId = loc.toKey(name);
        }
        return nameOrId;
    }

    /**
     * Builds the cache instance and puts it in the manager's records before any scanning, then
     * marks it offline and publishes it as currentCache for status reporting.
     */
    private CacheInstance createCacheItem(boolean encrypted, String cacheNameOrId, CacheDiskLocation loc,
                                          long diskLimitBytes, boolean aborted) {
        CacheInstance item = new CacheInstance(cacheNameOrId, loc, diskLimitBytes, false, false);
        // its record takes the blocks the scan queues for upload (setPinned) before it is registered
        cacheService.updateCacheRecord(item);
        // Only runs for a generated name (null cacheName); the disk is then persisted in RECOVERY
        // state.
        if (aborted) {
            var settings = FileSystemCore.settings;
            settings.addCacheDisk(item.getId(), item.getLocation(), CacheState.RECOVERY, item.getLimit(), encrypted);
            settings.savePrivateUserConfig();
        }
        item.setOffline(true);
        currentCache = item;
        return item;
    }

    /**
     * Adds the cache to the manager, brings it online, and persists DISCONNECTED if it is evicting
     * or ACTIVE otherwise. A failure to create the folders is ignored, so registration still
     * counts as complete.
     */
    private void registerCache(CacheInstance item) {
        cacheService.addCache(item);
        item.setOffline(false);
        var state = item.isEvicting() ? CacheState.DISCONNECTED : CacheState.ACTIVE;
        var settings = FileSystemCore.settings;
        settings.setCacheDiskState(item.getId(), state);
        settings.savePrivateUserConfig();
        try {
            cacheService.createFoldersOnAllDisks(item.getLocation());
        } catch (UserErrorWithDetail ignored) {
        }
    }

    private void scanLocation(CacheDiskLocation loc, boolean encrypted, CacheInstance item,
                              RecoveryStats stats, String logFileName) {
        // The configured folder depth; blocks found at any other depth are moved to it before
        // being indexed.
        int setting = FileSystemCore.settings.getCacheFolderLevels();
        switch (loc.getCacheType()) {
            case LOCAL: {
                scanLocalDirectory((LocalCacheLocation) loc, encrypted, item, stats, setting, logFileName);
                break;
            }
            case SMB: {
                // The walk starts at the share root with no current entry and depth -1, so a
                // namespace folder is depth 0 and files directly in the root are skipped.
                scanSmbDirectory((SmbCacheDiskLocation) loc, null, encrypted, item, stats, setting, -1, logFileName);
                break;
            }
            // Other location types scan nothing, and the cache is still registered empty.
            default: {
                break;
            }
        }
    }

    /**
     * Files are handled on a parallel stream, so indexFile and the stats it updates run
     * concurrently.
     */
    private void scanLocalDirectory(LocalCacheLocation loc,
                                    boolean encrypted,
                                    CacheInstance item,
                                    RecoveryStats stats,
                                    int setting, String logFileName) {
        Path prefixPath = Path.of(loc.getPathString());
        try (Stream<Path> stream = loc.listPaths()) {
            stream.parallel()
                    .filter(Files::isRegularFile)
                    .forEach(path -> {
                        // The check sits outside the per-file try, so its exception is not caught
                        // by the Throwable handler below; it leaves the stream and reaches the
                        // task's abort path.
                        if (cancelled.get()) {
                            throw new ZalnetiaRuntimeException();
                        }
                        try {
                            String fileName = path.getFileName().toString();
                            BlockVersionId blockInfo;
                            try {
                                // Files whose names do not parse as block version ids are skipped
                                // without logging.
                                blockInfo = BlockVersionId.parseVersionId(fileName);
                            } catch (Exception ex) {
                                return; // Not a valid file name
                            }
                            PathInfo pathInfo = resolvePathInfo(path, prefixPath);
                            // A negative depth means the file sits directly in the location root.
                            if (pathInfo.getDepth() < 0) {
                                return; // File is not inside a namespace directory
                            }
                            if (pathInfo.getNamespaceId() == null) {
                                logErrorMessage(logFileName, path.toAbsolutePath().toString(), path.toFile().length(), "namespace id not found for " + pathInfo.getName());
                                return; // Unknown namespace
                            }
                            int fileSize = (int) path.toFile().length();
                            // The move gets its own fresh flag and an accept-all predicate,
                            // unconnected to this recoverer's cancelled flag.
                            if (setting != pathInfo.getDepth()) {
                                CacheLevelMigrator.moveLocalBlock(pathInfo.getDepth(), setting, i -> true,
                                        path, fileName, new AtomicBoolean(false));
                            }
                            indexFile(loc, encrypted, item, stats, blockInfo, pathInfo.getName(), pathInfo.getNamespaceId(), fileSize);
                        } catch (Throwable ex) {
                            logError(logFileName, path.toAbsolutePath().toString(), path.toFile().length(), ex);
                        }
                    });
        } catch (IOException e) {
            // A failure to open the listing is logged against the root path with length 0.
            logError(logFileName, loc.getPathString(), 0, e);
        }
    }

    /**
     * Logs the root-cause message and flags the run as having errors, so recordCompleted stores
     * the log path; if the log itself can't be written, only the system logger sees it.
     */
    private void logError(String logFileName, String path, long len, Throwable ex) {
        try {
            RecoveryLog.writeErrorLog(logFileName, path, len, ex);
            if (stats != null) {
                stats.getErrorFlag().set(true);
            }
        } catch (IOException ex1) {
            Loggers.systemLogger.error("An I/O error occurred when writing to an error log file [throwable]", ex1);
        }
    }

    private void logErrorMessage(String logFileName, String path, long len, String message) {
        try {
            RecoveryLog.appendLogLine(logFileName, path, len, message);
            if (stats != null) {
                stats.getErrorFlag().set(true);
            }
        } catch (IOException ex) {
            Loggers.systemLogger.error("An I/O error occurred when writing to an error log file [string]", ex);
        }
    }

    /**
     * Counts the size against disk usage first and backs it out when no block record comes back.
     * In that case the file is deleted, with I/O errors ignored, and counted as failed. Otherwise
     * bytes and files are counted and upload registration is attempted.
     */
    private void indexFile(CacheDiskLocation loc, boolean encrypted,
                           CacheInstance item,
                           RecoveryStats stats,
                           BlockVersionId blockInfo, String name, String namespaceId, int fileSize) {
        item.adjustDiskUsed(fileSize);
        var entry = cacheService.getOrCreateBlockRecord(blockInfo.toString(), namespaceId, item, encrypted, fileSize);
        if (entry == null) {
            try {
                loc.deleteFile(cacheService, name, blockInfo.toString(), new BlockDataSource(blockInfo.getInode()));
            } catch (IOException ignored) {
            }
            stats.getFailedFiles().incrementAndGet();
            item.adjustDiskUsed(-fileSize);
            return;
        }
        stats.getBytes().addAndGet(fileSize);
        stats.getFiles().incrementAndGet();
        updateMetadata(blockInfo, entry, stats);
    }

    private void scanSmbDirectory(SmbCacheDiskLocation loc,
                                  SmbFile currLocation,
                                  boolean encrypted,
                                  CacheInstance item,
                                  RecoveryStats stats,
                                  int setting,
                                  int dirDepth,
                                  String logFileName) {
        // The try-with-resources closes the child iterator even when cancellation throws out of
        // the loop.
        try (var iter = loc.listChildren(cacheService, currLocation)) {
            while (iter.hasNext()) {
                if (cancelled.get()) {
                    throw new ZalnetiaRuntimeException();
                }
                var o = iter.next();
                // Entries that are not SmbFile objects are skipped.
                if (!(o instanceof SmbFile)) {
                    continue;
                }
                var f = (SmbFile) o;
                try {
                    if (f.isDirectory()) {
                        // Each level of subdirectory adds one to the depth passed down.
                        scanSmbDirectory(loc, f, encrypted, item, stats, setting, (dirDepth + 1), logFileName);
                    } else if (f.isFile()) {
                        String fileName = f.getName();
                        BlockVersionId blockInfo;
                        try {
                            blockInfo = BlockVersionId.parseVersionId(fileName);
                        } catch (Exception ex) {
                            continue; // Not a valid file name
                        }
                        int fileSize = (int) f.length();
                        PathInfo pathInfo = resolveSmbPath(loc, f.getPath());
                        // Files directly in the share root (depth -1) are not in a namespace
                        // folder and are skipped.
                        if (dirDepth < 0) {
                            continue;
                        }
                        if (pathInfo.getNamespaceId() == null) {
                            logErrorMessage(logFileName, f.getPath(), fileSize, "namespace id not found for " + pathInfo.getName());
                            // This returns rather than continuing, so the remaining entries of the
                            // current directory are not visited.
                            return;
                        }
                        if (setting != dirDepth) {
                            // The share root URL is built from host and share name so the block
                            // can be moved to the configured depth.
                            CacheLevelMigrator.moveSmbBlock(loc, cacheService.getSmbContext(loc),
                                    f.getName(), f, "smb://" + loc.getHostname() + "/" + loc.getShareName() + "/", dirDepth, setting,
                                    i -> true, new AtomicBoolean(false));
                        }
                        indexFile(loc, encrypted, item, stats, blockInfo, pathInfo.getName(), pathInfo.getNamespaceId(), fileSize);
                    }
                } catch (IOException | RuntimeCIFSException e) {
                    long len = -1;
                    try {
                        len = f.length();
                    } catch (SmbException ignored) {
                    }
                    logError(logFileName, f.getPath(), len, e);
                }
            }
        } catch (IOException | RuntimeCIFSException e) {
            // A failure to list or close the directory is logged against the location root with
            // length 0.
            logError(logFileName, loc.getPathString(), 0, e);
        }
    }

    /**
     * Only blocks with live matching metadata are queued. Each queued block is pinned and counted
     * as registered.
     */
    private void updateMetadata(BlockVersionId blockInfo, CacheEntry entry, RecoveryStats stats) {
        var pair = findMetadata(entry, blockInfo);
        if (pair != null) {
            var metadata = pair.getK();
            long fileSize = pair.getV();
            var blockId = blockInfo.toString();
            // A block already in the upload queue is not appended or counted again.
            if (!fileEventNotifier.getUploadQueue().hasBlock(DataUploadQueue.keyOf(blockId, entry.getId()))) {
                BlockInfo info = new BlockInfo(blockId, entry.getId(), metadata.getFlags(), entry.getRefCount(), fileSize);
                fileEventNotifier.getUploadQueue().enqueue(info);
                fileEventNotifier.setPinned(entry, true);
                stats.getRegisteredFiles().incrementAndGet();
                stats.getRegisteredBytes().addAndGet(entry.getRefCount());
            }
        }
    }

    /**
     * Looks up the file by entry id and inode and checks its versions in order, stopping at the
     * first whose block at this number has the same version. A deleted block or missing metadata
     * gives null; otherwise the pair holds the block metadata and that version's size.
     */
    private ZalnetiaPair<BlockMetadata, Long> findMetadata(CacheEntry entry, BlockVersionId blockInfo) {
        ZalnetiaPair<BlockMetadata, Long> blockMetadata = null;
        try {
            var file = directoryService.findFile(entry.getId(), blockInfo.getInode());
            for (var version : file.getVersions().getAll()) {
                var metadata = version.getBlocks().get(blockInfo.getBlockNumber());
                if (metadata != null && (metadata.getVersion() == blockInfo.getVersion())) {
                    if (!metadata.isDeleted()) {
                        blockMetadata = new ZalnetiaPair<>(metadata, version.getSize());
                    }
                    break;
                }
            }
        } catch (MetadataNotFoundException e) {
            // Ignore
        }
        return blockMetadata;
    }

    /**
     * Example: prefix /c and path /c/ns1/a/b/blk give relative ns1/a/b/blk, name ns1 and depth 4 -
     * 2 = 2; a file at /c/blk gives depth -1.
     */
    private PathInfo resolvePathInfo(Path path, Path prefixPath) {
        var relative = prefixPath.relativize(path);
        var directoryName = relative.getName(0).toString();
        var namespaceId = lookupNamespace(directoryName);
        int depth = relative.getNameCount() - 2;
        return new PathInfo(namespaceId, directoryName, depth);
    }

    /**
     * Takes the first context whose directory name matches and returns its cache name as the
     * namespace id, or null when none matches.
     */
    private String lookupNamespace(String directoryName) {
        var context = namespaces.values().stream()
                .filter(c -> directoryName.equals(c.getDirectoryName()))
                .findFirst()
                .orElse(null);
        return (context == null) ? null : context.getCacheName();
    }

    /**
     * Strips the cache URL prefix and takes the segment after the first character, e.g. a
     * remainder of "/ns1/x/blk" gives "ns1", and "/ns1" with no further slash also gives "ns1".
     */
    private PathInfo resolveSmbPath(SmbCacheDiskLocation loc, String path) {
        var url = loc.getCacheUrl();
        var relative = path.substring(url.length());
        int offset = 1;
        int nextIndex = relative.indexOf('/', offset);
        var directoryName = (nextIndex == -1) ? relative.substring(offset) : relative.substring(offset, nextIndex);
        var namespaceId = lookupNamespace(directoryName);
        int depth = -1; // depth is tracked by the caller while walking the share
        return new PathInfo(namespaceId, directoryName, depth);
    }

    /**
     * Waits up to 60 seconds for a running task before forcing shutdown; it doesn't set cancelled.
     * The repository is closed only after the executor has stopped or been forced to.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        repository.close();
    }
}
