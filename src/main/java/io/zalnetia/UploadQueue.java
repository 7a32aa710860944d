/*
 * Sits between the persistent upload queue, a background upload thread and the file metadata kept
 * by the directory service. The upload thread calls back into this class: aggregateBlock turns a
 * queued block into an aggregation result, a request to handle later, or an error; markUploaded
 * then writes the finished upload into each block's file metadata; releaseBlocks unpins the cached
 * data. An inode reference table keeps file nodes held while an aggregation for them is pending.
 * Per-inode interned string locks ("openClose", then "uploadData") order metadata changes against
 * file open and close and against offset collection. Callers construct the queue, call
 * startUploader, and end with shutdown.
 */
package io.zalnetia;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.object.FeObjectTransitState;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.directoryService.InodeRefCounter;
import io.zalnetia.core.nitritedb.migration.repository.OldDataUploadOracleRepository;
import io.zalnetia.core.rocksdb.repository.DataUploadQueue;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationLinkInfo;
import io.zalnetia.core.rocksdb.repository.blockAggregation.BlockVersionAggregation;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.storageService.cache.CacheFile;
import io.zalnetia.core.storageService.cache.CachedBlock;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.crypto.SecretKey;

public class UploadQueue {
    private final FileEventNotifier fileEventNotifier;
    private final DirectoryService directoryService;
    private final DataUploadQueue repository;
    private final InodeRefCounter inodeTable;
    private final DataUploadThread uploader;

    /**
     * Tells the queue whether data from the older database is present in the database directory; a
     * queue init failure is rethrown as DataPlaneInitException. The upload thread receives this
     * instance but is not started here.
     */
    public UploadQueue(FileEventNotifier fileEventNotifier, DirectoryService directoryService, StorageAccessor storageAccessor) throws DataPlaneInitException {
        this.fileEventNotifier = Objects.requireNonNull(fileEventNotifier);
        this.directoryService = Objects.requireNonNull(directoryService);
        boolean oldDBExists = OldDataUploadOracleRepository.hasOldDBData(AppDirs.getDbDir());
        try {
            this.repository = new DataUploadQueue(oldDBExists);
        } catch (DbInitException e) {
            throw new DataPlaneInitException(e);
        }
        this.inodeTable = new InodeRefCounter();
        this.uploader = new DataUploadThread(this, repository, storageAccessor, fileEventNotifier);
    }

    /**
     * Starting only a NEW thread makes repeated calls harmless, since Thread.start throws
     * IllegalThreadStateException on a thread that was already started or has ended.
     */
    public void startUploader() {
        if (this.uploader.getState() == Thread.State.NEW) {
            this.uploader.start();
        }
    }

    public long getTotalBytes() {
        return repository.getObjectCount();
    }

    public long countBlocks(String nsName, boolean all) {
        return repository.getBlockObjectCount(nsName, all);
    }

    public UsageCount findRecord(String s) {
        return repository.getQueueInfo(s);
    }

    public boolean isRepositoryReady() {
        return repository.isQueueEmpty();
    }

    public boolean isUploading() {
        return repository.isDrained();
    }

    public void enqueue(BlockInfo entry) {
        repository.enqueue(entry);
    }

    public boolean hasBlock(String k) {
        return repository.containsObject(k);
    }

    public boolean isDeleted(String k) {
        return repository.isBlockSending(k);
    }

    public boolean hasEntry(String k) {
        return repository.contains(k);
    }

    private UploadHandler getNamespaceHandler(String namespaceName) throws NamespaceNotFoundException {
        return directoryService.getUploadHandler(namespaceName);
    }

    /**
     * Returns false at the first block not yet uploaded, and true when every block is uploaded,
     * including a version with no blocks. An uploaded block whose key is still queued is only
     * logged and does not change the result.
     */
    public boolean areBlocksUploaded(FileVersion version) {
        for (Map.Entry<Integer, BlockMetadata> e : version.getBlocks().entrySet()) {
            int gap = e.getKey();
            BlockMetadata bd = e.getValue();
            if (!bd.isUploaded()) {
                return false;
            }
            String key = BlockVersionId.formatVersionId(version.getInodeId(), gap, bd.getVersion());
            if (hasEntry(key)) {
                Loggers.systemLogger.error(
                        "Strange behaviour alert! Block key {} is in cloud and at the same time being uploaded!",
                        key);
            }
        }
        return true;
    }

