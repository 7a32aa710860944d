/*
 * Makes conflict copies of a file whose local and remote versions have diverged.
 * createConflictNode finds a free "_conflict" name in the parent folder and builds a new file node
 * that reuses the original version's block map. generateDataConflict then copies the raw block
 * bytes from the original inode's cache file into the new inode's cache file and saves a
 * block-location map for the source inode. Next, the node, its inode mapping, the parent's child
 * entry and a CREATE operation are written in one batch. Finally, queueConflicts puts the copied
 * blocks on the upload queue and releases the target cache file that generateDataConflict left
 * open.
 */
package io.zalnetia.core.directoryService.mergeUtils;

import io.zalnetia.BatchWriter;
import io.zalnetia.BlockInfo;
import io.zalnetia.BlockKey;
import io.zalnetia.BlockLocation;
import io.zalnetia.BlockVersionId;
import io.zalnetia.FileEventNotifier;
import io.zalnetia.FolderHandle;
import io.zalnetia.ForcedSyncException;
import io.zalnetia.InconsistentVolumeListException;
import io.zalnetia.InternalStateException;
import io.zalnetia.NamedException;
import io.zalnetia.common.Constants;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.directoryService.MetadataManager;
import io.zalnetia.core.general.exceptions.NoInternetConnectionException;
import io.zalnetia.core.general.rollback.RollbackEvents;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.blockAggregation.BlockVersionAggregation;
import io.zalnetia.core.rocksdb.repository.cache.CacheEntry;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentDownloadRequiredException;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;
import io.zalnetia.core.storageService.cache.CacheFile;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.CachedBlock;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Generates _conflict copies of diverged file versions and resolves conflict names.
 */
public class ConflictGenerator {
    private final DirectoryService directoryService;

    /**
     * Supplies everything used here: cache files, cache entries, block loading, block-location
     * saving and the upload queue.
     */
    private final FileEventNotifier notifier;

    public ConflictGenerator(FileEventNotifier notifier, DirectoryService directoryService) {
        this.notifier = notifier;
        this.directoryService = directoryService;
    }

    /**
     * Writes conflict block data to the given inode.
     *
     * @param namespaceId volume id
     * @param fileId      inode id
     * @param blocks      blocks to write
     * @return if the write succeeded
     */
    public boolean writeConflictBlocks(String namespaceId, long fileId, Map<Integer, BlockMetadata> blocks) {
        try {
            // Only InconsistentVolumeListException is mapped to false. Other results and
            // exceptions come straight from the notifier.
            return this.notifier.writeBlocks(namespaceId, fileId, blocks);
        } catch (InconsistentVolumeListException ex) {
            return false;
        }
    }

