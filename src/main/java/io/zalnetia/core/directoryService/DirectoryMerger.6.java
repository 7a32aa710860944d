package io.zalnetia.core.directoryService;

import io.zalnetia.ByteCounts;
import io.zalnetia.BatchWriter;
import io.zalnetia.FolderHandle;
import io.zalnetia.ReasonException;
import io.zalnetia.TrashInodes;
import io.zalnetia.UsageTracker;
import io.zalnetia.VersionCostCalc;
import io.zalnetia.common.Constants;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.directoryService.mergeUtils.ConflictGenerator;
import io.zalnetia.core.directoryService.mergeUtils.MergeDecision;
import io.zalnetia.core.directoryService.mergeUtils.MetadataMerger;
import io.zalnetia.core.general.rollback.RollbackEvents;
import io.zalnetia.core.general.rollback.RollbackXAttrMerge;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;

// Merges directory metadata between the cloud and local copies, resolving conflicts
// for cloud files and moved nodes.
public class DirectoryMerger {

    private final DirectoryService store;
    private final DirectoryNamespace cloudClient;
    private final ConflictGenerator conflictNamer;
    private final MetadataManager fragmentIndex;
    private final RocksDbMetadataRepository repository;

    /**
     * Reconciles one cloud file with the local node its inode maps to, given by cachePair. K is
     * the node the caller should take from here, and V is true when K replaces the local entry. A
     * null pair, a missing local node, or a clean local node means the cloud node wins outright.
     * Results of status 2 re-run this method with a fresh inode lookup.
     */
    private ZalnetiaPair<FileNode, Boolean> resolveCloudFileConflict(Fragment localParent, FragmentType defaultFragmentType, FolderHandle parentNodeHandle, FileNode cloudNode, CacheValue cachePair, Map<Long, Fragment> leftOverChildFragments, Map<Long, PendingVersion> versions, boolean hasUsageTracking) {
        var parentNode = parentNodeHandle.getFolder();
        final var ret = new ZalnetiaPair<FileNode, Boolean>();
        if (cachePair == null) {
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + ". local pair is null");
            ret.setV(true);
            ret.setK(cloudNode);
            return ret;
        }
        long localId = cachePair.getNodeId();
        FileNode localNode = repository.loadNode(localId, true);
        if (localNode == null) {
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + ". local is null");
            ret.setV(true);
            ret.setK(cloudNode);
            return ret;
        }
        // The local node has no unsynced changes, so it is dropped and the cloud node is taken as
        // is.
        if (!localNode.isDirty()) {
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + ", v = " + cloudNode.getVersion() + ". local " + localNode.getName() + ", v = " + localNode.getVersion() + " not dirty " + localNode.getInode());
            FolderHandle parent = openNodeHandle(localNode.getParentPair().getNodeId());
            try {
                BatchWriter localTrx = repository.createWriteBatch();
                if (parent != null) {
                    var parentOfTheSnapshotLockedNode = parent.getFolder();
                    // The parent entry is touched only while it still points at this node's pair,
                    // so another child that took the same name is left alone.
                    if (isSameChildEntry(parentOfTheSnapshotLockedNode, localNode.getName(), localNode.getPair())) {
                        parentOfTheSnapshotLockedNode.rename(localNode.getName(), false, parent);
                        repository.writeNode(parentOfTheSnapshotLockedNode, localTrx);
                    }
                }
                // The usage given back is the live size plus the hot and cold version cost in the
                // namespace's bucket; zero amounts are not released.
                if (hasUsageTracking) {
                    UsageTracker.releaseLive(localParent, localNode.getSize());
                    ByteCounts releaseSizes = VersionCostCalc.computeVersionCostForBucket(localNode, store.getBuckets().bucketFor(cloudClient.getNamespaceId()));
                    long hotBytes = releaseSizes.getHotBytes();
                    if (hotBytes > 0) {
                        UsageTracker.releaseHot(localParent, hotBytes);
                    }
                    long coldBytes = releaseSizes.getColdBytes();
                    if (coldBytes > 0) {
                        UsageTracker.releaseCold(localParent, coldBytes);
                    }
                }
                // The deletion and the parent update share one batch, so they are committed
                // together or not at all.
                repository.deleteNodeById(localNode.getNodeId(), localTrx);
                localTrx.commit();
                ret.setV(true);
                ret.setK(cloudNode);
                return ret;
            } finally {
                closeHandle(parent);
            }
        }
        NodeOperation isRenamed = repository.getNodeOperation(localNode.getNodeKey());

        boolean isRenameStatus = isRenamed != null && isRenamed.getNodeType() == NodeOperationType.RENAME;
        if (isRenameStatus) {
            // Cloud trashed it, and the local rename neither restored nor trashed it. Only the
            // pending version is dropped here. There is no return, so execution falls through to
            // the general resolution below, which keeps it in the trash.
            if (defaultFragmentType == FragmentType.TRASH && cloudNode.getTrashTime() > 0 && !isRenamed.wasRestored() && !isRenamed.wasTrashed()) {
                Loggers.mergeLogger.info("MERGE: cloud file toCheck {} inode {}. Local move too {} inode {}, but keeping in trash due to cloud trash + local rename resolution", cloudNode.getName(), cloudNode.getInode(), localNode.getName(), localNode.getInode());

                if (versions != null) {
                    versions.remove(localId);
                }

            } else {
                Loggers.mergeLogger.info("MERGE: cloud file toCheck {} inode {}. Local move too {} inode {}", cloudNode.getName(), cloudNode.getInode(), localNode.getName(), localNode.getInode());

                FolderHandle localParentLock = openNodeHandle(localNode.getParentPair().getNodeId());
                ZalnetiaPair<Integer, FileNode> moveRet = null;
                if (localParentLock != null) {
                    try {
                        // When the old parent cannot be opened, moveRet stays null and the method
                        // reports nothing to add.
                        moveRet = resolveMoveConflict(localParent, defaultFragmentType, localParentLock, localNode, cloudNode, isRenamed);
                    } finally {
                        closeHandle(localParentLock);
                    }
                }

                if (leftOverChildFragments != null) {
                    leftOverChildFragments.remove(localId);
                }

                if (versions != null) {
                    versions.remove(localId);
                }

                // Status 2 means the cloud inode is already mapped to a different local node. The
                // lookup is redone so that this node is merged instead.
                if (moveRet != null && moveRet.getK() == 2) {
                    return resolveCloudFileConflict(localParent, defaultFragmentType, parentNodeHandle, cloudNode, repository.getInodeKeyPair(cloudNode.getInode()), leftOverChildFragments, versions, hasUsageTracking);
                }
                ret.setV(false);
                ret.setK(null);
                return ret;
            }
        }
        Integer conflictSts;
        FileNode conflictNode;
        String localName = localNode.getName();
        long localNodeId = localNode.getNodeKey();
        // Only a RENAME operation is passed on; any other pending operation counts as none.
        var conflictTpl = resolveMoveConflict(localParent, defaultFragmentType, parentNodeHandle, localNode, cloudNode, isRenameStatus ? isRenamed : null);
        conflictSts = conflictTpl.getK();
        conflictNode = conflictTpl.getV();
        if (conflictSts == 2) {
            return resolveCloudFileConflict(localParent, defaultFragmentType, parentNodeHandle, cloudNode, repository.getInodeKeyPair(cloudNode.getInode()), leftOverChildFragments, versions, hasUsageTracking);
        } else if (conflictSts == 0) {
            //branch where local and cloud change have been merged. No more actions to be reported
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + " for local " + localNode.getName() + " inode " + localNode.getInode() + ". Conflict solved");

            ret.setV(false);
            ret.setK(null);
            // The leftover fragment is cleared only when the cloud and local sides were the same
            // node.
            if (leftOverChildFragments != null && cloudNode.getNodeKey() == localNodeId) {
                leftOverChildFragments.remove(localId);
            }
            return ret;
        } else if (conflictSts == 1) {
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + ", will add it");

            // Status 1: the local history could not be loaded, so the local node is replaced by
            // the cloud node returned as conflictNode.
            FileNode cloudNodeBkp = conflictNode;

            FolderHandle localParentLock = openNodeHandle(localNode.getParentPair().getNodeId());
            try {
                BatchWriter localTrx = repository.createWriteBatch();
                if (localParentLock != null) {
                    var nodeLocalSnapShotLocked = localParentLock.getFolder();
                    if (isSameChildEntry(nodeLocalSnapShotLocked, localName, localNode.getPair())) {
                        nodeLocalSnapShotLocked.rename(localName, false, localParentLock);
                        repository.writeNode(nodeLocalSnapShotLocked, localTrx);
                    }
                }
                if (hasUsageTracking) {
                    UsageTracker.releaseLive(localParent, localNode.getSize());
                    ByteCounts releaseSizes = VersionCostCalc.computeVersionCostForBucket(localNode, store.getBuckets().bucketFor(cloudClient.getNamespaceId()));

                    long hotBytes = releaseSizes.getHotBytes();
                    if (hotBytes > 0) {
                        UsageTracker.releaseHot(localParent, hotBytes);
                    }
                    long coldBytes = releaseSizes.getColdBytes();
                    if (coldBytes > 0) {
                        UsageTracker.releaseCold(localParent, coldBytes);
                    }
                }
                repository.deleteNodeById(localNode.getNodeId(), localTrx);
                repository.writeNode(cloudNodeBkp, localTrx);
                localTrx.commit();
                ret.setV(true);
                ret.setK(cloudNodeBkp);
                if (leftOverChildFragments != null) {
                    leftOverChildFragments.remove(localId);
                }
                return ret;
            } finally {
                closeHandle(localParentLock);
            }
        } else {
            // Status -1: conflictNode is the merged local node. The separate cloud record is
            // deleted and the merged node is rebound under this parent.
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + ", will add local after merge " + localNode.getName() + " inode " + localNode.getInode());
            FolderHandle renaimingLocakd = null;
            try {
                BatchWriter localTrx = repository.createWriteBatch();
                FileNode cloudNodeBkp = conflictNode;
                repository.deleteNodeById(cloudNode.getNodeId(), localTrx);

                if (hasUsageTracking) {
                    // Only the cloud node's live size is released; its version cost is not.
                    UsageTracker.releaseLive(localParent, cloudNode.getSize());
                }

                // If the merged node sat under another parent, its entry there is detached. Within
                // the same parent, the old entry is detached only when the merge changed the name.
                if (!Objects.equals(cloudNodeBkp.getParentPair(), parentNode.getPair())) {
                    renaimingLocakd = openNodeHandle(cloudNodeBkp.getParentPair().getNodeId());
                    if (renaimingLocakd != null) {
                        var nodeRename = renaimingLocakd.getFolder();
                        if (isSameChildEntry(nodeRename, localName, cloudNodeBkp.getPair())) {
                            nodeRename.rename(localName, false, renaimingLocakd);
                            repository.writeNode(nodeRename, localTrx);
                        }
                    }
                } else if (!localName.equals(cloudNodeBkp.getName()) && isSameChildEntry(parentNode, localName, cloudNodeBkp.getPair())) {
                    parentNode.rename(localName, false, parentNodeHandle);
                    repository.writeNode(parentNode, localTrx);
                }

                cloudNodeBkp.setPair(parentNode.getPair());
                repository.writeNode(cloudNodeBkp, localTrx);
                localTrx.commit();
                ret.setV(false);
                ret.setK(cloudNodeBkp);
                if (leftOverChildFragments != null) {
                    leftOverChildFragments.remove(localId);
                }
                return ret;
            } finally {
                closeHandle(renaimingLocakd);
            }
        }
    }

    /**
     * Applies the cloud node's name and trash time to target, unless a local RENAME is pending. In
     * that case the local name is kept, except for the trash case below. Returns true only when
     * target was moved into the trash under a new trash name.
     */
    private boolean mergeRenameMetadata(FragmentType fragmentType, FileNode parentNode, FileNode target, FileNode source, NodeOperation nodeOp, BatchWriter localTrx) {
        if (nodeOp == null || nodeOp.getNodeType() != NodeOperationType.RENAME) {
            // No local rename is pending, so the cloud name and trash state win.
            target.setTrashTime(source.getTrashTime());
            target.setName(source.getName());
            return false;
        } else {
            // If this is a trash event, the cloud version is in the trash, the local one is not,
            // and the local rename was not restored, keep it in the trash.
            if (fragmentType == FragmentType.TRASH && !nodeOp.wasRestored() && source.getTrashTime() > 0 && target.getTrashTime() == 0) {
                target.setTrashTime(source.getTrashTime());
                target.setName(TrashInodes.buildTrashName(parentNode, target.getName()));
                addRenameOperation(parentNode, target, nodeOp, localTrx);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Records node's rename into the trash as a RENAME operation in the TRASH fragment. Cloud
     * version, put time, path history, conflict flag and deleted versions are carried over from
     * nodeOp.
     */
    private void addRenameOperation(FileNode parentNode, FileNode node, NodeOperation nodeOp, BatchWriter localTrx) {
        // The path-history operation is queued only when the parent has a history link and the
        // operation has a path history.
        if (parentNode.getHistoryLink() != null && nodeOp.getPathHistory() != null) {
            fragmentIndex.queueOperation(nodeOp, null, FileNode.joinPath(parentNode.getHistoryLink(), node.getName()), true);
        }
        // Record the rename as a trash operation
        NodeOperation nodeOperation = new NodeOperation(
                node.getNodeKey(),
                node.getInode(),
                node.getNodeId(),
                NodeOperationType.RENAME,
                nodeOp.getCloudVersion(),
                nodeOp.getPutTime(),
                nodeOp.isNew(),
                true,
                false,
                nodeOp.getPathHistory(),
                nodeOp.isConflict(),
                node.getTrashTime(),
                FragmentType.TRASH
        );

        List<VersionInfo> versionsDeleted = nodeOp.getVersionsDeleted();
        if (versionsDeleted != null) {
            for (VersionInfo versionDeleted : versionsDeleted) {
                nodeOperation.addVersionDeleted(versionDeleted);
            }
        }

        repository.putNodeOperation(nodeOperation, localTrx);
    }

    /**
     * Resolves a local node (toMove) against a cloud node (dest) for parentNodeHandle. Status -1
     * means toMove was merged in place and is returned. 0 means it is resolved with nothing more
     * to add. 1 means the local history was unreadable and dest replaced toMove. 2 means dest's
     * inode already belongs to another local node, so the caller must look it up again.
     */
    private ZalnetiaPair<Integer, FileNode> resolveMoveConflict(Fragment localParent, FragmentType defaultFragment, FolderHandle parentNodeHandle, FileNode toMove, FileNode dest, NodeOperation nodeOp) {
        FileNode parentNode = parentNodeHandle.getFolder();
        final ZalnetiaPair<Integer, FileNode> res;

        // Same node with the same version
        if (dest.getNodeKey() == toMove.getNodeKey() && dest.getVersion() == toMove.getVersion()) {
            if (nodeOp == null) {
                toMove.setTrashTime(dest.getTrashTime());
                toMove.setName(dest.getName());
            }
            return new ZalnetiaPair<>(-1, toMove);
        }
        // Loading, copying and rewriting toMove's history happen under the node's own lock.
        synchronized (toMove.getLock()) {
            FileHistory toMovePrevHistory;
            try {
                toMovePrevHistory = toMove.loadHistory();
            } catch (ReasonException e) {
                // The local history cannot be loaded, so the cloud node wins. Every inode in
                // dest's history is re-pointed to dest.
                BatchWriter localTrx = repository.createWriteBatch();
                repository.deleteNodeById(toMove.getNodeId(), localTrx);

                for (Inode inode : dest.getHistory().getInodes()) {
                    repository.putInodeKeyPair(new CacheValue(inode.getInode(), dest.getNodeId()), localTrx);
                }

                repository.writeNode(dest, localTrx);
                localTrx.commit();
                return new ZalnetiaPair<>(1, dest);
            }
            FileHistory destHistory = dest.getHistory();

            // Resolve the conflict
            if (toMove.getNodeKey() != dest.getNodeKey()) {
                // move the current folder locally
                FolderHandle localParentLock = openNodeHandle(toMove.getParentPair().getNodeId());
                try {

                    BatchWriter localTrx = repository.createWriteBatch();
                    NavigableMap<String, ZalnetiaPair<Long, NodeType>> parentChildren = parentNode.getChildren();

                    if (localParentLock != null) {
                        var nodeLocalSnapShotLocked = localParentLock.getFolder();
                        if (isSameChildEntry(nodeLocalSnapShotLocked, toMove.getName(), toMove.getPair())) {
                            nodeLocalSnapShotLocked.rename(toMove.getName(), false, localParentLock);
                        }
                        // The old parent snapshot is written even when its entry no longer points
                        // at toMove.
                        repository.writeNode(nodeLocalSnapShotLocked, localTrx);
                    }

                    FileVersion toMovePrevHead = toMove.getHistory().getCurrentVersion();

                    String newName = conflictNamer.resolveConflictName(parentChildren, toMove.getName(), toMovePrevHead, cloudClient);
                    // A candidate equal to the cloud name ignoring case is fed back to get the
                    // next one. A null candidate ends the loop and leads to the delete branch.
                    while (newName != null && newName.equalsIgnoreCase(dest.getName())) {
                        // skip names that clash with the cloud name ignoring case
                        newName = conflictNamer.resolveConflictName(parentChildren, newName, toMovePrevHead, cloudClient);
                    }

                    if (newName != null) {
                        // The conflict copy keeps only the current head, with the original ctime
                        // and number generator.
                        FileHistory copyToMoveHistory = new FileHistory(
                                toMovePrevHead,
                                toMove.getHistory().getCtime(),
                                toMove.getHistory().getNumGenerator());

                        // Slots are captured before the head is removed from the old history and
                        // restored afterwards. Whatever removeVersion does, the head carries the
                        // same slots into the copy.
                        Map slots = toMovePrevHead.getSlots();

                        toMove.getHistory().removeVersion(toMovePrevHead);

                        toMovePrevHead.setSlots(slots);

                        // Conflict
                        RollbackEvents.clearRollbackInfo(toMove);
                        toMove.setName(newName);
                        toMove.setHistory(copyToMoveHistory);
                        repository.writeNode(toMove, localTrx);
                        parentNode.setChildEntry(toMove.getName(), toMove.getPair(), true, parentNodeHandle);
                        removeChildFragment(parentNode, toMove.getName());

                        NodeOperation nodeOpLocal = repository.getNodeOperation(toMove.getNodeKey());
                        String oldName = null;
                        if (nodeOpLocal != null && nodeOpLocal.getNodeType() == NodeOperationType.RENAME) {
                            // A rename needs a non-empty path history. The directory part of the
                            // last path is kept and the conflict name is appended. For example,
                            // "docs/a.txt" with newName "b.txt" gives "docs/b.txt". A path without
                            // a slash gives just newName.
                            String oldPath = nodeOpLocal.getPathHistory().getLast();
                            oldName = oldPath.substring(0, oldPath.lastIndexOf(Constants.SLASH_STRING) + 1) + newName;
                        }
                        recordOperation(toMove, nodeOpLocal, oldName, defaultFragment, localTrx);

                        localParent.setLastModified(System.currentTimeMillis());
                        removeFragment(localParent);
                    } else {
                        // no conflict name found: delete the local node
                        repository.deleteNodeOperation(toMove.getNodeKey(), localTrx);
                        repository.deleteNodeById(toMove.getNodeId(), localTrx);

                        // An inode mapping is removed only while it still points at toMove;
                        // mappings already moved to another node stay.
                        for (Inode inode : toMove.getHistory().getInodes()) {
                            CacheValue inodeKey = repository.getInodeKeyPair(inode.getInode());
                            if (inodeKey != null && inodeKey.getNodeId() == toMove.getNodeId()) {
                                repository.deleteInodeKeyPair(inode.getInode(), localTrx);
                            }
                        }
                    }
                    //add the cloud node to it's local parent
                    CacheValue exists = repository.getInodeKeyPair(dest.getInode());
                    // An inode already mapped to another node means that node must absorb dest
                    // instead, so no mapping or child entry is written here and status 2 is
                    // returned.
                    boolean isRenamed = exists != null && exists.getNodeId() != toMove.getNodeId();
                    if (!isRenamed) {
                        for (Inode inode : dest.getHistory().getInodes()) {
                            repository.putInodeKeyPair(new CacheValue(inode.getInode(), dest.getNodeId()), localTrx);
                        }
                        parentNode.setChildEntry(dest.getName(), dest.getPair(), false, parentNodeHandle);
                    } else {
                        Loggers.mergeLogger.info("MERGE: cloud file {} | inode = {} exists locally, merging it with its own node after the conflict with {} | inode = {}", dest.getName(), dest.getInode(), toMove.getName(), toMove.getInode());
                    }
                    repository.writeNode(parentNode, localTrx);
                    localTrx.commit();

                    if (isRenamed) {
                        res = new ZalnetiaPair<>(2, null);
                    } else {
                        res = new ZalnetiaPair<>(0, null);
                    }
                } finally {
                    closeHandle(localParentLock);
                }
            } else {
                List<VersionInfo> oldDeletedVes = new ArrayList<>();

                // Versions the pending local operation already deleted are passed to the merge, so
                // they are not revived from the cloud history.
                NodeOperation oldOperation = repository.getNodeOperation(toMove.getNodeKey());
                if (oldOperation != null) {
                    oldDeletedVes = Objects.requireNonNullElse(oldOperation.getVersionsDeleted(), new ArrayList<>());
                }

                MergeDecision mergeReturn = MetadataMerger.merge(toMove, dest, oldDeletedVes);
                // The histories need no change; only version, xattrs, name and trash state are
                // taken from the cloud.
                if (mergeReturn.isEmpty()) {
                    FolderHandle localParentLock = null;
                    try {
                        BatchWriter localTrx = repository.createWriteBatch();
                        toMove.setVersion(dest.getVersion());
                        boolean isRename = nodeOp != null && nodeOp.getNodeType() == NodeOperationType.RENAME;
                        mergeXAttrs(dest, toMove, RollbackXAttrMerge.MERGE, isRename);
                        // The name is captured before mergeRenameMetadata can change it, because
                        // the old parent entry is found under that name.
                        String toMoveCache = toMove.getName();
                        boolean isMoved = mergeRenameMetadata(defaultFragment, parentNode, toMove, dest, nodeOp, localTrx);

                        localParentLock = openNodeHandle(toMove.getParentPair().getNodeId());
                        if (localParentLock != null) {
                            var cloudNodeLocalSnapShotParentLocked = localParentLock.getFolder();
                            if (isSameChildEntry(cloudNodeLocalSnapShotParentLocked, toMoveCache, toMove.getPair())) {
                                cloudNodeLocalSnapShotParentLocked.rename(toMoveCache, false, localParentLock);
                            }
                            repository.writeNode(cloudNodeLocalSnapShotParentLocked, localTrx);
                        }
                        toMove.setPair(parentNode.getPair());
                        parentNode.setChildEntry(toMove.getName(), toMove.getPair(), isMoved, parentNodeHandle);
                        if (isMoved) {
                            removeChildFragment(parentNode, toMove.getName());
                        }
                        repository.writeNode(parentNode, localTrx);

                        repository.writeNode(toMove, localTrx);
                        localTrx.commit();

                        res = new ZalnetiaPair<>(-1, toMove);
                    } finally {
                        closeHandle(localParentLock);
                    }
                } else {
                    FolderHandle localParentLock = openNodeHandle(toMove.getParentPair().getNodeId());
                    var cloudNodeLocalSnapShotParentLocked = localParentLock == null ? null : localParentLock.getFolder();
                    try {
                        // Merged history available: it replaces toMove's history, and the name and
                        // trash state follow mergeRenameMetadata.
                        if (mergeReturn.getMetadata() != null) {
                            // Apply the merged metadata
                            BatchWriter localTrx = repository.createWriteBatch();
                            toMove.setHistory(mergeReturn.getMetadata());

                            String toMoveCache = toMove.getName();
                            boolean isMoved = mergeRenameMetadata(defaultFragment, parentNode, toMove, dest, nodeOp, localTrx);

                            if (cloudNodeLocalSnapShotParentLocked != null) {
                                if (isSameChildEntry(cloudNodeLocalSnapShotParentLocked, toMoveCache, toMove.getPair())) {
                                    cloudNodeLocalSnapShotParentLocked.rename(toMoveCache, false, localParentLock);
                                }
                                repository.writeNode(cloudNodeLocalSnapShotParentLocked, localTrx);
                            }
                            parentNode.setChildEntry(toMove.getName(), toMove.getPair(), isMoved, parentNodeHandle);
                            if (isMoved) {
                                removeChildFragment(parentNode, toMove.getName());
                            }

                            repository.writeNode(parentNode, localTrx);

                            toMove.setVersion(dest.getVersion());
                            toMove.setPair(parentNode.getPair());
                            mergeXAttrs(dest, toMove, RollbackXAttrMerge.MERGE, false);
                            repository.writeNode(toMove, localTrx);
                            localTrx.commit();

                            res = new ZalnetiaPair<>(-1, toMove);
                        } else if (mergeReturn.isSkipped()) {
                            BatchWriter localTrx = repository.createWriteBatch();
                            NavigableMap<String, ZalnetiaPair<Long, NodeType>> tmpChildren = parentNode.getChildren();

                            if (cloudNodeLocalSnapShotParentLocked != null) {
                                if (isSameChildEntry(cloudNodeLocalSnapShotParentLocked, toMove.getName(), toMove.getPair())) {
                                    cloudNodeLocalSnapShotParentLocked.rename(toMove.getName(), false, localParentLock);
                                }
                                repository.writeNode(cloudNodeLocalSnapShotParentLocked, localTrx);
                            }

                            for (Inode inode : dest.getHistory().getInodes()) {
                                repository.putInodeKeyPair(new CacheValue(inode.getInode(), dest.getNodeId()), localTrx);
                            }

                            boolean isRename = false;
                            if (nodeOp != null && nodeOp.getNodeType() == NodeOperationType.RENAME) {
                                String newName;
                                // Under a pending local rename, the cloud node keeps the local
                                // name. When only the cloud copy is trashed, it gets a trash name
                                // built from the local name instead.
                                if (dest.getTrashTime() > 0 && toMove.getTrashTime() == 0) {
                                    newName = TrashInodes.buildTrashName(parentNode, toMove.getName());
                                    isRename = true;
                                } else {
                                    newName = toMove.getName();
                                }
                                dest.setName(newName);
                            }
                            // Anything placed in a trash folder must carry a non-zero trash time.
                            if (TrashInodes.isTrashInode(parentNode.getInode())) {
                                if (dest.getTrashTime() == 0) {
                                    dest.setTrashTime(System.currentTimeMillis());
                                }
                            }

                            parentNode.setChildEntry(dest.getName(), dest.getPair(), true, parentNodeHandle);
                            if (isRename) {
                                removeChildFragment(parentNode, dest.getName());
                            }

                            dest.setPair(parentNode.getPair());
                            repository.writeNode(dest, localTrx);

                            // The head comes from the history loaded under the lock at the start
                            // of this method.
                            FileVersion toMovePrevHead = toMovePrevHistory.getCurrentVersion();

                            String newName = conflictNamer.resolveConflictName(tmpChildren, toMove.getName(), toMovePrevHead, cloudClient);
                            FileHistory copyToMoveHistory = new FileHistory(
                                    toMovePrevHead,
                                    toMovePrevHistory.getCtime(),
                                    toMovePrevHistory.getNumGenerator());

                            FileNode toMoveCopy = null;
                            // The local head's inode is absent from the cloud history, so only
                            // metadata differs and toMove itself is kept under the conflict name.
                            // Otherwise the data differs and a separate node is created.
                            if (!destHistory.getInodes().contains(toMovePrevHead.getInodeRef())) {
                                if (newName != null) {
                                    Loggers.mergeLogger.info("MERGE: generate metadata conflict on cloud move: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", toMove.getName(), toMove.getInode(), dest.getInode(), toMovePrevHistory.getVersions(), destHistory.getVersions());
                                    Map slots = toMovePrevHead.getSlots();

                                    toMovePrevHistory.removeVersion(toMovePrevHead);
                                    conflictNamer.copyUnmatchedBlocks(cloudClient.getNamespaceId(), destHistory, toMovePrevHistory, toMovePrevHead);

                                    toMovePrevHead.setSlots(slots);

                                    // Conflict
                                    toMove.setName(newName);
                                    toMove.setHistory(copyToMoveHistory);
                                    toMove.setConflicted(true);
                                    toMove.setTrashTime(dest.getTrashTime());
                                    RollbackEvents.clearRollbackInfo(toMove);
                                    // The old pending operation is replaced by a CREATE that marks
                                    // the copy as new and conflicted, with no path history.
                                    repository.deleteNodeOperation(toMove.getNodeKey(), localTrx);

                                    toMove.setMtime(Time.currentMonotonicMillis());
                                    parentNode.setChildEntry(toMove.getName(), toMove.getPair(), true, parentNodeHandle);
                                    removeChildFragment(parentNode, toMove.getName());

                                    toMove.setPair(parentNode.getPair());

                                    repository.writeNode(toMove, localTrx);

                                    NodeOperation nodeOperation = new NodeOperation(toMove.getNodeKey(), toMove.getInode(), toMove.getNodeId(),
                                            NodeOperationType.CREATE,
                                            toMove.getVersion(),
                                            System.currentTimeMillis(),
                                            true,
                                            false,
                                            false,
                                            null, true, toMove.getTrashTime(), defaultFragment);
                                    repository.putNodeOperation(nodeOperation, localTrx);

                                    localParent.setLastModified(System.currentTimeMillis());
                                    // Here the fragment is removed only when the local parent has
                                    // no other local changes. The rename-conflict path above
                                    // removes it unconditionally.
                                    if (!localParent.hasLocalChanges()) {
                                        removeFragment(localParent);
                                    }
                                } else {
                                    // No conflict name found: delete the local node
                                    Loggers.mergeLogger.warn("MERGE: could not generate metadata conflict on cloud move: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", toMove.getName(), toMove.getInode(), dest.getInode(), toMovePrevHistory.getVersions(), destHistory.getVersions());
                                    repository.deleteNodeOperation(toMove.getNodeKey(), localTrx);
                                    repository.deleteNodeById(toMove.getNodeId(), localTrx);

                                    for (Inode inode : toMove.getHistory().getInodes()) {
                                        CacheValue inodeKey = repository.getInodeKeyPair(inode.getInode());
                                        if (inodeKey != null && inodeKey.getNodeId() == toMove.getNodeId()) {
                                            repository.deleteInodeKeyPair(inode.getInode(), localTrx);
                                        }
                                    }
                                }
                            } else {
                                Loggers.mergeLogger.info("MERGE: generate data conflict on cloud move: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", toMove.getName(), toMove.getInode(), dest.getInode(), toMovePrevHistory.getVersions(), destHistory.getVersions());

                                // Data changed on both sides: create a new node for the conflict
                                if (newName != null) {
                                    // The new node reuses the local head's inode and slots, and
                                    // takes the head's count as its key.
                                    FileNode cloudSnapLocked = createNode(cloudClient.getVersion(), newName, NodeType.FILE, toMove.getSequence(), Time.currentMonotonicMillis(), parentNode.getPair(), toMovePrevHead.getFlags());
                                    toMoveCopy = cloudSnapLocked;
                                    RollbackEvents.moveRollbackInfo(toMove, toMoveCopy, true);

                                    FileHistory cpyagStash = cloudSnapLocked.getHistory();
                                    FileVersion copyToMoveHeadLocked = cpyagStash.getCurrentVersion();
                                    copyToMoveHeadLocked.getInodeRef().setInode(toMovePrevHead.getInodeId());
                                    copyToMoveHeadLocked.setSlots(toMovePrevHead.getSlots());
                                    copyToMoveHeadLocked.setKey(toMovePrevHead.getCount());
                                    cloudSnapLocked.replaceHistory(cpyagStash);
                                    cloudSnapLocked.setTrashTime(dest.getTrashTime());
                                    boolean ok = conflictNamer.generateDataConflict(cloudClient.getNamespaceId(), toMovePrevHead.getKey(), copyToMoveHeadLocked.getKey(),
                                            copyToMoveHeadLocked.getSlots());

                                    // The copy is saved, mapped and listed only when
                                    // generateDataConflict succeeds. On failure, toMoveCopy is
                                    // null and no copy exists.
                                    if (ok) {
                                        copyToMoveHeadLocked.getSlots().forEach((slotIndex, blockSlot) -> blockSlot.reset());

                                        cloudSnapLocked.setPair(parentNode.getPair());
                                        repository.saveNode(cloudSnapLocked, localTrx);

                                        repository.putInodeKeyPair(new CacheValue(copyToMoveHeadLocked.getKey(), cloudSnapLocked.getNodeId()), localTrx);
                                        parentNode.setChildEntry(cloudSnapLocked.getName(), cloudSnapLocked.getPair(), true, parentNodeHandle);
                                        removeChildFragment(parentNode, cloudSnapLocked.getName());

                                        NodeOperation nodeOperation = new NodeOperation(cloudSnapLocked.getNodeKey(), cloudSnapLocked.getInode(), cloudSnapLocked.getNodeId(), NodeOperationType.CREATE, cloudSnapLocked.getVersion(), System.currentTimeMillis(),
                                                true,
                                                false,
                                                false,
                                                null,
                                                true, cloudSnapLocked.getTrashTime(), defaultFragment);
                                        repository.putNodeOperation(nodeOperation, localTrx);

                                        localParent.setLastModified(System.currentTimeMillis());
                                        if (!localParent.hasLocalChanges()) {
                                            removeFragment(localParent);
                                        }

                                    } else {
                                        toMoveCopy = null;
                                        Loggers.systemLogger.error("MERGE: (x) applyDurability: generateDaSConflict() - some error occurred.");
                                        Loggers.mergeLogger.error("MERGE: (x) applyDurability: generateDaSConflict() - some error occurred.");
                                    }
                                }
                                // The local node is deleted in every data-conflict outcome,
                                // including a null name or a failed copy.
                                repository.deleteNodeById(toMove.getNodeId(), localTrx);

                            }

                            repository.writeNode(parentNode, localTrx);
                            localTrx.commit();

                            // Both outcomes report status 0. A remote rename is prepared only for
                            // a copy that was actually created.
                            if (toMoveCopy == null) {
                                res = new ZalnetiaPair<>(0, null);
                            } else {
                                res = new ZalnetiaPair<>(0, null);
                                conflictNamer.prepareRemoteRenameOperation(toMoveCopy);
                            }
                        } else {
                            // The merge neither produced history nor skipped, so toMove is
                            // returned unchanged.
                            res = new ZalnetiaPair<>(-1, toMove);
                        }
                    } finally {
                        closeHandle(localParentLock);
                    }
                }
            }
            return res;
        }
    }


}