    /**
     * Builds the candidate filter for a window of 10 blocks. Without a request, or when the
     * request's namespace has no handler, every block passes; otherwise the namespace handler
     * decides which blocks may join the request.
     */
    public UploadCandidate createBlockFilter(AggregationRequest req, String name) {
        int windowSizeInBlocks = 10;
        try {
            Predicate<BlockInfo> namespacePredicate;
            if (req == null) {
                namespacePredicate = pr -> true;
            } else {
                UploadHandler uploadHandler = getNamespaceHandler(req.getName());
                namespacePredicate = uploadHandler.createPredicate(req);
            }
            return new UploadCandidate(name, namespacePredicate, windowSizeInBlocks);
        } catch (NamespaceNotFoundException e) {
            // namespace from request not found.
        }

        return new UploadCandidate(name, pr -> true, windowSizeInBlocks);
    }

    /**
     * Every error returned here is non-retryable. The steps run in order: load the cache file,
     * touch the block in the given window, load the file node, check the inode, drop the block if
     * a later version owns its object name, then hand it to the namespace handler.
     */
    public AggregationOutcome aggregateBlock(String namespaceName, BlockVersionId requestKey, int windowId,
            AggregationRequest requestIn, short shard, boolean isSystemInode) {

        // find block in cache
        CacheFile cacheFile;
        try {
            cacheFile = fileEventNotifier.getCacheFile(requestKey, namespaceName);
        } catch (InvalidNamespaceException e) {
            return AggregationOutcome.ofError(false, "Invalid namespace: " + namespaceName);
        } catch (IOException e) {
            return AggregationOutcome.ofError(false,
                    "Block not marked as uploaded [could be ok due to restart timing]: " + requestKey);
        }

        if (cacheFile == null) {
            return AggregationOutcome.ofError(false,
                    "Cache pointer is no longer valid for " + requestKey);
        }

        CachedBlock request = cacheFile.touchBlock(requestKey.toString(), windowId);
        if (request == null) {
            return AggregationOutcome.ofError(false, "Block data does not exist, internal error for: " + requestKey);
        }
        if (request.getCache() == null) {
            return AggregationOutcome.ofError(false, "Cache no longer exists: " + requestKey);
        }

        boolean own = false;
        FileNode fileNode;
        // The interned string gives one lock object per inode, shared with markUploaded, so the
        // file node lookup and the reference registration cannot interleave with marking that
        // inode's blocks uploaded.
        synchronized ((requestKey.getInode() + "openClose").intern()) {
            try {
                fileNode = directoryService.getFileNode(namespaceName, requestKey.getInode());
            } catch (MetadataNotFoundException e) {
                return AggregationOutcome.ofError(false, "Metadata for file not found");
            }

            // a new request holds its own reference on the inode metadata
            if (requestIn == null) {
                // Only a call that starts a new request takes a reference, so own records whether
                // each early return below must release it.
                own = true;
                putInodeMetadata(requestKey.getInode(), fileNode);
            }
        }

        if (!fileNode.isInodeValid(requestKey.getInode())) {
            if (own) {
                removeInodeMetadata(requestKey.getInode());
            }

            return AggregationOutcome.ofError(false, "Inode is no longer valid");
        }

        // a later version of the block goes to the object of the same name (inode_index): an outdated one, as a
        // cancelled upload leaves it sending for the next start, is not uploaded over it
        if (holdsObjectOf(fileNode, requestKey, requestKey.getVersion())) {
            if (own) {
                removeInodeMetadata(requestKey.getInode());
            }
            // The block goes no further, so its cache entry is unpinned before returning.
            releaseBlock(request);
            return AggregationOutcome.ofOutdated("Block version is outdated: " + requestKey);
        }

        SecretKey blockKey = fileNode.getInodeKey(requestKey.getInode());

        // A new request carries the namespace, the inode's key and the shard; it is also what
        // ofRequest hands back below when the handler returns no result.
        if (requestIn == null) {
            requestIn = new AggregationRequest(namespaceName, blockKey, shard);
        }

        AggregationResult response;
        try {
            UploadHandler uploadHandler = getNamespaceHandler(namespaceName);
            response = uploadHandler.aggregateBlock(requestIn, request, inodeTable,
                    CommonUtils.isTempOrBackupFileName(fileNode.getFileName()), isSystemInode);
        } catch (NamespaceNotFoundException e) {
            if (own) {
                removeInodeMetadata(requestKey.getInode());
            }

            return AggregationOutcome.ofError(false, "Invalid namespace on aggregation: " + namespaceName);
        }

        // No result yet: the reference is dropped and the request is returned so the block can be
        // handled again later.
        if (response == null) {
            if (own) {
                removeInodeMetadata(requestKey.getInode());
            }

            return AggregationOutcome.ofRequest(requestIn);
        }

        // A pending result keeps the reference taken above; any finished result releases it.
        if (!response.isPending() && own) {
            removeInodeMetadata(requestKey.getInode());
        }

        return AggregationOutcome.ofResult(response);
    }