    /**
     * Creates a conflict copy of node's data:
     * - reads the blocks of inode "from"
     * - writes them as new blocks to inode "to".
     */
    public boolean generateDataConflict(String volumeId, long from, long to, Map<Integer, BlockMetadata> blocks) {

        // For each block this records the source location, reads the stored bytes out of the
        // "from" cache file and writes them under a name for the "to" inode with the same block
        // number and version. The location map is saved only after every block has been copied.
        Loggers.systemLogger.info("GENERATING DATA CONFLICT :: old = {}, new = {}", from, to);

        // Keyed by source block name plus hash and built up during the loop, so a failure partway
        // through never saves a partial map.
        Map<BlockKey, BlockLocation> conflictMap = new HashMap<>();

        // Declared outside the try so the finally block can tell whether the source file was
        // opened before it releases it.
        CacheFile fromFile = null;
        try {
            CacheFile toFile = this.notifier.openCacheFile(to, volumeId);
            fromFile = this.notifier.openCacheFile(from, volumeId);

            for (Map.Entry<Integer, BlockMetadata> blockEntry : blocks.entrySet()) {

                int blockNumber = blockEntry.getKey();
                BlockMetadata blockMeta = blockEntry.getValue();
                long srcVersion = blockMeta.getVersion();

                // The target name built below uses the same block number and version with the "to"
                // inode, so a copied block keeps its version. For example, block 3 at version 7
                // moves from (from, 3, 7) to (to, 3, 7).
                String sourceBlockName = BlockVersionId.formatVersionId(from, blockNumber, srcVersion);

                // 1. record the source block's location in the conflict map
                conflictMap.put(new BlockKey(sourceBlockName, blockEntry.getValue().getHash()), buildBlockLocation(blockEntry.getValue(), sourceBlockName));

                // 2. acquire CachedBlock instance from source file
                this.notifier.loadBlock(fromFile, sourceBlockName);
                // A reference is taken before the lookup so the block stays held while it is read.
                // It is released on the NamedException path and after a successful read.
                fromFile.acquireReference(sourceBlockName);

                CachedBlock sourceBlock = fromFile.findBlock(sourceBlockName);
                // If the file does not have the block yet, its cache entry is registered under the
                // block number and the block is looked up again by the entry's name.
                if (sourceBlock == null) {

                    // 2a. if block is not there, find its cache entry
                    CacheEntry ce = this.notifier.findCacheEntry(sourceBlockName, volumeId);
                    if (ce == null) {
                        // Turning this into an IOException sends it to the rollback branch below.
                        throw new IOException();
                    }

                    // put so we can retrieve it later in general flow
                    fromFile.putBlock(blockNumber, ce);
                    sourceBlock = fromFile.findBlock(ce.getName());
                }

                // 3. read block bytes - not decompressed
                byte[] decrypted;
                try {
                    // False asks for the stored form (not decompressed, per the step comment), so
                    // the target receives exactly the bytes held for the source.
                    decrypted = sourceBlock.readFullBlock(false);
                } catch (NamedException e) {
                    // Reported as an IO failure so that the rollback below runs.
                    fromFile.releaseReference(sourceBlockName);
                    throw new IOException(e);
                }

                System.out.println("successfully read from source: " + decrypted.length + " from " + sourceBlockName);

                fromFile.releaseReference(sourceBlockName);

                // 3. prepare to write into TARGET file
                String targetBlockName = BlockVersionId.formatVersionId(to, blockNumber, srcVersion);

                // i. reference counter for this block.
                toFile.acquireReference(targetBlockName);

                // ii. now write the block into new inode
                CacheInstance ci = this.notifier.allocateCache(decrypted.length);
                // The cache is sized to the exact byte count that was read. A null allocation or
                // entry aborts through the rollback branch.
                if (ci == null) {
                    throw new IOException();
                }

                CacheEntry ce = this.notifier.createCacheEntry(to, targetBlockName, ci, volumeId);
                if (ce == null) {
                    throw new IOException();
                }

                // The bytes are stored for the same block number, together with the source block's
                // metadata and the new entry.
                toFile.replaceBlockData(blockNumber, blockMeta, decrypted, ce);

                System.out.println("generated conflict block for = " + targetBlockName);
            }

        } catch (InconsistentVolumeListException ex) {
            // Here only the target file is released: no source location map is saved, and false is
            // returned.
            this.notifier.releaseCacheFile(to);

            return false;
        } catch (IOException | ForcedSyncException | NoInternetConnectionException | InternalStateException |
                 InterruptedException ex) {
            // The source location map is saved over every block in the request, not just those
            // copied before the failure. The new "to" inode's cache file is then dropped.
            this.rollbackConflicts(from, blocks, volumeId);
            // rollback "TO", entire inode, since it is new.
            this.notifier.releaseCacheFile(to);

            return false;
        } finally {
            // Runs on success and on both failure paths, so the source file opened above is
            // released exactly once whenever the open succeeded.
            if (fromFile != null) {
                this.notifier.releaseCacheFile(from);
            }
        }

        // 99. save the conflict map last, once all blocks were written
        this.saveConflictMap(from, conflictMap, volumeId);
        // True only once every block has been written and the source location map saved. The
        // target file stays open for queueConflicts.
        return true;
    }

