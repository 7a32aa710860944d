/*
 * Moves pending upload state out of the old upload-tracking database into the new file metadata
 * and the new upload queue, then backs the old database up. migrateUploadQueue takes one of two
 * routes. If the old store asks for a reload, or reading it fails after a checkpoint reset, the
 * queue is rebuilt from current file metadata. Otherwise it walks the old store in two passes:
 * to-sync records first, enqueuing their cached, not-yet-uploaded blocks and folding in-cloud
 * blocks into synced records, then synced records, whose blocks are flagged as in the cloud on the
 * live file nodes. The old repository is shut down in a finally block before the backup runs, and
 * failures are logged for the user and rethrown as migration exceptions.
 */
package io.zalnetia;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.structs.CloseableIterator;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.general.migration.MigrationStep;
import io.zalnetia.core.nitritedb.migration.repository.OldDataUploadOracleRepository;
import io.zalnetia.core.nitritedb.migration.repository.dataUploadOracle.OldOracleNode;
import io.zalnetia.core.nitritedb.migration.repository.dataUploadOracle.OldSyncedFileData;
import io.zalnetia.core.nitritedb.migration.repository.dataUploadOracle.OldSyncedFileVersion;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldDataObjectMetadata;
import io.zalnetia.core.rocksdb.repository.DataUploadQueue;
import io.zalnetia.core.rocksdb.repository.cache.CacheEntry;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public final class UploadQueueMigration {
    /**
     * Source of cache entries: each block version not yet in the cloud is looked up here by its
     * formatted version id and namespace, and the entry found is released after queueing.
     */
    private final FileEventNotifier fileEventNotifier;
    private final DirectoryService directoryService;
    /**
     * New upload queue; receives one BlockInfo per cached, not-yet-uploaded block, and during a
     * reload is asked through hasEntry which block versions are already queued.
     */
    private final UploadQueue uploadQueue;

    /**
     * All three collaborators are required; a null argument fails here with NullPointerException
     * rather than partway through a migration.
     */
    public UploadQueueMigration(FileEventNotifier fileEventNotifier, DirectoryService directoryService, UploadQueue uploadQueue) {
        this.fileEventNotifier = Objects.requireNonNull(fileEventNotifier);
        this.directoryService = Objects.requireNonNull(directoryService);
        this.uploadQueue = Objects.requireNonNull(uploadQueue);
    }

    /**
     * Returns without touching anything, and without firing the progress hook, when the database
     * directory holds no old upload data.
     */
    public void migrateUploadQueue() throws MigrationException {
        Path dbDir = AppDirs.getDbDir();
        if (!OldDataUploadOracleRepository.hasOldDBData(dbDir)) {
            return; // nothing to do
        }

        ClientEventHooks.getInstance().onMigrationStep(MigrationStep.DATA_QUEUE, "Migrating upload queue objects");
        try {
            OldDataUploadOracleRepository oldRepo = new OldDataUploadOracleRepository(dbDir);
            // A pending reload means none of the stored queue records are copied; the queue is
            // rebuilt from file metadata instead, and the checkpoint folder is removed only after
            // the reload has returned.
            if (oldRepo.hasPendingReload()) {
                Loggers.systemLogger.warn("[MIGRATION] UPLOAD QUEUE FORCING PENDING RELOAD");
                try {
                    // we do not migrate anything here. The reload will register all versions that need to be backed up
                    reloadUploadQueue(oldRepo);
                    oldRepo.deleteCheckpointFolder();
                } finally {
                    // In finally so the old store is closed even if the reload throws; the outer
                    // catch then reports the error.
                    oldRepo.shutdown();
                }
            } else {
                try {
                    Loggers.systemLogger.info("[MIGRATION] Migrating upload queue objects...");
                    // First pass: each to-sync record names a namespace, an inode and the
                    // per-version block upload state for that inode.
                    try (CloseableIterator<OldOracleNode> it = oldRepo.getAllObjectsToSync()) {
                        // Counts every record read, including those skipped below, so the logged
                        // total is the size of the old to-sync set.
                        int objectToSync = 0;
                        while (it.hasNext()) {
                            ++objectToSync;
                            OldOracleNode oldOracleNode = it.next();
                            FileNode currentNode;
                            try {
                                // we need to check if the information is correct...
                                currentNode = directoryService.findFileNode(oldOracleNode.getNsId(), oldOracleNode.getInode());
                            } catch (MetadataNotFoundException e) {
                                // Records whose file metadata can no longer be found are skipped
                                // without logging and stay in the old store unchanged.
                                continue;
                            }
                            // Migrates only when the current file node still lists this inode in
                            // its history; otherwise the record is left as it is.
                            if (currentNode != null && currentNode.getHistory().getInodes().contains(new Inode(oldOracleNode.getInode()))) {
                                // Copying into a sorted map gives ascending version order, e.g.
                                // keys 7, 3, 5 are processed as 3, 5, 7, and lets the loop below
                                // remove versions from oldOracleNode without changing the
                                // collection it iterates over.
                                Map<Long, OldSyncedFileData> orderedVersions = new LinkedHashMap<>(); // keep it ordered by version


                                if (oldOracleNode.getNodeVersions() != null) {
                                    oldOracleNode.getNodeVersions().entrySet().stream()
                                            .sorted(Map.Entry.comparingByKey())
                                            .forEachOrdered(entry -> orderedVersions.put(entry.getKey(), entry.getValue()));
                                }

                                for (Map.Entry<Long, OldSyncedFileData> entry : orderedVersions.entrySet()) {
                                    // Bundles namespace, inode and the version number of the
                                    // current entry; fileVersion.fileVersion() is that entry's
                                    // key.
                                    OldSyncedFileVersion fileVersion = new OldSyncedFileVersion(oldOracleNode.getNsId(), new Inode(oldOracleNode.getInode()), entry.getKey());

                                    // Versions with no recorded block uploads are not touched.
                                    if (entry.getValue().getUploadedDataObjects() != null) {
                                        Inode oldNode = currentNode.getHistory().findInode(oldOracleNode.getInode());
                                        // Each uploaded block ends in one of three outcomes:
                                        // already in the cloud (keepInCloud), not in the cloud but
                                        // still cached (enqueued right away), or not in the cloud
                                        // with no cache entry left (purgeCache).
                                        if (oldNode.getObjects() != null) {
                                            Map<Integer, OldDataObjectMetadata> keepInCloud = new HashMap<>();
                                            Map<Integer, OldDataObjectMetadata> purgeCache = new HashMap<>();

                                            for (Map.Entry<Integer, OldDataObjectMetadata> blockUploaded : entry.getValue().getUploadedDataObjects().entrySet()) {
                                                if (blockUploaded.getValue().isInCloud()) {
                                                    // block is in the cloud, but we may need a commit
                                                    keepInCloud.put(blockUploaded.getKey(), blockUploaded.getValue());
                                                } else {
                                                    // The cache id combines inode, block index and block
                                                    // version, so each block version is looked up on its
                                                    // own.
                                                    String versionCacheId = BlockKey.formatVersionId(oldOracleNode.getInode(), blockUploaded.getKey(), blockUploaded.getValue().getVersion());
                                                    CacheEntry cacheEntry = fileEventNotifier.findCacheEntry(versionCacheId, oldOracleNode.getNsId());
                                                    if (cacheEntry == null) {
                                                        // the block version is no longer cached
                                                        purgeCache.put(blockUploaded.getKey(), blockUploaded.getValue());
                                                        continue;
                                                    }
                                                    // The queue entry copies the cache entry's current
                                                    // ref count and the file version the block belongs
                                                    // to.
                                                    BlockInfo repositoryEntry = new BlockInfo(
                                                            versionCacheId,
                                                            oldOracleNode.getNsId(),
                                                            blockUploaded.getValue().getWriterIndexOnNamespace(),
                                                            cacheEntry.getRefCount(),
                                                            fileVersion.fileVersion());
                                                    uploadQueue.enqueue(repositoryEntry); // queue object
                                                    // Released only after the enqueue, so the entry
                                                    // obtained from findCacheEntry is still held while
                                                    // its ref count is read.
                                                    fileEventNotifier.releaseEntry(cacheEntry);
                                                }
                                            }

                                            // In-cloud blocks may still need a commit, so they are
                                            // moved out of the to-sync version and into the synced
                                            // record for the same inode and version.
                                            if (!keepInCloud.isEmpty()) {
                                                Loggers.systemLogger.info("[MIGRATION] - forcing commit for inode = " + oldOracleNode.getInode() +
                                                        ", file version: " + fileVersion.fileVersion() + ". Objs = " + keepInCloud);
                                                // Removes each in-cloud block from the to-sync
                                                // version record; newlySynced below is built from
                                                // keepInCloud, not from that record.
                                                for (Map.Entry<Integer, OldDataObjectMetadata> blockUploaded : keepInCloud.entrySet()) {
                                                    // sync queue
                                                    entry.getValue().discardUploadedDataObject(blockUploaded.getKey(), blockUploaded.getValue());
                                                }
                                                OldOracleNode oldSyncedObject = oldRepo.getSyncedObject(oldOracleNode.getInode());
                                                // Holds only the in-cloud blocks, together with the
                                                // version's total size.
                                                OldSyncedFileData newlySynced = new OldSyncedFileData(entry.getValue().getTotalSize(), keepInCloud);
                                                // Three cases: no synced record for the inode (a new
                                                // one holding this version is stored), a record
                                                // without this version (the version is added), or a
                                                // record with it (its total size is overwritten and
                                                // blocks are merged one by one).
                                                if (oldSyncedObject == null) {
                                                    // there is no inode
                                                    OldOracleNode newSyncedObject = new OldOracleNode(oldOracleNode.getInode(), oldOracleNode.getNsId());
                                                    newSyncedObject.getNodeVersions().put(fileVersion.fileVersion(), newlySynced);
                                                    oldRepo.putSyncedObject(newSyncedObject);
                                                } else {
                                                    // do we have the version?
                                                    if (!oldSyncedObject.getNodeVersions().containsKey(fileVersion.fileVersion())) {
                                                        oldSyncedObject.getNodeVersions().put(fileVersion.fileVersion(), newlySynced);
                                                    } else {
                                                        OldSyncedFileData synced = oldSyncedObject.getNodeVersions().get(fileVersion.fileVersion());
                                                        synced.setTotalSize(newlySynced.getTotalSize());

                                                        for (Map.Entry<Integer, OldDataObjectMetadata> blockUploaded : newlySynced.getUploadedDataObjects().entrySet()) {
                                                            // mergeBlockUploaded returns an earlier block
                                                            // metadata for the same index when one exists; that
                                                            // earlier block version is then marked uploaded in
                                                            // the new database.
                                                            OldDataObjectMetadata oldBlockVersion = synced.mergeBlockUploaded(blockUploaded.getKey(), blockUploaded.getValue());
                                                            // if has version, we need to mark it as uploaded in the new DB
                                                            if (oldBlockVersion != null) {
                                                                directoryService.markBlockUploaded(new BlockKey(
                                                                                oldOracleNode.getInode(),
                                                                                blockUploaded.getKey(),
                                                                                oldBlockVersion.getVersion()),
                                                                        oldOracleNode.getNsId(),
                                                                        oldBlockVersion.getWriterIndexOnNamespace(),
                                                                        null,
                                                                        null);
                                                            }
                                                        } // for merge uploads
                                                    } // do we have the file version? update it or create a new entry

                                                    // Only the existing-record branch needs this update;
                                                    // a new record was already written with
                                                    // putSyncedObject.
                                                    oldRepo.updateSyncedObject(oldSyncedObject);
                                                }

                                                // After the discard, a version whose data is all
                                                // uploaded leaves the to-sync record; e.g. with
                                                // versions {3, 5}, dropping 3 rewrites the record as
                                                // {5}, and dropping 5 afterwards deletes the whole
                                                // inode record.
                                                if (entry.getValue().isAllDataUploaded()) {
                                                    // discard upload?
                                                    oldOracleNode.getNodeVersions().remove(fileVersion.fileVersion());
                                                    if (oldOracleNode.getNodeVersions().isEmpty()) {
                                                        oldRepo.deleteObjectToSync(oldOracleNode.getInode());
                                                    } else {
                                                        oldRepo.updateObjectToSync(oldOracleNode);
                                                    }
                                                } else {
                                                    // update the object in oracle storage
                                                    oldRepo.updateObjectToSync(oldOracleNode);
                                                }
                                            }
                                            // Blocks that are neither in the cloud nor cached any
                                            // more cannot be queued from the cache, so they are
                                            // discarded from the version instead.
                                            if (!purgeCache.isEmpty()) {
                                                Loggers.systemLogger.info("[MIGRATION] - forcing deletes for inode = " + oldOracleNode.getInode() + ", file version: " + fileVersion.fileVersion() + ". Objs = " + purgeCache);
                                                for (Map.Entry<Integer, OldDataObjectMetadata> blockUploaded : purgeCache.entrySet()) {
                                                    // sync queue
                                                    entry.getValue().discardDataObject(blockUploaded.getKey(), blockUploaded.getValue());
                                                }
                                                // update the upload queue object to sync and sync obj if needed
                                                if (entry.getValue().isAllDataUploaded()) {
                                                    // discard upload?
                                                    if (!entry.getValue().getUploadedDataObjects().isEmpty()) {
                                                        // remaining uploaded objects go to the synced object
                                                        OldOracleNode oldSyncedObject = oldRepo.getSyncedObject(oldOracleNode.getInode());
                                                        // Same three-way merge as for in-cloud blocks, but
                                                        // the remaining version record itself,
                                                        // entry.getValue(), is stored or merged rather than
                                                        // a newly built OldSyncedFileData.
                                                        if (oldSyncedObject == null) {
                                                            // there is no inode
                                                            OldOracleNode newSyncedObject = new OldOracleNode(oldOracleNode.getInode(), oldOracleNode.getNsId());
                                                            newSyncedObject.getNodeVersions().put(fileVersion.fileVersion(), entry.getValue());
                                                            oldRepo.putSyncedObject(newSyncedObject);
                                                        } else {
                                                            // do we have the version?
                                                            if (!oldSyncedObject.getNodeVersions().containsKey(fileVersion.fileVersion())) {
                                                                oldSyncedObject.getNodeVersions().put(fileVersion.fileVersion(), entry.getValue());
                                                            } else {
                                                                var synced = oldSyncedObject.getNodeVersions().get(fileVersion.fileVersion());
                                                                synced.setTotalSize(entry.getValue().getTotalSize());

                                                                for (Map.Entry<Integer, OldDataObjectMetadata> blockUploaded : entry.getValue().getUploadedDataObjects().entrySet()) {
                                                                    OldDataObjectMetadata oldBlockVersion = synced.mergeBlockUploaded(blockUploaded.getKey(), blockUploaded.getValue());
                                                                    // if has version, we need to mark it as uploaded in the new DB
                                                                    if (oldBlockVersion != null) {
                                                                        directoryService.markBlockUploaded(new BlockKey(
                                                                                        oldOracleNode.getInode(),
                                                                                        blockUploaded.getKey(),
                                                                                        oldBlockVersion.getVersion()),
                                                                                oldOracleNode.getNsId(),
                                                                                oldBlockVersion.getWriterIndexOnNamespace(),
                                                                                null,
                                                                                null);
                                                                    }
                                                                } // for merge uploads

                                                            }

                                                            // As above, only an existing synced record is
                                                            // rewritten here.
                                                            oldRepo.updateSyncedObject(oldSyncedObject);
                                                        }
                                                    }
                                                    // Runs whether or not uploaded objects remained, so
                                                    // a version with all data uploaded always leaves the
                                                    // to-sync record.
                                                    oldOracleNode.getNodeVersions().remove(fileVersion.fileVersion());
                                                    if (oldOracleNode.getNodeVersions().isEmpty()) {
                                                        oldRepo.deleteObjectToSync(oldOracleNode.getInode());
                                                    } else {
                                                        oldRepo.updateObjectToSync(oldOracleNode);
                                                    }
                                                } else {
                                                    // update the object in oracle storage
                                                    oldRepo.updateObjectToSync(oldOracleNode);
                                                }
                                            }
                                        }
                                    }

                                } // for each version
                            }

                        } // for objects to sync
                        Loggers.systemLogger.info("[MIGRATION] - upload queue object to sync entries = {}", objectToSync);
                    } // for to sync objects
                    // Second pass over synced records; it runs after the first, which may have
                    // stored or updated synced records through putSyncedObject and
                    // updateSyncedObject.
                    try (CloseableIterator<OldOracleNode> it = oldRepo.getAllSyncedObjects()) {
                        int syncedObjEntries = 0;
                        while (it.hasNext()) {
                            OldOracleNode oldOracleNode = it.next();
                            // Counted before the metadata lookup, so nodes skipped below are
                            // included in the logged total.
                            ++syncedObjEntries;
                            Map<Long, OldSyncedFileData> orderedVersions = new LinkedHashMap<>(); // keep it ordered by version
                            if (oldOracleNode.getNodeVersions() != null) {
                                oldOracleNode.getNodeVersions().entrySet().stream()
                                        .sorted(Map.Entry.comparingByKey())
                                        .forEachOrdered(entry -> orderedVersions.put(entry.getKey(), entry.getValue()));
                            }
                            // Versions were copied in ascending order above, so block flags are
                            // applied from the lowest version upward.
                            FileNode currentNode = findSyncedNodeMetadata(oldOracleNode);
                            // The missing metadata has already been logged by
                            // findSyncedNodeMetadata; the record is simply skipped.
                            if (currentNode == null) {
                                continue;
                            }
                            for (Map.Entry<Long, OldSyncedFileData> entry : orderedVersions.entrySet()) {
                                markBlocksUploaded(currentNode, oldOracleNode.getInode(), entry.getValue().getUploadedDataObjects());
                            } // for each version
                            // Saved once per node, after every version has been marked, even when
                            // markBlocksUploaded found the inode gone.
                            directoryService.saveFileNode(currentNode, false);

                        }
                        Loggers.systemLogger.info("[MIGRATION] - upload queue synced objects entries = {}", syncedObjEntries);
                    }

                } catch (Throwable t) {
                    // failed to process iterator... try to reload data
                    Loggers.systemLogger.warn("[MIGRATION] ERROR WHILE LOADING UPLOAD QUEUE, WILL RELOAD", t);
                    // Any failure in either pass, Errors included since Throwable is caught, rolls
                    // the old store back to its checkpoint and rebuilds the queue from file
                    // metadata; the checkpoint folder is deleted only once the reload returns.
                    oldRepo.resetWithCheckpoint();
                    reloadUploadQueue(oldRepo);
                    oldRepo.deleteCheckpointFolder();
                } finally {
                    // Closed on both success and failure, before the backup below runs.
                    oldRepo.shutdown();
                }
            }
            // The backup runs after both the reload route and the two-pass route, once the store
            // is shut down; an IOException aborts the migration.
            try {
                // backup data
                oldRepo.backupRepository(AppDirs.getDbBackupDir());
            } catch (IOException e) {
                Loggers.systemLogger.error("[MIGRATION] Could not backup upload queue DB after migration!", e);
                throw new MigrationDataQueueException(e);
            }

        } catch (MigrationException e) {
            // A MigrationException is passed on unchanged after the user message; only other
            // throwables are wrapped below.
            Loggers.userLogger.error("Upload queue migration failed.\nPlease contact us so we can help you fix the issue.\nhttps://support.example/company/contact-us/");
            throw e;
        } catch (Throwable t) {
            // migration error, do not proceed
            Loggers.systemLogger.error("[MIGRATION] Error while migrating old upload queue DB!", t);
            Loggers.userLogger.error("Upload queue migration failed.\nPlease contact us so we can help you fix the issue.\nhttps://support.example/company/contact-us/");
            throw new MigrationDataQueueException(t);
        }
    }

    /**
     * Looks up the live file node for a synced record; unlike the first pass, a missing node is
     * logged as an error, and null is returned so the caller skips the record.
     */
    private FileNode findSyncedNodeMetadata(OldOracleNode unsyncedNode) {
        try {
            // we need to check if the information is correct...
            return directoryService.findFileNode(unsyncedNode.getNsId(), unsyncedNode.getInode());
        } catch (MetadataNotFoundException e) {
            Loggers.systemLogger.error("[MIGRATION] - upload queue synced object metadata node not found! (nsID = {}, inode = {})",
                    unsyncedNode.getNsId(), unsyncedNode.getInode());
            return null;
        }
    }


    /**
     * Flags the given uploaded blocks as in the cloud on the inode's block metadata, holding the
     * node's lock so this runs serialised with other code synchronising on the same lock.
     */
    private static void markBlocksUploaded(FileNode currentNode, long inode, Map<Integer, OldDataObjectMetadata> uploadedDataObjects) {
        synchronized (currentNode.getLock()) {
            // check if inode still there
            Inode inodeMetadata = currentNode.getHistory().findInode(inode);
            // If the inode has left the history, nothing is changed and the node is not marked
            // updated or dirty.
            if (inodeMetadata == null) {
                return;
            }

            for (Map.Entry<Integer, OldDataObjectMetadata> blockUploaded : uploadedDataObjects.entrySet()) {
                // Blocks are looked up by version and writer index, not by the uploaded map's
                // block index key; a block with no matching metadata is passed over.
                BlockMetadata blockMetadata = inodeMetadata.getObjects().get(new BlockMetadata.BlockMetadataKey(blockUploaded.getValue().getVersion(),
                        blockUploaded.getValue().getWriterIndexOnNamespace()));
                if (blockMetadata != null) {
                    // mark the block as inCloud
                    blockMetadata.setInCloud(true);
                }
            }
            // make sure the data will be updated
            currentNode.markUpdated();
            currentNode.setDirty(true);
        }
    }


    /**
     * Rebuilds the queue from current file metadata instead of the old store: every version still
     * pending sync gets a to-sync record for its blocks that are neither in the cloud nor already
     * queued, and those still cached are enqueued.
     */
    private void reloadUploadQueue(OldDataUploadOracleRepository oldRepo) {
        Loggers.systemLogger.error("[MIGRATION] - upload queue reload()");
        for (FileNode node : directoryService.getFileNodes()) {
            List<FileVersion> fileVersions = node.getHistory().getFileVersions();
            // Walks each node's versions from the end of the list back to index 0.
            for (int i = fileVersions.size() - 1; i >= 0; --i) {
                FileVersion fV = fileVersions.get(i);
                // Versions that are not pending sync are not looked at.
                if (fV.isPendingSync()) {
                    OldSyncedFileVersion fileVersion = new OldSyncedFileVersion(node.getNamespace().getNamespaceId(), fV.getInode(), fV.getVersion());
                    // Example: for blocks 0, 1 and 2, where 0 is in the cloud and 1 already has a
                    // queue entry keyed by its version id and namespace, the map holds only block
                    // 2.
                    Map<Integer, OldDataObjectMetadata> toQueueInfo = fV.getBlocks().entrySet().stream()
                            .filter(e -> !e.getValue().isInCloud() &&
                                    (!uploadQueue.hasEntry(DataUploadQueue.keyOf(BlockKey.formatVersionId(fV.getInodeId(), e.getKey(), e.getValue().getVersion()),
                                            node.getNamespace().getNamespaceId()))))
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> new OldDataObjectMetadata(e.getValue())));

                    // Recorded in the old store even when toQueueInfo is empty, so the version
                    // still gets a to-sync entry carrying its total size.
                    queueObjectToSync(oldRepo, fileVersion, new OldSyncedFileData(fV.getTotalSize(), toQueueInfo));

                    for (Map.Entry<Integer, OldDataObjectMetadata> toQueue : toQueueInfo.entrySet()) {
                        // create a queue entry, but only if in cache
                        int blockIndex = toQueue.getKey();
                        OldDataObjectMetadata objMetadata = toQueue.getValue();
                        String versionId = BlockKey.formatVersionId(fV.getInodeId(), blockIndex, objMetadata.getVersion());
                        CacheEntry cacheEntry = fileEventNotifier.findCacheEntry(versionId, node.getNamespace().getNamespaceId());
                        // A block no longer in the cache stays in the to-sync record but gets no
                        // queue entry.
                        if (cacheEntry == null) {
                            continue; // the block version is no longer cached
                        }
                        BlockInfo repositoryEntry = new BlockInfo(versionId, node.getNamespace().getNamespaceId(), objMetadata.getWriterIndexOnNamespace(), cacheEntry.getRefCount(), fileVersion.fileVersion());
                        uploadQueue.enqueue(repositoryEntry); // queue object
                        fileEventNotifier.releaseEntry(cacheEntry);

                        Loggers.systemLogger.warn("[MIGRATION] - upload queue reload(), queue object added, i = {}", versionId);
                    }

                } // if not synced inode
            } // for file versions
        }
    }

    /**
     * Adds or merges a version into the old store's to-sync record for its inode, and returns, per
     * block index, the version of each block the merge replaced; that map is empty unless the
     * version was already recorded.
     */
    private Map<Integer, Long> queueObjectToSync(OldDataUploadOracleRepository oldRepo, OldSyncedFileVersion fileVersion, OldSyncedFileData syncedFileData) {
        Map<Integer, Long> blockVersionByIndex = new HashMap<>();

        // save in sync db
        OldOracleNode uploadNode = oldRepo.getObjectToSync(fileVersion.inode().getInode());
        // No record for the inode yet: a new one holding only this version is written with
        // putObjectToSync and needs no further update.
        if (uploadNode == null) {
            // register new inode
            uploadNode = new OldOracleNode(fileVersion.inode().getInode(), fileVersion.namespaceId());
            uploadNode.getNodeVersions().put(fileVersion.fileVersion(), syncedFileData);
            oldRepo.putObjectToSync(uploadNode);
        } else {
            if (!uploadNode.getNodeVersions().containsKey(fileVersion.fileVersion())) {
                uploadNode.getNodeVersions().put(fileVersion.fileVersion(), syncedFileData);
            } else {
                OldSyncedFileData uploadVersion = uploadNode.getNodeVersions().get(fileVersion.fileVersion());
                uploadVersion.setTotalSize(syncedFileData.getTotalSize());
                for (Map.Entry<Integer, OldDataObjectMetadata> syncedData : syncedFileData.getUploadedDataObjects().entrySet()) {
                    // setBlockBeingSynced returns the block metadata previously held at that
                    // index, if any; that older block version is reported in the result and marked
                    // uploaded in the new database.
                    OldDataObjectMetadata oldVersion = uploadVersion.setBlockBeingSynced(syncedData.getKey(), syncedData.getValue());
                    // if has version, update it at the new database
                    if (oldVersion != null) {
                        blockVersionByIndex.put(syncedData.getKey(), oldVersion.getVersion());
                        directoryService.markBlockUploaded(
                                new BlockKey(
                                        fileVersion.inode().getInode(),
                                        syncedData.getKey(),
                                        oldVersion.getVersion()),
                                fileVersion.namespaceId(),
                                oldVersion.getWriterIndexOnNamespace(),
                                null,
                                null);
                    }
                }

            }
            // Written back in both the new-version and the merged-version cases.
            oldRepo.updateObjectToSync(uploadNode);
        }
        return blockVersionByIndex;
    }
}
