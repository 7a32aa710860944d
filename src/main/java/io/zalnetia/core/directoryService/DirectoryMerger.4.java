package io.zalnetia.core.directoryService;

import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.general.rollback.RollbackEvents;
import io.zalnetia.core.general.rollback.RollbackXAttrMerge;
import io.zalnetia.core.directoryService.mergeUtils.ConflictGenerator;
import io.zalnetia.core.directoryService.mergeUtils.MergeDecision;
import io.zalnetia.core.directoryService.mergeUtils.MetadataMerger;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.VersionInfo;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.UsageTracker;
import io.zalnetia.ReasonException;
import io.zalnetia.FolderHandle;
import io.zalnetia.TrashInodes;
import io.zalnetia.VersionCostCalc;
import io.zalnetia.ByteCounts;
import io.zalnetia.BatchWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;

/**
 * Reconciles a local FileNode with its cloud counterpart. Each path stages its repository writes
 * in one BatchWriter and commits it once, at the end of that path.
 */
public class DirectoryMerger {
    private final DirectoryService store;
    private final DirectoryNamespace cloudClient;
    private final ConflictGenerator conflictNamer;
    private final MetadataManager fragmentIndex;
    private final RocksDbMetadataRepository repository;

    /**
     * Moves local under a trash key resolved in folderHandle's folder and stamps mtime with
     * wall-clock time. The node write joins the caller's batch and nothing is committed here, so
     * the caller must commit.
     */
    private void overwriteMetadata(FileNode local, FolderHandle folderHandle, BatchWriter batch) {
        FileNode folder = folderHandle.getFolder();
        folder.bindName(local.getName(), false, folderHandle);
        local.setName(TrashInodes.resolveTrashKey(folder, local.getName()));
        folder.bindName(local.getName(), local.getPath(), false, folderHandle);
        local.setPath(folder.getPath());
        local.setMtime(System.currentTimeMillis());
        this.repository.writeNode(local, batch);
    }