    /**
     * Builds the same kind of location map that generateDataConflict saves on success, for the
     * given inode and all requested blocks, and stores it through the same notifier call.
     */
    private void rollbackConflicts(long inode, Map<Integer, BlockMetadata> blocks, String volumeId) {

        Map<BlockKey, BlockLocation> conflictMap = new HashMap<>();
        for (Map.Entry<Integer, BlockMetadata> entry : blocks.entrySet()) {

            // i. acquire block name
            String toBlockName = BlockVersionId.formatVersionId(inode, entry.getKey(), entry.getValue().getVersion());

            // ii. append
            conflictMap.put(new BlockKey(toBlockName, entry.getValue().getHash()), buildBlockLocation(entry.getValue(), toBlockName));
        }

        // iii. try to rollback - same way as save...
        this.notifier.saveBlockLocations(inode, conflictMap, volumeId);
    }

    /**
     * For each block, this enqueues an upload record and then releases the block and the reference
     * that generateDataConflict took on the target name. After that it discards those block
     * numbers from the file and releases the cache file for inode "to".
     */
    private void enqueueConflictBlocks(long to, CacheFile toFile, long generation, Map<Integer, BlockMetadata> blocks, String volumeId) {

        // add the new conflict blocks into the queue
        for (Map.Entry<Integer, BlockMetadata> entry : blocks.entrySet()) {

            int blockIndex = entry.getKey();

            // i. acquire block name
            BlockMetadata meta = entry.getValue();
            String toBlockName = BlockVersionId.formatVersionId(to, blockIndex, meta.getVersion());

            // Size comes from the cache file's stored copy, not the original size. The generation
            // is the conflict node's latest version number, as passed in by queueConflicts.
            BlockInfo blockInfo = new BlockInfo(toBlockName, volumeId, meta.getOriginalSize(), toFile.getBlockSize(toBlockName), generation);
            System.out.println("Adding to queue conflict block: " + toBlockName + ", file version = " + generation);

            // ii. append into queue
            this.notifier.getUploadQueue().enqueue(blockInfo);
            this.notifier.releaseBlock(toFile, blockIndex);

            toFile.releaseReference(toBlockName);
        }

        toFile.discardBlocks(blocks.keySet());
        this.notifier.releaseCacheFile(to);
    }

    private void saveConflictMap(long inode, Map<BlockKey, BlockLocation> conflictMap, String volumeId) {

        this.notifier.saveBlockLocations(inode, conflictMap, volumeId);
    }

    /**
     * A block that is not part of an aggregation is located by its own name with index -1. An
     * aggregated block is located by the aggregation id and its index inside that aggregation, for
     * example ("agg", 4).
     */
    private BlockLocation buildBlockLocation(BlockMetadata target, String blockName) {

        short index;
        String name;

        BlockVersionAggregation aggRef = target.getAggregation();
        if (aggRef == null) {

            index = -1;
            name = blockName;
        } else {

            name = aggRef.getAggregationId();
            index = aggRef.getBlockIndex();
        }

        return new BlockLocation(name, index);
    }

    /**
     * Uses the node's latest version. If no cache file is found for the node's inode, nothing is
     * queued and nothing is released.
     */
    public void queueConflicts(FileNode conflict) {

        FileVersion conflictVersion = conflict.getHistory().getLatest();

        CacheFile toFile = this.notifier.findCacheFile(conflict.getInode());
        if (toFile == null) {
            return;
        }

        String namespaceId = conflict.getNamespace().getNamespaceId();

        this.enqueueConflictBlocks(conflict.getInode(), toFile, conflictVersion.getVersion(), conflictVersion.getBlocks(), namespaceId);
    }


    /**
     * Copies remote blocks that are neither in the newest polled version nor referenced
     * by the local history.
     */
    public void copyUnmatchedBlocks(String namespaceId, FileHistory localHistory, FileHistory remoteHistory, FileVersion remotePoll) {

        // Every block of every remote version is checked. A block is skipped when an equal block
        // appears in the newest polled version, or when its data id appears in any local history
        // record. Every other block is copied under the inode of the remote version it came from.
        for (FileVersion remoteVersion : remoteHistory.getVersions()) {

            for (Map.Entry<Integer, BlockMetadata> entry : remoteVersion.getBlocks().entrySet()) {

                // go through my history - maybe I already have that node as well as all nested data IDs?
                boolean matchedNewest = remotePoll.getBlocks().containsValue(entry.getValue());
                boolean matchedOlder = localHistory.getRecords().stream().anyMatch(k -> k.getDataIds().containsKey(entry.getValue().getDataId()));

                if (!matchedNewest && !matchedOlder) {
                    this.directoryService.copyBlock(namespaceId, remoteVersion.getInodeId(), entry.getKey(), entry.getValue());
                }
            }
        }
    }


