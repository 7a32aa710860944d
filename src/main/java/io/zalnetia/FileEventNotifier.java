package io.zalnetia;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.rocksdb.repository.BlockCacheRepository;
import io.zalnetia.core.rocksdb.repository.cache.CacheEntry;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.storageService.cache.CacheFile;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.CacheManager;
import io.zalnetia.core.storageService.cache.CacheOperations;
import io.zalnetia.core.storageService.cache.CachedBlock;
import io.zalnetia.core.storageService.events.FileEventDispatcher;
import io.zalnetia.core.storageService.events.FileEventType;
import io.zalnetia.core.general.exceptions.NoInternetConnectionException;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The storage service's view of the files whose blocks sit in the cache. It keeps the cache file
 * of every open inode with an open count, the cache context of every volume (the node cache), the
 * block records and the upload queue, and it publishes upload events to the subscribers of the
 * dispatcher. While recording, the inode of every published event is kept per volume.
 */
public class FileEventNotifier {
    private final FileEventDispatcher dispatcher;
    private final BlockCacheRepository repository;
    private final Cache<String, CacheContext> nodeCache;
    // keyed by volume and inode: the inode numbers of each volume start at the same value
    private final Map<OpenKey, OpenFile> openFiles = new ConcurrentHashMap<>();
    private final Map<String, Map<Long, Map<BlockKey, BlockLocation>>> blockLocations = new ConcurrentHashMap<>();
    private final EventStore eventStore = new EventStore();
    private volatile CacheManager cacheManager;
    private volatile UploadQueue uploadQueue;

    public FileEventNotifier(FileEventDispatcher dispatcher, BlockCacheRepository repository) {
        this.dispatcher = Objects.requireNonNull(dispatcher);
        this.repository = Objects.requireNonNull(repository);
        this.nodeCache = CacheBuilder.newBuilder().build();
    }

    /**
     * The cache manager and the upload queue take this notifier in their constructors, so they
     * are handed in afterwards.
     */
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setUploadQueue(UploadQueue uploadQueue) {
        this.uploadQueue = uploadQueue;
    }

    public CacheManager getService() {
        return cacheManager;
    }

    /**
     * Records a block already in a cache folder, as found by a migration.
     */
    public void addEntry(CacheEntry entry) {
        repository.insertBlockRecord(entry);
    }

    /**
     * Cache context of each volume, keyed by volume id.
     */
    public Cache<String, CacheContext> getNodeCache() {
        return nodeCache;
    }

    public UploadQueue getUploadQueue() {
        return uploadQueue;
    }

    public EventStore getEventStore() {
        return eventStore;
    }

    /**
     * Pauses the uploads and waits for the blocks in flight, then records the inodes that change
     * until stopRecording, which resumes the uploads.
     */
    public void startRecording() throws InterruptedException {
        uploadQueue.flush();
        eventStore.setRecording(true);
    }

    public void stopRecording() {
        eventStore.setRecording(false);
        uploadQueue.closeRepository();
    }

    public void publish(long inode, FileEventType type) {
        OpenKey key = keyOf(inode);
        OpenFile open = key == null ? null : openFiles.get(key);
        if (open != null) {
            eventStore.record(open.file.getCacheContext().getCacheName(), inode);
        }
        dispatcher.dispatch(inode, type);
    }

    /**
     * One event for each inode among the blocks.
     */
    public void publish(Collection<CachedBlock> blocks, FileEventType type) {
        Set<Long> inodes = new HashSet<>();
        for (CachedBlock block : blocks) {
            long inode = BlockVersionId.parseInode(block.getName());
            if (inodes.add(inode)) {
                eventStore.record(block.getCacheContext().getCacheName(), inode);
                dispatcher.dispatch(inode, type);
            }
        }
    }

    /**
     * A block missing from a cache that has just gone down may still come back with that cache.
     */
    public boolean canRecover(CacheInstance instance) {
        return cacheManager.checkDisconnected(instance);
    }

    /**
     * Blocks that failed for lack of space can be written again when the caches together still
     * have room for them.
     */
    public static boolean isRetryable(IOException original, long failedBytes) {
        String message = original.getMessage();
        if (original instanceof FileSystemException fse && fse.getReason() != null) {
            message = fse.getReason();
        }
        boolean noSpace = message != null && message.toLowerCase().contains("space");
        return noSpace && CacheOperations.hasFreeSpace(failedBytes);
    }

    private CacheContext getContext(String volumeId) throws InconsistentVolumeListException {
        CacheContext context = nodeCache.getIfPresent(volumeId);
        if (context == null) {
            throw new InconsistentVolumeListException(volumeId);
        }
        return context;
    }

    /**
     * Opens the cache file of an inode, or counts one more user of the open one. Each call is
     * paired with releaseCacheFile.
     */
    public CacheFile openCacheFile(long inode, String volumeId) throws InconsistentVolumeListException {
        CacheContext context = getContext(volumeId);
        OpenFile open = openFiles.compute(new OpenKey(volumeId, inode), (k, existing) -> {
            OpenFile result = existing != null ? existing : new OpenFile(new CacheFile(inode, context));
            result.count++;
            return result;
        });
        return open.file;
    }