    /**
     * Asks the namespace handler to build an aggregation for the request with the inode reference
     * table, and wraps it as a result; a missing handler gives a non-retryable error.
     */
    public AggregationOutcome aggregateRequest(AggregationRequest request) {
        try {
            UploadHandler uploadHandler = getNamespaceHandler(request.getName());
            Aggregation agg = uploadHandler.buildAggregation(request, inodeTable);
            return AggregationOutcome.ofResult(new AggregationResult(agg, false));
        } catch (NamespaceNotFoundException e) {
            return AggregationOutcome.ofError(false, "Invalid namespace on aggregation: " + request.getName());
        }
    }

    /**
     * True as soon as any inode of the file still has queued objects.
     */
    private boolean hasInflightBlocks(FileNode fileNode) {
        for (Inode v : fileNode.getInodeInfo().getInodes()) {
            if (repository.hasObjectsForTimestamp(v.getInode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a finished upload. An aggregation of several blocks is first reported to the
     * namespace handler, and if that namespace is gone nothing is recorded. Each block is then
     * marked in its file metadata. A block is counted in empty when its file is missing, deleted
     * or has no namespace, or when its version is obsolete or the mark is refused. Only when every
     * block was counted empty does the method register the object on its own; otherwise it passes
     * all offsets and target details to recordPartialUpload.
     */
    public void markUploaded(Aggregation aag) {
        Instant uploadTimestamp = Instant.now();
        int nb = aag.getBlocks().size();
        int empty = 0;
        boolean held = false;
        boolean isAggregation = nb > 1;
        UploadHandler uploadHandler = null;
        if (isAggregation) {
            try {
                uploadHandler = getNamespaceHandler(aag.getName());
                uploadHandler.onAggregationUploaded(aag, uploadTimestamp);
                Loggers.systemLogger.debug("Successfully uploaded aggregation {}", aag.getId().toString());
            } catch (NamespaceNotFoundException e) {
                return;
            }
        }

        short shard = aag.getShard();
        short gap = 0;
        // The aggregated object holds each block's 16-byte aligned data in list order.
        long offset = 0;
        for (CachedBlock ob : aag.getBlocks()) {
            BlockVersionId vid = BlockVersionId.parseVersionId(ob.getName());
            long blockOffset = offset;
            offset += CommonUtils.alignTo16Bytes(ob.getBlockSize());

            // Takes the inode's openClose lock, which aggregateBlock also takes, and then its
            // uploadData lock, which collectUploadedOffsets takes.
            synchronized ((vid.getInode() + "openClose").intern()) {
                synchronized ((vid.getInode() + "uploadData").intern()) {

                    BlockVersionAggregation blockVersionAggregation = null;
                    if (isAggregation) {
                        // gap counts up before any block can be skipped, so each block's
                        // aggregation index equals its position in the list.
                        blockVersionAggregation = new BlockVersionAggregation(
                                aag.getId().toString(),
                                gap++
                        );
                    }

                    // get file node
                    FileNode fileNode;
                    try {
                        fileNode = directoryService.getFileNode(aag.getName(), vid.getInode());
                        if (fileNode.isDeleted()) {
                            // the deleted mark a trash deletion leaves holds no block: the file is gone
                            throw new MetadataNotFoundException(aag.getName() + ":" + vid.getInode());
                        }
                    } catch (MetadataNotFoundException e) {
                        System.err.println("----> ATTENTION: dataObjectSuccessfullyUploaded -> meta not exists, key = " + vid);

                        // discard block aggregation
                        if (uploadHandler != null) {
                            uploadHandler.discardBlockAggregation(blockVersionAggregation);
                        }
                        empty++;
                        continue;
                    }

                    if (fileNode.getNamespace() == null) {
                        System.err.println("----> ATTENTION: dataObjectSuccessfullyUploaded -> namespace == null");

                        empty++;
                        continue;
                    }

                    BlockUploadState bi = fileNode.getBlockUploadState(vid);

                    // Long.MIN_VALUE below makes any version of the block stored under the object
                    // name count, not only later ones.
                    if (bi.isObsolete()) {
                        // a later version of the block goes to the object of the same name (inode_index), which it keeps;
                        // so may one while the file is open: a PUT or rewrite truncates it first and commits at its close
                        held |= fileEventNotifier.findCacheFile(vid.getInode(), aag.getName()) != null || holdsObjectOf(fileNode, vid, Long.MIN_VALUE);
                        // discard block aggregation
                        if (uploadHandler != null) {
                            uploadHandler.discardBlockAggregation(blockVersionAggregation);
                        }
                        empty++;
                        continue;
                    }

                    // A single block's object keeps the block's own timestamp in place of the
                    // upload time; an aggregation keeps the time taken at the start.
                    if (!isAggregation) {
                        uploadTimestamp = bi.getTimestamp();
                    }

                    if (isAggregation ?
                            fileNode.markBlockAggregated(vid.getInode(), vid.getVersion(), shard, true,
                                    blockVersionAggregation, blockOffset) :
                            fileNode.markBlockUploaded(vid.getInode(), vid.getVersion(), shard, true,
                                    aag.getUploadMode(), aag.getClient().getBits())) {
                        directoryService.saveFileNode(fileNode, false);
                    } else {
                        // A refused mark is handled like an obsolete block, and it may likewise
                        // mark the object as held.
                        held |= fileEventNotifier.findCacheFile(vid.getInode(), aag.getName()) != null || holdsObjectOf(fileNode, vid, Long.MIN_VALUE);
                        // discard block aggregation
                        if (uploadHandler != null) {
                            uploadHandler.discardBlockAggregation(blockVersionAggregation);
                        }
                        empty++;
                        continue;
                    }
                }
            }
        }

        // This is also true when the list is empty. An aggregation is then registered and linked
        // with none of its blocks marked; a single block's object is registered only if nothing
        // else still holds its name. The summary is recorded in both cases.
        if (empty == nb) {
            if (isAggregation) {
                directoryService.registerAggregatedObject(aag.getName(), aag.getClient().getBits(), aag.getUploadMode(), aag.getTotalSize());
                directoryService.linkAggregation(aag.getId(), aag.getName(), new AggregationLinkInfo(aag.getClient().getBits(), null));
            } else if (!held) {
                directoryService.registerBlockObject(BlockVersionId.parseVersionId(aag.getBlocks().getFirst().getName()), aag.getName(),
                        shard, aag.getClient().getBits(), null);
            }

            directoryService.recordUploadSummary(aag.getName(), aag.getClientConfig(), uploadTimestamp);
        } else {
            directoryService.recordPartialUpload(aag.getName(), aag.getClient(), aag.getClientConfig(),
                    aag.getBlockOffsets(), aag.getUploadMode(), aag.getTotalSize(), isAggregation, uploadTimestamp);
        }
    }

    /** Whether the single block of the upload has a later version in its file, stored under the same object name. */
    public boolean isOutdated(Aggregation aag) {
        // Aggregations of several blocks and files without metadata give false. For example, block
        // 0 of inode 7 uploaded in version 9 is outdated once the file holds an object for inode
        // 7, block 0, in version 10.
        BlockVersionId vid = BlockVersionId.parseVersionId(aag.getFirstBlockKey());
        try {
            return aag.getBlocks().size() == 1 && holdsObjectOf(directoryService.getFileNode(aag.getName(), vid.getInode()), vid, vid.getVersion());
        } catch (MetadataNotFoundException e) {
            return false;
        }
    }

    /** Whether the file holds a version after this one of the block stored under its object name (inode_index). */
    private static boolean holdsObjectOf(FileNode fileNode, BlockVersionId vid, long afterVersion) {
        // under the file's lock: a commit takes a version's blocks out of its inode before it puts the new ones in
        synchronized (fileNode.lock) {
            // Matches objects of the same inode and block number whose version is above
            // afterVersion: for a block in version 9, an object in version 10 matches and one in
            // version 9 does not. An invalid inode gives false before findInode is reached.
            return fileNode.isInodeValid(vid.getInode()) && fileNode.getInodeInfo().findInode(vid.getInode()).getObjects().values().stream()
                    .anyMatch(b -> b.getObjectInode() == vid.getInode() && b.getChunk() == vid.getBlockNumber() && b.getVersion() > afterVersion);
        }
    }

    /**
     * Records only the upload summary with the current time, and touches no block metadata.
     */
    public void finishUpload(Aggregation ag) {
        Instant now = Instant.now();
        final String nsName = ag.getName();
        directoryService.recordUploadSummary(nsName, ag.getClientConfig(), now);
    }

    /**
     * Unpins the cache entry of every block in the upload; releaseBlock does the same for one
     * block.
     */
    public void releaseBlocks(Aggregation ag) {
        for (CachedBlock b : ag.getBlocks()) {
            fileEventNotifier.setPinned(b.getCacheEntry(), false);
        }
    }

    public void releaseBlock(CachedBlock b) {
        fileEventNotifier.setPinned(b.getCacheEntry(), false);
    }

    public void removeNamespace(String namespace) {
        fileEventNotifier.removeCache(namespace);
    }

    public Set<String> getKeysByInode(long inode) {
        return repository.getKeysForTimestamp(inode);
    }

    public Set<Long> getInodeIds(String namespace) {
        return repository.getTimestampsForBlock(namespace);
    }

    /**
     * Runs under the inode's uploadData lock, the same one markUploaded takes. It collects queued
     * entries of this inode that belong to the given version and name a block whose original
     * version is higher. Each such block index maps to the version parsed from the entry's path:
     * block 2 at version 5 with a queued entry parsed as version 3 gives 2 -> 3, and a parsed
     * version of 5 or more is left out.
     */
    public Map<Integer, Long> collectUploadedOffsets(RepositoryState cacheData, Map<Integer, BlockMetadata> origVersionedBlocks, long version) {
        synchronized ((cacheData.getStorageInfo().getInode() + "uploadData").intern()) {
            Map<Integer, Long> uploadData = new HashMap<>();
            for (BlockInfo ob : repository.getObjectsForTimestamp(cacheData.getStorageInfo().getInode())) {
                if (ob == null) {
                    continue;
                }

                BlockVersionId blockIdInfo = BlockVersionId.parseVersionId(ob.getPath());
                int gap = blockIdInfo.getBlockNumber();
                BlockMetadata vbd = origVersionedBlocks.get(gap);
                if (vbd != null && ob.getTimestamp() == version) {
                    long blockLen = blockIdInfo.getVersion();
                    if (vbd.getVersion() > blockLen) {
                        uploadData.put(gap, blockLen);
                    }
                }
            }

            return uploadData;
        }
    }

    /**
     * Hands the keys to the repository's removeObjects for the namespace; addKey wraps one key in
     * an immutable set.
     */
    public void addKey(String nsName, String key) {
        addKeys(nsName, Set.of(key));
    }

    public void addKeys(String namespace, Set<String> keys) {
        repository.removeObjects(namespace, keys);
    }

    public boolean hasInode(long inode) {
        return repository.hasObjectsForTimestamp(inode);
    }

    public FeObjectTransitState getTransitState(long inode) {
        return repository.getTransitState(inode);
    }

    public void deleteEntries(long inode) {
        repository.removeObjectsForTimestamp(inode);
    }

    public FileNode getInodeMetadata(long inode) {
        return inodeTable.getNode(inode);
    }

    /**
     * These delegate to the inode reference table; aggregateBlock pairs each putInodeMetadata with
     * a removeInodeMetadata unless the result stays pending.
     */
    public void putInodeMetadata(long inode, FileNode fileNode) {
        inodeTable.retain(inode, fileNode);
    }

    public void removeInodeMetadata(long inode) {
        inodeTable.release(inode);
    }

    public void updateInodeMetadata(long inode, FileNode node) {
        inodeTable.replaceNode(inode, node);
    }

    public void flush() throws InterruptedException {
        repository.pause();
    }

    public void closeRepository() {
        repository.resume();
    }

    /**
     * Stops the upload thread and waits for it before closing the repository it uses. An interrupt
     * while waiting restores the interrupt flag, and the repository is still closed.
     */
    public void shutdown() {
        uploader.shutdown();
        try {
            uploader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        repository.close();
    }
}