    /**
     * Recursively resolves a conflict name, until it finds a free one.
     * Returns null if the existing node with that name already holds the given version.
     */
    public String resolveConflictName(Map<String, CacheValue> parentChildren, String conflictName, FileVersion version, DirectoryNamespace parentNamespace) {

        // i. remove ending slash if it has
        if (conflictName.endsWith(Constants.SLASH_STRING)) {
            // Dropping a trailing slash lets folder-style names get their suffix worked out like
            // file names.
            conflictName = conflictName.substring(0, conflictName.length() - 1);
        }

        // ii. can we get suffix?
        int suffixAt = conflictName.lastIndexOf(".");
        // The check needs a dot after the first character, so "report.pdf" becomes
        // "report_conflict.pdf", while ".profile" and "notes" just get "_conflict" appended.
        String suffix = (suffixAt >= 1) ? conflictName.substring(suffixAt) : "";

        String newName = (suffixAt >= 1) ? conflictName.substring(0, suffixAt) + "_conflict" + suffix : conflictName + "_conflict";

        try {
            // Looking up children can throw FragmentDownloadRequiredException when the relevant
            // fragment is not local. The missing path is reported and the exception is rethrown.
            if (!parentChildren.containsKey(newName)) {
                return newName;
            }
        } catch (FragmentDownloadRequiredException ex) {
            this.reportConflictError(parentNamespace, ex);
            throw ex;
        }

        CacheValue existingNode = parentChildren.get(newName);

        // the existing node already holds our version
        if (parentNamespace.getMetadataStore().getRepository().loadNode(existingNode.getNodeKey(), true).getAllVersions().contains(version)) {
            return null;
        } else {

            // all good - let's try next space...
            return this.resolveConflictName(parentChildren, newName, version, parentNamespace);
        }
    }

    /**
     * Loads only the children whose names fall within the bounds of the candidate name, then
     * checks whether that name is free. If it is taken, the method recurses on it, so "a" gives
     * "a_conflict", then "a_conflict_conflict". Unlike resolveConflictName, no file suffix is
     * kept.
     */
    public String allocateConflictName(FileNode parentFile, String baseName) {

        String conflictBase = baseName + "_conflict";

        try {
            parentFile.loadChildren(new StringBounds(conflictBase, conflictBase));
        } catch (FragmentDownloadRequiredException ex) {
            this.reportConflictError(parentFile.getNamespace(), ex);
            throw ex;
        }

        if (!parentFile.getChildren().containsKey(conflictBase)) {
            return conflictBase;
        } else {
            return this.allocateConflictName(parentFile, conflictBase);
        }
    }

    private void reportConflictError(DirectoryNamespace ds, FragmentDownloadRequiredException e) {
        this.directoryService.reportMissingFragment(ds.getNamespaceId(), e.getPath());
    }