    /**
     * Drops one user of the inode's cache file; the last one closes its blocks.
     */
    public void releaseCacheFile(long inode) {
        CacheFile file = findCacheFile(inode);
        if (file != null) {
            releaseCacheFile(file);
        }
    }

    public void releaseCacheFile(CacheFile file) {
        long inode = file.getFileId();
        // closed within the map's step, so that the next open of the inode waits for it: the pages of the cache file that
        // open makes are queued under the same keys (BlockSyncKey), which this close takes off the flush queue
        openFiles.computeIfPresent(new OpenKey(file.getCacheContext().getCacheName(), inode), (k, open) -> {
            if (--open.count > 0) {
                return open;
            }
            try {
                open.file.closeAllBlocks();
            } catch (IOException e) {
                Loggers.systemLogger.error("Cannot close cache file {}", inode, e);
            }
            return null;
        });
    }

    public CacheFile findCacheFile(long inode) {
        OpenKey key = keyOf(inode);
        return key == null ? null : findCacheFile(inode, key.volumeId());
    }

    public CacheFile findCacheFile(long inode, String volumeId) {
        OpenFile open = openFiles.get(new OpenKey(volumeId, inode));
        return open == null ? null : open.file;
    }

    /** The key of the inode's open file in any volume, null when none is open. */
    private OpenKey keyOf(long inode) {
        return openFiles.keySet().stream().filter(k -> k.inode() == inode).findFirst().orElse(null);
    }

    /**
     * The open cache file of the block's inode, or one built for the upload that holds only this
     * block. IOException when the cache holds no record of the block.
     */
    public CacheFile getCacheFile(BlockVersionId key, String volumeId) throws InvalidNamespaceException, IOException {
        CacheFile file = findCacheFile(key.getInode(), volumeId);
        if (file == null) {
            CacheContext context = nodeCache.getIfPresent(volumeId);
            if (context == null) {
                throw new InvalidNamespaceException(volumeId);
            }
            file = new CacheFile(key.getInode(), context);
        }
        if (file.findBlock(key.toString()) == null && !loadBlock(file, key.toString())) {
            throw new IOException("No cache record for block " + key);
        }
        return file;
    }

    /**
     * Attaches the block's cache record to the file unless it is there; false when there is no
     * record. A written block whose file an available cache no longer has loses its record too, so
     * that it is fetched again instead of read as zeros.
     */
    public boolean loadBlock(CacheFile file, String blockName) {
        if (file.findBlock(blockName) != null) {
            return true;
        }
        CacheEntry entry = repository.getBlockRecord(CacheEntry.keyOf(file.getCacheContext().getCacheName(), blockName));
        if (entry == null) {
            return false;
        }
        CacheInstance cache = entry.getStorageCache();
        if (entry.getRefCount() > 0 && cache.isAvailable()
                && !CacheOperations.fileExists(cache, file.getCacheContext(), blockName, new BlockDataSource(BlockVersionId.parseInode(blockName)))) {
            Loggers.systemLogger.warn("Block {} has a cache record but no cache file", blockName);
            if (repository.appendRemoveLog(entry, file.getCacheContext())) {
                repository.completeDelete(entry);
            }
            return false;
        }
        file.putBlock(BlockVersionId.parseBlockNumber(blockName), entry);
        return true;
    }

    /**
     * Gives the block's dirty bytes back to its cache and ends the pending write of its record.
     */
    public void releaseBlock(CacheFile file, int blockIndex) {
        CacheEntry entry = file.drainBlock(blockIndex);
        if (entry != null) {
            repository.releaseBlockRecord(entry);
        }
    }

    public CacheEntry findCacheEntry(String blockName, String volumeId) {
        return repository.getBlockRecord(CacheEntry.keyOf(volumeId, blockName));
    }

    /**
     * Ends the pending operation logged for a block record found with findCacheEntry.
     */
    public void releaseEntry(CacheEntry entry) {
        repository.releaseBlockRecord(entry);
    }

    /**
     * A cache with room for the bytes, waiting for eviction when all are full.
     */
    public CacheInstance allocateCache(long length)
            throws ForcedSyncException, NoInternetConnectionException, InternalStateException, InterruptedException {
        return cacheManager.acquireCache(length, true);
    }

    /**
     * A new block record in the cache. A record of the volume already under the name is left from
     * content its metadata no longer holds (a namespace started again without it gives its block
     * names out again): it is deleted with its cache file first. Null when the name is still taken.
     */
    public CacheEntry createCacheEntry(long inode, String blockName, CacheInstance cache, String volumeId)
            throws InconsistentVolumeListException {
        CacheContext context = getContext(volumeId);
        CacheEntry entry = repository.createBlockRecord(blockName, cache, context);
        if (entry != null) {
            return entry;
        }
        CacheEntry stale = repository.getBlockRecord(CacheEntry.keyOf(volumeId, blockName));
        if (stale != null && volumeId.equals(stale.getId()) && repository.appendRemoveLog(stale, context)) {
            try {
                CacheOperations.renameFile(stale.getStorageCache(), context.getDirectoryName(), blockName, new BlockDataSource(inode));
            } catch (IOException e) {
                Loggers.systemLogger.warn("Cannot delete the stale cache file of block {}", blockName, e);
            }
            repository.completeDelete(stale);
        }
        return repository.createBlockRecord(blockName, cache, context);
    }