    /**
     * Merges cloud into local. It returns at once when inode and flags already match. Everything
     * after that runs under local's lock, so merges of the same node do not interleave.
     */
    private void mergeFragment(Fragment fragment, FragmentType type, FolderHandle folderHandle, FileNode local, FileNode cloud, boolean renamed, boolean inPlace, boolean isRoot, boolean updateUsage) {
        FileNode folder = folderHandle.getFolder();
        if (cloud.getInode() == local.getInode() && cloud.getFlags() == local.getFlags()) {
            return;
        }
        synchronized (local.getLock()) {
            FileHistory localHistory;
            try {
                localHistory = local.getHistoryStrict();
            } catch (ReasonException r) {
                // Local history can't be read: the cloud node replaces the local one.
                BatchWriter batch = this.repository.createWriteBatch();
                this.repository.deleteNodeById(local.getKey(), batch);
                // Every cloud inode is pointed at the cloud key, so lookups resolve to the node
                // that replaced local.
                for (Inode inode : cloud.getHistory().getInodes()) {
                    this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), cloud.getKey()), batch);
                }
                this.repository.writeNode(cloud, batch);
                batch.commit();
                return;
            }
            FileHistory cloudHistory = cloud.getHistory();
            if (local.getInode() != cloud.getInode()) {
                NavigableMap nameMap = folder.getChildren();
                // For a shared node whose first versions have the same kind on both sides, only
                // cloud's flags are taken, and the write is outside any batch. get(0) throws on an
                // empty version list, so both histories need at least one version here.
                if (local.isShared() && cloudHistory.getVersions().get(0).getKind() == localHistory.getVersions().get(0).getKind()) {
                    local.setFlags(cloud.getFlags());
                    this.repository.writeNode(local);
                    return;
                }
                BatchWriter batch = this.repository.createWriteBatch();
                folder.bindName(local.getName(), false, folderHandle);
                FileVersion localVersion = local.getHistory().getCurrentVersion();
                String conflictName = this.conflictNamer.resolveConflictName(nameMap, local.getName(), localVersion, this.cloudClient);
                // With a conflict name, local survives as a separate copy. Without one, it is
                // dropped and only the cloud node remains.
                if (conflictName != null) {
                    Loggers.mergeLogger.info("MERGE: generate metadata conflict, diff ctime: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", local.getName(), local.getSize(), cloud.getSize(), local.getHistory().getVersions(), cloud.getHistory().getVersions());
                    // The conflict copy keeps only its current version, with the original ctime
                    // and number generator.
                    FileHistory mergedHistory = new FileHistory(localVersion, local.getHistory().getCtime(), local.getHistory().getNumGenerator());
                    // The object map is captured before setCurrentVersion and put back after it,
                    // so the version keeps the map it held on entry.
                    Map objectMap = localVersion.getObjectMap();
                    local.getHistory().setCurrentVersion(localVersion);
                    localVersion.setObjectMap(objectMap);
                    local.setName(conflictName);
                    RollbackEvents.clearRollbackInfo(local);
                    // Local's pending operation is replaced by the CREATE below, so the renamed
                    // copy is recorded as a new file.
                    this.repository.deleteNodeOperation(local.getInode(), batch);
                    local.setCtime(Time.currentMonotonicMillis());
                    local.setHistory(mergedHistory);
                    this.repository.writeNode(local, batch);
                    folder.bindName(local.getName(), local.getPath(), true, folderHandle);
                    refreshFolder(folder, local.getName());
                    fragment.setLastModified(System.currentTimeMillis());
                    removeFragment(fragment);
                    NodeOperation op = new NodeOperation(local.getInode(), local.getSize(), local.getKey(), NodeOperationType.CREATE, local.getFlags(), System.currentTimeMillis(), true, false, false, null, true, local.getMtime(), type);
                    this.repository.putNodeOperation(op, batch);
                } else {
                    this.repository.deleteNodeOperation(local.getInode(), batch);
                    this.repository.deleteNodeById(local.getKey(), batch);
                    for (Inode inode : local.getHistory().getInodes()) {
                        CacheValue cache = this.repository.getInodeKeyPair(inode.getInode());
                        // Only mappings still owned by local's key are removed. An inode already
                        // pointed at another node keeps its mapping.
                        if (cache != null && cache.getOwnerKey() == local.getKey()) {
                            this.repository.deleteInodeKeyPair(inode.getInode(), batch);
                        }
                    }
                }
                // Both branches end here. Cloud is saved, all its inodes map to its key, its name
                // is bound, and the folder is written, all in the same batch.
                this.repository.saveNode(cloud, batch);
                for (Inode inode : cloud.getHistory().getInodes()) {
                    this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), cloud.getKey()), batch);
                }
                folder.bindName(cloud.getName(), cloud.getPath(), false, folderHandle);
                this.repository.writeNode(folder, batch);
                batch.commit();
                return;
            }
            if (!local.isShared()) {
                // The old usage is released before the history is swapped, because the version
                // cost is computed from local's current history. The new usage is added after the
                // commit. For example, 10 hot bytes before and 4 after move the hot total by -10
                // and then +4.
                if (updateUsage) {
                    UsageTracker.releaseLive(fragment, local.getDataSize());
                    ByteCounts costs = VersionCostCalc.computeVersionCostForBucket(local, this.store.getUsageBuckets().getBucket(this.cloudClient.getNamespaceId()));
                    long hotBytes = costs.getHotBytes();
                    if (hotBytes > 0L) {
                        UsageTracker.releaseHot(fragment, hotBytes);
                    }
                    long coldBytes = costs.getColdBytes();
                    if (coldBytes > 0L) {
                        UsageTracker.releaseCold(fragment, coldBytes);
                    }
                }
                BatchWriter batch = this.repository.createWriteBatch();
                // Local keeps its key but takes cloud's history, name, mtime and flags. Its inodes
                // are then pointed at that key.
                local.setHistory(cloud.getHistory());
                local.setName(cloud.getName());
                local.touch();
                local.setMtime(cloud.getMtime());
                local.setFlags(cloud.getFlags());
                invalidateNode(local.getKey());
                RollbackEvents.moveRollbackInfo(cloud, local, false);
                for (Inode inode : local.getHistory().getInodes()) {
                    this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), local.getKey()), batch);
                }
                this.repository.writeNode(local, batch);
                batch.commit();
                if (updateUsage) {
                    UsageTracker.addLive(fragment, local.getDataSize());
                    ByteCounts costs = VersionCostCalc.computeVersionCostForBucket(local, this.store.getUsageBuckets().getBucket(this.cloudClient.getNamespaceId()));
                    long hotBytes = costs.getHotBytes();
                    if (hotBytes > 0L) {
                        UsageTracker.addHot(fragment, hotBytes);
                    }
                    long coldBytes = costs.getColdBytes();
                    if (coldBytes > 0L) {
                        // Cold bytes of the new state are added as pending, while the release
                        // above took them from cold.
                        UsageTracker.addPending(fragment, coldBytes);
                    }
                }
            } else {
                List visibleVersionsDeleted = new ArrayList();
                NodeOperation op = this.repository.getNodeOperation(local.getInode());
                if (op != null) {
                    // A pending operation with no deleted-version list counts as an empty list, as
                    // does having no pending operation.
                    visibleVersionsDeleted = (List) Objects.requireNonNullElse(op.getVersionsDeleted(), new ArrayList());
                }
                MergeDecision decision = MetadataMerger.merge(local, cloud, visibleVersionsDeleted);
                // The histories need no merge. Only flags and xattrs are taken, plus cloud's mtime
                // and name unless local was renamed.
                if (decision.isEmpty()) {
                    BatchWriter batch = this.repository.createWriteBatch();
                    local.setFlags(cloud.getFlags());
                    mergeXAttrs(cloud, local, RollbackXAttrMerge.MERGE, renamed);
                    if (!renamed) {
                        local.setMtime(cloud.getMtime());
                        String oldName = local.getName();
                        local.setName(cloud.getName());
                        if (isChildNameTaken(folder, oldName, local.getPath())) {
                            folder.bindName(oldName, false, folderHandle);
                        }
                        folder.bindName(local.getName(), local.getPath(), false, folderHandle);
                        this.repository.writeNode(folder, batch);
                    }
                    this.repository.writeNode(local, batch);
                    batch.commit();
                } else if (decision.getMetadata() != null) {
                    BatchWriter batch = this.repository.createWriteBatch();
                    // The merged history is adopted. Name and mtime follow cloud only for a
                    // non-root node that was merged neither in place nor after a local rename.
                    local.setHistory(decision.getMetadata());
                    local.setFlags(cloud.getFlags());
                    mergeXAttrs(cloud, local, RollbackXAttrMerge.MERGE, renamed);
                    for (Inode inode : local.getHistory().getInodes()) {
                        this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), local.getKey()), batch);
                    }
                    if (!isRoot && !inPlace && !renamed) {
                        local.setMtime(cloud.getMtime());
                        String oldName = local.getName();
                        local.setName(cloud.getName());
                        if (isChildNameTaken(folder, oldName, local.getPath())) {
                            folder.bindName(oldName, false, folderHandle);
                        }
                        folder.bindName(local.getName(), local.getPath(), false, folderHandle);
                        this.repository.writeNode(folder, batch);
                    }
                    this.repository.writeNode(local, batch);
                    batch.commit();
                } else if (decision.isSkipped()) {
                    BatchWriter batch = this.repository.createWriteBatch();
                    NavigableMap nameMap = folder.getChildren();
                    folder.bindName(local.getName(), true, folderHandle);
                    // For trash fragments, an mtime of 0 is replaced by the current time.
                    if (type == FragmentType.TRASH && cloud.getMtime() == 0L) {
                        cloud.setMtime(System.currentTimeMillis());
                    }
                    // A pending local RENAME is carried over: cloud takes the local name and is
                    // marked pending. op is non-null whenever this is true, which
                    // recordRenameOperation relies on.
                    boolean isRenameOp = (renamed && op != null && op.getNodeType() == NodeOperationType.RENAME);
                    if (isRenameOp) {
                        cloud.setName(local.getName());
                        cloud.setPending(true);
                        fragment.setLastModified(System.currentTimeMillis());
                        // removeFragment is skipped while the fragment is download-locked. The
                        // same check guards every removal in this branch.
                        if (!fragment.isDownloadedLocked()) {
                            removeFragment(fragment);
                        }
                    }
                    cloud.setPath(folder.getPath());
                    this.repository.saveNode(cloud, batch);
                    for (Inode inode : cloud.getHistory().getInodes()) {
                        this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), cloud.getKey()), batch);
                    }
                    folder.bindName(cloud.getName(), cloud.getPath(), true, folderHandle);
                    // The conflict name is resolved after local's name was unbound and cloud's
                    // name bound above.
                    FileVersion localVersion = localHistory.getCurrentVersion();
                    String conflictName = this.conflictNamer.resolveConflictName(nameMap, local.getName(), localVersion, this.cloudClient);
                    FileHistory mergedHistory = new FileHistory(localVersion, localHistory.getCtime(), localHistory.getNumGenerator());
                    FileNode conflictNode = null;
                    // The local data is not among the cloud inodes: only the metadata conflicts.
                    if (!cloudHistory.getInodes().contains(localVersion.getInode())) {
                        if (conflictName != null) {
                            Loggers.mergeLogger.info("MERGE: generate metadata conflict: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", local.getName(), local.getSize(), cloud.getSize(), localHistory.getVersions(), cloudHistory.getVersions());
                            Map objectMap = localVersion.getObjectMap();
                            localHistory.setCurrentVersion(localVersion);
                            // Blocks of the local version that have no match in cloud's history
                            // are copied before the history is cut to the current version.
                            this.conflictNamer.copyUnmatchedBlocks(this.cloudClient.getNamespaceId(), cloudHistory, localHistory, localVersion);
                            localVersion.setObjectMap(objectMap);
                            local.setName(conflictName);
                            local.setHistory(mergedHistory);
                            local.setPending(true);
                            // Called before ctime changes. With no rename, it only drops local's
                            // pending operation.
                            recordRenameOperation(local, op, cloud, isRenameOp, batch);
                            local.setCtime(Time.currentMonotonicMillis());
                            folder.bindName(local.getName(), local.getPath(), true, folderHandle);
                            refreshFolder(folder, local.getName());
                            RollbackEvents.clearRollbackInfo(local);
                            this.repository.writeNode(local, batch);
                            fragment.setLastModified(System.currentTimeMillis());
                            if (!fragment.isDownloadedLocked()) {
                                removeFragment(fragment);
                            }
                            NodeOperation newOp = new NodeOperation(local.getInode(), local.getSize(), local.getKey(), NodeOperationType.CREATE, local.getFlags(), System.currentTimeMillis(), true, false, false, null, true, local.getMtime(), type);
                            this.repository.putNodeOperation(newOp, batch);
                        } else {
                            Loggers.mergeLogger.info("MERGE: could not generate metadata conflict: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", local.getName(), local.getSize(), cloud.getSize(), localHistory.getVersions(), cloudHistory.getVersions());
                            // There is no free name, so local is deleted, but a pending rename is
                            // still moved onto cloud.
                            recordRenameOperation(local, op, cloud, isRenameOp, batch);
                            this.repository.deleteNodeById(local.getKey(), batch);
                            for (Inode inode : local.getHistory().getInodes()) {
                                CacheValue cache = this.repository.getInodeKeyPair(inode.getInode());
                                if (cache != null && cache.getOwnerKey() == local.getKey()) {
                                    this.repository.deleteInodeKeyPair(inode.getInode(), batch);
                                }
                            }
                        }
                    } else {
                        // Local's current inode is in cloud's history. A new node carries the
                        // local data under the conflict name, with local's digest, object map and
                        // inode id.
                        Loggers.mergeLogger.info("MERGE: generate data conflict: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", local.getName(), local.getSize(), cloud.getSize(), localHistory.getVersions(), cloudHistory.getVersions());
                        if (conflictName != null) {
                            conflictNode = createNode(this.cloudClient.getVersion(), conflictName, NodeType.FILE, local.getParentInode(), Time.currentMonotonicMillis(), folder.getPath(), localVersion.getKind());
                            RollbackEvents.moveRollbackInfo(local, conflictNode, true);
                            FileHistory conflictHistory = conflictNode.getHistory();
                            FileVersion conflictVersion = conflictHistory.getCurrentVersion();
                            conflictVersion.getInode().setDigest(localVersion.getDigest());
                            conflictVersion.setObjectMap(localVersion.getObjectMap());
                            conflictVersion.setInodeId(localVersion.getFileId());
                            conflictNode.updateHistory(conflictHistory);
                            conflictNode.setMtime(cloud.getMtime());
                            // The copy is saved, mapped, bound and recorded as a CREATE only when
                            // generateDataConflict returns true. Its object map entries are
                            // invalidated first.
                            if (this.conflictNamer.generateDataConflict(this.cloudClient.getNamespaceId(), localVersion.getInodeId(), conflictVersion.getInodeId(), conflictVersion.getObjectMap())) {
                                conflictVersion.getObjectMap().forEach((k, v) -> v.invalidate());
                                conflictNode.setPath(folder.getPath());
                                this.repository.saveNode(conflictNode, batch);
                                this.repository.putInodeKeyPair(new CacheValue(conflictVersion.getInodeId(), conflictNode.getKey()), batch);
                                folder.bindName(conflictNode.getName(), conflictNode.getPath(), true, folderHandle);
                                refreshFolder(folder, conflictNode.getName());
                                NodeOperation newOp = new NodeOperation(conflictNode.getInode(), conflictNode.getSize(), conflictNode.getKey(), NodeOperationType.CREATE, conflictNode.getFlags(), System.currentTimeMillis(), true, false, false, null, true, conflictNode.getMtime(), type);
                                this.repository.putNodeOperation(newOp, batch);
                                fragment.setLastModified(System.currentTimeMillis());
                                if (!fragment.isDownloadedLocked()) {
                                    removeFragment(fragment);
                                }
                            } else {
                                // On failure no conflict node is kept, so nothing is queued after
                                // the commit.
                                conflictNode = null;
                                Loggers.systemLogger.error("MERGE: (x) applyDurability - 1: generateDaSConflict() - some error occurred.");
                                Loggers.mergeLogger.error("MERGE: (x) applyDurability - 1: generateDaSConflict() - some error occurred.");
                            }
                        }
                        if (isRenameOp) {
                            recordRenameOperation(local, op, cloud, true, batch);
                        }
                        // Local is deleted in this branch whether or not a conflict copy was made.
                        this.repository.deleteNodeById(local.getKey(), batch);
                    }
                    this.repository.writeNode(folder, batch);
                    batch.commit();
                    // Queued only after the batch holding the conflict node is committed.
                    if (conflictNode != null) {
                        this.conflictNamer.queueConflicts(conflictNode);
                    }
                }
            }
        }
    }

    /**
     * Updates pending operations after a conflict. Without a rename, it only drops local's
     * operation. With a rename, op must be non-null, and a RENAME keyed by cloud's inode and key
     * is written with op's fields and deleted versions. Local's entry is removed first only when
     * its inode differs from cloud's.
     */
    private void recordRenameOperation(FileNode local, NodeOperation op, FileNode cloud, boolean renamed, BatchWriter batch) {
        if (!renamed || local.getInode() != cloud.getInode()) {
            this.repository.deleteNodeOperation(local.getInode(), batch);
        }
        if (!renamed) {
            return;
        }
        NodeOperation newOp = new NodeOperation(cloud.getInode(), cloud.getSize(), cloud.getKey(), NodeOperationType.RENAME, op.getCtime(), op.getPutTime(), op.isNew(), op.wasTrashed(), op.wasRestored(), op.getPathHistory(), op.isConflict(), op.getDtime(), op.getFragmentType());
        if (op.getVersionsDeleted() != null) {
            for (VersionInfo info : op.getVersionsDeleted()) {
                newOp.addVersionDeleted(info);
            }
        }
        this.repository.putNodeOperation(newOp, batch);
    }

    /**
     * Handles merge targets on either side. A local node with a target is renamed to a free
     * conflict name under its lock and dropped from pending. A cloud node with a target is saved
     * under a conflict name, then merged inode by inode with the nodes that already map those
     * inodes.
     */
    private void mergeChildFragments(Fragment fragment, FragmentType type, FolderHandle folderHandle, FileNode local, FileNode cloud, Map<Long, Fragment> fragments, Map<Long, PendingChange> pending, boolean trackUsage) {
        FileNode folder = folderHandle.getFolder();
        if (local.hasMergeTarget()) {
            synchronized (local.getLock()) {
                BatchWriter batch = this.repository.createWriteBatch();
                FileVersion localVersion = local.getLatestVersion();
                String conflictName = this.conflictNamer.resolveConflictName(folder.getChildren(), local.getName(), localVersion, this.cloudClient);
                // Local's name is unbound even when no conflict name is found, and the folder is
                // written either way.
                folder.bindName(local.getName(), true, folderHandle);
                if (conflictName != null) {
                    local.setName(conflictName);
                    local.setPending(true);
                    folder.bindName(local.getName(), local.getPath(), true, folderHandle);
                    refreshFolder(folder, local.getName());
                    this.repository.writeNode(local, batch);
                    pending.remove(Long.valueOf(local.getKey()));
                }
                this.repository.writeNode(folder, batch);
                batch.commit();
            }
        }
        if (cloud.hasMergeTarget()) {
            FileVersion cloudVersion = cloud.getLatestVersion();
            String conflictName = this.conflictNamer.resolveConflictName(folder.getChildren(), local.getName(), cloudVersion, this.cloudClient);
            if (conflictName != null) {
                cloud.setName(conflictName);
                cloud.setPending(true);
                // Saved directly, outside the batch below, before its inodes are merged.
                this.repository.saveNode(cloud);
                if (trackUsage) {
                    // Live usage is counted as soon as cloud is saved. Hot and cold usage follow
                    // only after the loop.
                    UsageTracker.addLive(fragment, cloud.getDataSize());
                }
                BatchWriter batch = this.repository.createWriteBatch();
                boolean fullyMerged = true;
                FileNode lastMerged = cloud;
                for (Inode inode : cloud.getHistory().getInodes()) {
                    // Unmapped inodes just map to cloud. Mapped ones merge with their owner, and
                    // the result replaces cloud for the next inode.
                    if (!this.repository.hasInodeKeyPair(inode.getInode())) {
                        this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), cloud.getKey()), batch);
                        continue;
                    }
                    ZalnetiaPair<FileNode, Boolean> pair = mergeChildFragmentsPair(fragment, type, folderHandle, cloud, this.repository.getInodeKeyPair(inode.getInode()), fragments, pending, trackUsage);
                    cloud = pair.getK();
                    // A null result ends the loop and leaves no node to bind.
                    if (cloud == null)
                        break;
                    // An incomplete merge keeps the conflict name, writes the node and stops the
                    // loop. Hot and cold usage are then not added.
                    if (!((Boolean) pair.getV()).booleanValue()) {
                        cloud.setName(conflictName);
                        this.repository.writeNode(cloud, batch);
                        fullyMerged = false;
                        break;
                    }
                    this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), cloud.getKey()), batch);
                }
                if (cloud != null) {
                    folder.bindName(cloud.getName(), cloud.getPath(), true, folderHandle);
                    refreshFolder(folder, cloud.getName());
                    // The parent link is rebuilt from the folder's link only when one was already
                    // set.
                    if (cloud.getParentLink() != null)
                        cloud.setParentLink(FileNode.parentLinkOf(folder.getParentLink(), cloud.getName()));
                    if (fullyMerged && trackUsage) {
                        ByteCounts costs = VersionCostCalc.computeVersionCostForBucket(cloud, this.store.getUsageBuckets().getBucket(this.cloudClient.getNamespaceId()));
                        long hotBytes = costs.getHotBytes();
                        if (hotBytes > 0L) {
                            UsageTracker.addHot(fragment, hotBytes);
                        }
                        long coldBytes = costs.getColdBytes();
                        if (coldBytes > 0L) {
                            UsageTracker.addPending(fragment, coldBytes);
                        }
                    }
                    this.repository.writeNode(folder, batch);
                } else if (trackUsage) {
                    // lastMerged is never reassigned, so these costs come from cloud as first
                    // saved.
                    ByteCounts costs = VersionCostCalc.computeVersionCostForBucket(lastMerged, this.store.getUsageBuckets().getBucket(this.cloudClient.getNamespaceId()));
                    long hotBytes = costs.getHotBytes();
                    if (hotBytes > 0L) {
                        UsageTracker.addHot(fragment, hotBytes);
                    }
                    long coldBytes = costs.getColdBytes();
                    if (coldBytes > 0L) {
                        UsageTracker.addPending(fragment, coldBytes);
                    }
                }
                batch.commit();
            }
            // The pending entry for local's key is dropped whenever cloud has a merge target, even
            // when no conflict name was found.
            pending.remove(Long.valueOf(local.getKey()));
        }
    }
}