    /**
     * Returns null when the parent folder cannot be locked or when an existing conflict node
     * already holds the version. Otherwise it returns the new node after committing it and
     * queueing its blocks.
     */
    public FileNode createConflictNode(FileNode node, FragmentType fragmentType, MetadataManager metadataManager, DirectoryNamespace namespace, Fragment relatedFragment) {
        RocksDbMetadataRepository repository = metadataManager.getRepository();

        FileVersion version = node.getHistory().getLatest();

        // open the local parent folder
        FolderHandle parentFolder = metadataManager.lockNodeByInode(node.getParentRef().getInode(), null, false, fragmentType);
        if (parentFolder == null) {
            return null;
        }

        try {
            FileNode parentNode = parentFolder.getFolder();
            BatchWriter batchWriter = repository.createWriteBatch();

            // Null here means that an existing "_conflict" node already holds this version, so the
            // method falls through to return null.
            String resolvedConflictName = this.resolveConflictName(parentNode.getChildren(), node.getName(), version, namespace);

            if (resolvedConflictName != null) {

                // The new node copies the original's attributes and the latest version's size and
                // is placed at the parent's location.
                FileNode conflictNode = metadataManager.newNodeInstance(
                        namespace.getVersion(),
                        resolvedConflictName,
                        NodeType.FILE,
                        node.getAttributes(),
                        Time.currentTimeMillis(),
                        parentNode.getLocation(),
                        version.getSize()
                );

                RollbackEvents.moveRollbackInfo(node, conflictNode, true);

                FileHistory conflictHistory = conflictNode.getHistory();
                FileVersion newVersion = conflictHistory.getLatest();
                // take data counter, blocks and details from the original version
                newVersion.getDataCounter().set(version.getDataCount());
                newVersion.setBlocks(version.getBlocks());
                newVersion.setDetails(version.getDetails());

                conflictNode.setHistory(conflictHistory);
                conflictNode.setProperties(node.getProperties());

                // Copies block bytes from the original version's inode into the new version's
                // inode.
                if (this.generateDataConflict(namespace.getNamespaceId(), version.getInodeId(), newVersion.getInodeId(), newVersion.getBlocks())) {

                    // Marks the copied blocks as not in the cloud, because they now belong to the
                    // new inode and are queued for upload after the commit.
                    newVersion.getBlocks().forEach((blockNr, meta) -> meta.setInCloud(false));

                    conflictNode.setLocation(parentNode.getLocation());

                    repository.saveNode(conflictNode, batchWriter);

                    // i. also need to update mapping
                    CacheValue inodeAtRemoteLoc = new CacheValue(newVersion.getInodeId(), conflictNode.getNodeKey());
                    // Adds the mapping from the new inode to the node key, in the same batch.
                    repository.putInodeKeyPair(inodeAtRemoteLoc, batchWriter);

                    parentNode.addChild(conflictNode.getName(), conflictNode.getLocation(), true, parentFolder);

                    // record the creation of the conflict node
                    long currentTimestamp = System.currentTimeMillis();
                    // Records a CREATE operation for the conflict node in the same batch, so it is
                    // committed together with the node.
                    repository.putNodeOperation(
                            new NodeOperation(
                                    conflictNode.getOperationKey(),
                                    conflictNode.getInode(),
                                    conflictNode.getNodeKey(),
                                    NodeOperationType.CREATE,
                                    conflictNode.getCloudVersion(),
                                    currentTimestamp,
                                    true,
                                    false,
                                    false,
                                    null,
                                    true,
                                    conflictNode.getDtime(),
                                    fragmentType
                            ),
                            batchWriter
                    );

                    // i. refresh the related fragments
                    relatedFragment.setLastModified(System.currentTimeMillis());
                    // The related fragment's timestamp is refreshed, and it is tracked under the
                    // original node's name only when it has not been downloaded.
                    if (!relatedFragment.isDownloaded()) {
                        metadataManager.trackFragmentWithPath(
                                relatedFragment,
                                node.getName(),
                                false
                        );
                    }

                    // For a fragmented parent, the fragment that holds the conflict name is
                    // tracked too when it has not been downloaded.
                    if (parentNode.isFragmented()) {
                        Fragment parentFragment = parentNode.getChildFragment(conflictNode.getName());
                        if (parentFragment != null && !parentFragment.isDownloaded()) {
                            metadataManager.trackFragmentWithPath(
                                    parentFragment,
                                    conflictNode.getName(),
                                    false
                            );
                        }
                    }

                } else {
                    // When the copy fails, the conflict node is not saved, but the parent is still
                    // saved, the batch is committed, blocks are queued and the node is returned.
                    Loggers.systemLogger.error("MERGE: (x) applyDurability - 1: generateDaSConflict() - some error occurred.");
                }

                repository.saveNode(parentNode, batchWriter);
                // A single commit makes the node, inode mapping, child entry and operation land
                // together.
                batchWriter.commit();

                // Runs after the commit and uses the target cache file that generateDataConflict
                // left open.
                this.queueConflicts(conflictNode);
                return conflictNode;
            }
        } finally {
            // Unlocks the parent folder on every path past the null check, exceptions included.
            metadataManager.unlockNodeMetadata(parentFolder);
        }

        return null;
    }


}