    /**
     * Attaches the cached blocks of the given versions to the inode's cache file. False when a
     * block has no cache record.
     */
    public boolean writeBlocks(String volumeId, long inode, Map<Integer, BlockMetadata> blocks)
            throws InconsistentVolumeListException {
        CacheFile file = openCacheFile(inode, volumeId);
        try {
            for (Map.Entry<Integer, BlockMetadata> block : blocks.entrySet()) {
                String name = BlockVersionId.formatVersionId(inode, block.getKey(), block.getValue().getVersion());
                if (!loadBlock(file, name)) {
                    return false;
                }
            }
            return true;
        } finally {
            releaseCacheFile(file);
        }
    }

    /**
     * Where the blocks of an inode are stored in the cloud, by block key.
     */
    public void saveBlockLocations(long inode, Map<BlockKey, BlockLocation> locations, String volumeId) {
        blockLocations.computeIfAbsent(volumeId, v -> new ConcurrentHashMap<>())
                .merge(inode, new ConcurrentHashMap<>(locations), (old, add) -> {
                    old.putAll(add);
                    return old;
                });
    }

    /**
     * Closes the cache files of a volume and forgets its block locations.
     */
    public void removeCache(String volumeId) {
        openFiles.entrySet().removeIf(e -> {
            CacheFile file = e.getValue().file;
            if (!file.getCacheContext().getCacheName().equals(volumeId)) {
                return false;
            }
            try {
                file.closeAllBlocks();
            } catch (IOException ex) {
                Loggers.systemLogger.error("Cannot close cache file {}", e.getKey(), ex);
            }
            return true;
        });
        blockLocations.remove(volumeId);
    }

    /**
     * Completes the write of a block flushed to its cache: its record keeps the block's size, so
     * a later open reads the block back, and it stays dirty until its upload unpins it.
     */
    public void completeBlock(CacheEntry entry) {
        entry.setDirty(true);
        repository.updateBlockRecordSize(entry, entry.getRefCount());
    }

    /**
     * A pinned block waits for its upload: it is dirty and stays in the cache. The record's own
     * pinned flag tells whether its cache file is encrypted, so it is left alone.
     */
    public void setPinned(CacheEntry entry, boolean pinned) {
        entry.setDirty(pinned);
        if (pinned) {
            repository.updateBlockRecord(entry);
        } else {
            entry.getStorageCache().subtractDirtyBytes(entry.getRefCount());
            repository.insertBlockRecord(entry);
        }
    }

    /**
     * Whether a block can be taken for eviction: false when it has no record (under its key,
     * CacheEntry.getKey). The delete itself is claimed by the repository when the eviction logs it.
     */
    public boolean tryLock(String key) {
        return repository.getBlockRecord(key) != null;
    }

    /**
     * The record of a block to evict, or null when it has none or is protected.
     */
    public CacheEntry lockAndFetch(String key) {
        CacheEntry entry = repository.getBlockRecord(key);
        if (entry == null || isProtected(entry)) {
            return null;
        }
        return entry;
    }

    /**
     * Dirty (pinned) blocks, and blocks that an open file holds, stay in the cache.
     */
    public boolean isProtected(CacheEntry entry) {
        if (entry.isDirty()) {
            return true;
        }
        long inode;
        try {
            inode = BlockVersionId.parseInode(entry.getName());
        } catch (IllegalArgumentException e) {
            return false;
        }
        CacheFile file = findCacheFile(inode, entry.getId());
        return file != null && (file.findBlock(entry.getName()) != null || file.hasOpenReference(entry.getName()));
    }

    private record OpenKey(String volumeId, long inode) {
    }

    private static final class OpenFile {
        private final CacheFile file;
        private int count;

        private OpenFile(CacheFile file) {
            this.file = file;
        }
    }

    /**
     * Inodes with events per volume, kept only while recording.
     */
    public static final class EventStore {
        private final Map<String, Set<Long>> changed = new ConcurrentHashMap<>();
        private volatile boolean recording;

        void setRecording(boolean recording) {
            this.recording = recording;
            if (recording) {
                changed.clear();
            }
        }

        void record(String volumeId, long inode) {
            if (recording) {
                changed.computeIfAbsent(volumeId, v -> ConcurrentHashMap.newKeySet()).add(inode);
            }
        }

        public Set<Long> getChangedInodes(String volumeId) {
            return Set.copyOf(changed.getOrDefault(volumeId, Set.of()));
        }
    }
}
