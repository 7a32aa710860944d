package io.zalnetia.core.directoryService;

import static io.zalnetia.common.Constants.SLASH_STRING;
import static io.zalnetia.core.general.rollback.RollbackXAttrMerge.KEEP_CLOUD;
import static io.zalnetia.core.general.rollback.RollbackXAttrMerge.KEEP_LOCAL;
import static io.zalnetia.core.general.rollback.RollbackXAttrMerge.MERGE;
import static io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType.CREATE;
import static io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType.RENAME;

import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.BatchWriter;
import io.zalnetia.ByteCounts;
import io.zalnetia.FolderHandle;
import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.StateException;
import io.zalnetia.TrashInodes;
import io.zalnetia.UsageTracker;
import io.zalnetia.VersionCostCalc;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.directoryService.mergeUtils.ConflictGenerator;
import io.zalnetia.core.directoryService.mergeUtils.MoveAncestryChecker;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.VersionInfo;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

public class DirectoryMerger {

    private static final long INVALID_TIMESTAMP = 0;

    private final DirectoryService store;
    private final DirectoryNamespace cloudClient;
    private final ConflictGenerator conflictNamer;
    private final FragmentIndex fragmentIndex;
    private final RocksDbMetadataRepository repository;
    private final MoveAncestryChecker ancestryChecker;

    /**
     * Recursively builds a node and, for containers, its children.
     *
     * @param fragment The fragment where buildRecursive was called
     * @param fragType The type which we are building. Live or Trash
     * @param folder The handle of the parent folder
     * @param node The node data
     * @param curPathBldr The build context of the node's children
     * @param fragmentsMap The map of fragments - so we can fix in context
     * @param revisions The map of revisions we might need to fix if we have merged something
     * @param deletedNodeMigrator The migrator to call, may be null
     * @param curPath The partial path we got so far
     * @param updateStats Whether usage statistics are updated
     * @return The built node, or null if nothing was built here
     */
    private FileNode buildRecursive(
            Fragment fragment,
            FragmentType fragType,
            FolderHandle folder,
            ArrayNode node,
            BuildContext curPathBldr,
            Map<Long, Fragment> fragmentsMap,
            Map<Long, RevisionEntry> revisions,
            DeletedNodeMigrator deletedNodeMigrator,
            StringBuilder curPath,
            boolean updateStats) throws ReasonFailureException, ReasonException {
        FileNode folderNode = folder.getFolder();
        FileNode mergedNode = new FileNode(node, folderNode.getPair(), cloudClient);

        // Only LIVE builds hand deleted nodes to the migrator. Containers pass their build context
        // so the migrator can deal with their children. Returning null keeps the caller from
        // adding this node to its parent.
        if (deletedNodeMigrator != null
                && deletedNodeMigrator.isMigratable(mergedNode)
                && fragType == FragmentType.LIVE) {
            BuildContext dirOwnerNode = mergedNode.isContainer() ? curPathBldr : null;

            deletedNodeMigrator.handleDeletedNode(
                    fragment, mergedNode, dirOwnerNode, revisions, fragmentsMap, "buildRecursive");

            return null;
        }


        if (!mergedNode.isContainer()) {
            if (updateStats) {
                UsageTracker.addLive(fragment, mergedNode.getSize());
            }
            repository.saveNode(mergedNode);

            boolean success = true;
            // Kept because mergedNode may be replaced or set to null by the ancestor merges below,
            // while the version cost is always computed on the node as built from this fragment.
            FileNode origMergedNode = mergedNode;
            // The first time an ancestor inode is seen it is mapped to this node's id. Any later
            // node carrying the same inode is merged with the one already mapped.
            for (Inode ancestor : mergedNode.getHistory().getAncestors()) {
                Loggers.mergeLogger.info("BUILD: file = " + mergedNode.getName() +
                        ", inode = " + ancestor.getNumber() +
                        " | parent = " + folderNode.getName() + ", " + folderNode.getInode());

                if (!repository.hasInodeKeyPair(ancestor.getNumber())) {
                    repository.putInodeKeyPair(new CacheValue(ancestor.getNumber(), mergedNode.getId()));
                } else {
                    ZalnetiaPair<FileNode, Boolean> mergeResult = mergeChildFragments(
                            fragment,
                            fragType,
                            folder,
                            mergedNode,
                            repository.getInodeKeyPair(ancestor.getNumber()),
                            fragmentsMap,
                            revisions,
                            updateStats
                    );

                    mergedNode = mergeResult.getK();

                    // Means we merged with a moved node from the cloud | trash queue valid stuff
                    if (mergedNode == null) {
                        break;
                    }

                    // True means the merged node now owns the inode, so the mapping is pointed at
                    // its id.
                    if (mergeResult.getV()) {
                        repository.putInodeKeyPair(new CacheValue(ancestor.getNumber(), mergedNode.getId()));
                    } else {
                        // On false the fragment is dropped once and the loop stops. Usage costs
                        // are then skipped, but the merged node is still returned.
                        if (!fragment.isRemoved()) {
                            removeFragment(fragment);
                        }

                        success = false;
                        break;
                    }
                }
            }

            if (success && updateStats) {
                ByteCounts results = VersionCostCalc.computeVersionCostForBucket(
                        origMergedNode,
                        store.getBucketRegistry().getBucket(cloudClient.getNamespaceId())
                );

                long pendingCost = results.getHotBytes();
                // Only positive byte counts are added to the usage tracker.
                if (pendingCost > 0) {
                    UsageTracker.addHot(fragment, pendingCost);
                }

                long pendingCost2 = results.getPendingBytes();
                if (pendingCost2 > 0) {
                    UsageTracker.addPending(fragment, pendingCost2);
                }
            }

            return mergedNode;
        }

        Loggers.mergeLogger.info("BUILD: container: " + mergedNode.getName() +
                ", inode = " + mergedNode.getInode() +
                " | parent = " + curPath + ", " + folderNode.getInode());

        // Check if this builds the same thing
        CacheValue dirItem = repository.getInodeKeyPair(mergedNode.getInode());
        // An existing mapping for this container's inode means the directory was already built
        // elsewhere. It is merged or moved instead of being created a second time.
        if (dirItem != null) {
            FolderHandle nodeHandle = openNodeHandle(dirItem.getNodeId());
            FileNode dirNode = nodeHandle == null ? null : nodeHandle.getFolder();

            if (dirNode != null) {
                try {
                    FileNode existingNode = null;

                    // If the old parent cannot be resolved, the leftover node is deleted.
                    // existingNode stays null, so the code falls through and builds the directory
                    // fresh from the incoming data.
                    try {
                        existingNode = getChildNode(
                                dirNode.getParentPair().getInode(),
                                fragType,
                                dirNode.getName()
                        );
                    } catch (StateException e) {
                        Loggers.mergeLogger.warn("MERGE: failed to get parent on build recursive {}. Deleting the leftover ones to create the ones from the cloud starting on {}",
                                dirNode.getParentPair().getInode(), dirNode.getInode());

                        // Fragment roots go through deleteLeftoverRoot. Any other leftover is
                        // deleted through shouldDeleteNode with no handles or options set.
                        if (dirNode.isFragment()) {
                            deleteLeftoverRoot(dirNode);
                        } else {
                            shouldDeleteNode(
                                    dirNode,
                                    openParentHandle(dirNode),
                                    null,
                                    null,
                                    false,
                                    false,
                                    null,
                                    false,
                                    false
                            );
                        }
                    }

                    if (existingNode != null) {
                        dirNode.setPath(FileNode.joinPath(existingNode.getPath(), dirNode.getName()));

                        // The current name is captured before line 266 overwrites it. It is the
                        // key under which the old parent still lists this directory.
                        String curDirNode = dirNode.getName();
                        boolean isRenamed = false;
                        // A local RENAME means the local name and location win over the incoming
                        // ones.
                        NodeOperation op = repository.getNodeOperation(dirNode.getOperationKey());
                        if (op != null && op.getType() == RENAME) {
                            isRenamed = true;
                        }

                        // Merge the nodes. If the existing node or the incoming node is a fragment
                        // then the existing node will take the fragment type.
                        if (dirNode.isFragment() || mergedNode.isFragment()) {
                            // Only metadata is merged here. Children are not walked when either
                            // side is a fragment.
                            mergeNodes(dirNode, mergedNode, isRenamed, fragType);
                        } else {
                            mergeDirectory(
                                    fragment,
                                    fragType,
                                    dirNode,
                                    mergedNode,
                                    curPathBldr,
                                    revisions,
                                    fragmentsMap,
                                    deletedNodeMigrator,
                                    true,
                                    isRenamed,
                                    updateStats
                            );
                        }

                        // The existing directory was consumed by this merge, so it is removed from
                        // both maps and is not processed again.
                        if (fragmentsMap != null) {
                            fragmentsMap.remove(dirNode.getId());
                        }

                        if (revisions != null) {
                            revisions.remove(dirNode.getId());
                        }

                        // A renamed directory stays where it is. For LIVE fragments the immutable
                        // owner moves from the incoming path to the local path. Returning null
                        // keeps the caller from adding it under the incoming parent.
                        if (isRenamed) {
                            if (fragment.getType() == FragmentType.LIVE) {
                                String oldPath = FileNode.joinPath(curPath.toString(), mergedNode.getName());
                                cloudClient.setImmutableOwner(oldPath, dirNode.getPath(), false);
                            }

                            return null;
                        }

                        // Fix the parent.
                        FolderHandle parentHandle = openNodeHandle(dirNode.getParentPair().getNodeId());
                        boolean parentPersisted;
                        try {
                            // The old parent update and the directory write share one batch, so
                            // both are committed together.
                            final BatchWriter dirBatch = repository.createWriteBatch();

                            // parentHandle may be null when the old parent is not open, and
                            // tryApplyMove then skips detaching the child.
                            parentPersisted = tryApplyMove(
                                    fragment,
                                    dirNode,
                                    parentHandle,
                                    curDirNode,
                                    folderNode,
                                    fragType,
                                    dirBatch
                            );

                            if (parentPersisted) {
                                // Set the name and parent of the moved directory and store it.
                                dirNode.setName(mergedNode.getName());
                                dirNode.setParentPair(folderNode.getPair());

                                repository.writeNode(dirNode, dirBatch);
                            } else {
                                // The move is not allowed: rename the directory in place instead.
                                renameAndPersist(fragment, dirNode, curDirNode,
                                        FileNode.joinPath(curPath.toString(), mergedNode.getName()), fragType, dirBatch);
                            }

                            dirBatch.commit();
                        } finally {
                            // Closed even if the batch commit throws.
                            closeHandle(parentHandle);
                        }

                        // After the rename fallback the directory keeps its old parent, so the
                        // caller must not add it under the new one.
                        if (!parentPersisted) {
                            return null;
                        }

                        // oldPath is the location set at line 202. The new path is rebuilt under
                        // curPath, and revision paths under the old path are rewritten to match.
                        String oldPath = dirNode.getPath();
                        dirNode.setPath(FileNode.joinPath(curPath.toString(), dirNode.getName()));
                        String newPath = dirNode.getPath();
                        if (fragment.getType() == FragmentType.LIVE) {
                            cloudClient.setImmutableOwner(oldPath, newPath, false);
                        }

                        if (revisions != null) {
                            replacePathPrefix(revisions, oldPath, newPath, fragType);
                        }

                        // Returned so the caller can add the moved directory under its new parent
                        // with its new name.
                        return dirNode;
                    }
                } finally {
                    closeHandle(nodeHandle);
                }
            }
        }


        // The node and its inode mapping are committed before the children are built, so
        // descendants that carry this inode in their ancestry can resolve it.
        final BatchWriter nodeBatch = repository.createWriteBatch();
        repository.saveNodeInBatch(mergedNode, nodeBatch);
        repository.putInodeKeyPairInBatch(new CacheValue(mergedNode.getInode(), mergedNode.getId()), nodeBatch);
        nodeBatch.commit();

        FolderHandle mergedHandle = openParentHandle(mergedNode);
        // curPath is one builder shared across the whole recursion. It is extended here and
        // trimmed at line 341. For example, "/a" becomes "/a/b" while the children of "b" are
        // built. If an exception is thrown in between, the extra segment is never removed.
        curPath.append(SLASH_STRING)
                .append(mergedNode.getName());
        ChildIterator childIter = new ChildIterator(curPathBldr);
        while (childIter.hasNext()) {
            ChildIterator.ChildRef child = childIter.next();

            FileNode builtChild = buildRecursive(
                    fragment,
                    fragType,
                    mergedHandle,
                    child.getNode(),
                    child.getContext(),
                    fragmentsMap,
                    revisions,
                    deletedNodeMigrator,
                    curPath,
                    updateStats
            );

            // Children that were migrated, renamed in place or merged away return null and are not
            // linked.
            if (builtChild != null) {
                mergedNode.addChild(
                        builtChild.getName(),
                        builtChild.getPair(),
                        false,
                        mergedHandle
                );
            }
        }
        // Stored only after every child has been added.
        repository.storeNode(mergedNode);

        // Removes exactly the name plus one separator. For example, for name "b", 2 characters are
        // taken off "/a/b", leaving "/a".
        curPath.delete(
                curPath.length() - (mergedNode.getName().length() + 1),
                curPath.length()
        );

        return mergedNode;
    }


    /**
     * Nothing is merged unless both handles open. Both are closed in either case.
     */
    private void mergeWithPair(FileNode curNode, CacheValue pair) {
        FolderHandle rmvHandle = openNodeHandle(curNode.getId());
        FolderHandle keptHandle = openNodeHandle(pair.getNodeId());

        try {
            if (keptHandle != null && rmvHandle != null) {
                mergeFolders(
                        rmvHandle,
                        keptHandle
                );
            }
        } finally {
            closeHandle(rmvHandle);
            closeHandle(keptHandle);
        }
    }

    /**
     * Merges the children of the removed folder into the kept one.
     * Handles name conflicts between children.
     *
     * @param removedHandle Handle of the old folder
     * @param keptHandle    Handle of the folder that is kept
     */
    private void mergeFolders(FolderHandle removedHandle, FolderHandle keptHandle) {
        final FileNode keptNode = keptHandle.getFolder();
        final FileNode removedNode = removedHandle.getFolder();

        NavigableMap<String, CacheValue> rmChildren = removedNode.getChildren();
        NavigableMap<String, CacheValue> kpChildren = keptNode.getChildren();

        for (Map.Entry<String, CacheValue> removedEntry : rmChildren.entrySet()) {
            CacheValue rmChild = removedEntry.getValue();

            FileNode loadedNode = repository.loadNode(rmChild.getNodeId(), true);

            /**
             * Saved does not have this child. Add Immediately and be done with it.
             */
            if (!kpChildren.containsKey(removedEntry.getKey())) {
                // loadNode may return null. That child is then left behind and disappears with the
                // removed folder.
                if (loadedNode != null) {
                    keptNode.addChild(
                            loadedNode.getName(),
                            loadedNode.getPair(),
                            true,
                            keptHandle
                    );
                    // Any child fragment recorded under this name in the kept folder is cleared
                    // once the real child is linked there.
                    removeChildFragment(keptNode, loadedNode.getName());

                    removedNode.removeChild(loadedNode.getName(), false, removedHandle);
                    loadedNode.setParentPair(keptNode.getPair());
                    repository.storeNode(loadedNode);
                }
            } else {
                FileNode existingInKeptChild = repository.loadNode(
                        kpChildren.get(removedEntry.getKey()).getNodeId(),
                        true
                );

                if (loadedNode.isFile()) {
                    // Only add new entries if we do not have the same operation key
                    if (loadedNode.getOperationKey() != existingInKeptChild.getOperationKey()) {
                        /***
                         * If the kept folder is in the trash, the child gets a trash name;
                         * otherwise a conflict name is generated.
                         */
                        if (TrashInodes.isInTrash(keptNode.getInode())) {
                            Loggers.mergeLogger.info("MERGE: folder has same child - {}, but is in trash",
                                    loadedNode);

                            removedNode.removeChild(loadedNode.getName(), false, removedHandle);
                            loadedNode.setName(
                                    TrashInodes.trashName(
                                            keptNode,
                                            loadedNode.getName()
                                    )
                            );
                            keptNode.addChild(
                                    loadedNode.getName(),
                                    loadedNode.getPair(),
                                    true,
                                    keptHandle
                            );
                            removeChildFragment(keptNode, loadedNode.getName());

                            loadedNode.setParentPair(keptNode.getPair());
                            // The deletion time is refreshed only for a child that was already
                            // trashed. Untrashed children keep zero.
                            if (loadedNode.getDeletedTime() > 0) {
                                loadedNode.setDeletedTime(System.currentTimeMillis());
                            }

                            repository.storeNode(loadedNode);
                        } else {
                            FileVersion loadedNodeRev = loadedNode.getHistory().getLatestVersion();

                            String updatedName = conflictNamer.generateName(
                                    kpChildren,
                                    loadedNode.getName(),
                                    loadedNodeRev,
                                    cloudClient
                            );

                            // While we always generate one we might want to be safe and not remove the old value.
                            if (updatedName != null) {
                                // When no conflict name is produced, the child is left in the
                                // removed folder.
                                removedNode.removeChild(loadedNode.getName(), false, removedHandle);
                                loadedNode.setName(updatedName);
                                keptNode.addChild(loadedNode.getName(), loadedNode.getPair(), true, keptHandle);
                                removeChildFragment(keptNode, loadedNode.getName());

                                loadedNode.setParentPair(keptNode.getPair());
                                repository.storeNode(loadedNode);
                            }
                        }
                    }
                } else {
                    // Two folders with the same name are merged recursively, and the kept folder's
                    // child wins.
                    mergeWithPair(loadedNode, existingInKeptChild.getPair());
                }
            }
        }

        /**
         * Finally, write the new parent and remove the old parent
         */
        repository.storeNode(keptNode);

        // A fragment's record is kept. For any other folder, the inode mapping is deleted only if
        // it still points at the removed folder, so a mapping already moved to the kept folder
        // survives.
        if (!removedNode.isFragment()) {
            CacheValue valInDb = repository.getInodeKeyPair(removedNode.getInode());
            if (valInDb != null && valInDb.getNodeId() == removedNode.getId()) {
                repository.deleteInodeKeyPair(removedNode.getInode());
            }
            repository.deleteNodeById(removedNode.getId());
        }
    }

    /**
     * Merges a cloud folder move with the local node.
     * Merges the children of the local node into the cloud node and handles renames.
     *
     * @param fragment       The fragment responsible for the changes
     * @param cloudNode      Cloud version of the node. May be newly added, deleted, or a normal version of the file
     * @param fileNameExists The local pair of the node, may be null
     * @param fragmentIndex  The map of fragments
     * @param revisionIndex  The map of revisions, may be null
     * @return the node to continue with, and true if the outside change was kept
     */
    private ZalnetiaPair<FileNode, Boolean> mergeCloudMove(
            Fragment fragment,
            FileNode cloudNode,
            CacheValue fileNameExists,
            Map<Long, Fragment> fragmentIndex,
            Map<Long, RevisionEntry> revisionIndex
    ) {
        // With no local pair or no open local node, the cloud node is used unchanged and false is
        // returned.
        if (fileNameExists == null) {
            Loggers.mergeLogger.info("MERGE: cloud folder move {} inode {}. local pair is null",
                    cloudNode.getName(), cloudNode.getInode());

            return new ZalnetiaPair<>(
                    cloudNode,
                    false
            );
        }

        long nodeId = fileNameExists.getNodeId();
        FolderHandle handle = openNodeHandle(nodeId);
        try {
            boolean wasRenamed = false;
            boolean wasRestoredLocally;
            boolean wasTrashedLocally;

            if (handle == null) {
                Loggers.mergeLogger.info("MERGE: cloud folder move {} inode {}. local is null",
                        cloudNode.getName(), cloudNode.getInode());

                if (fragmentIndex != null) {
                    fragmentIndex.remove(nodeId);
                }

                return new ZalnetiaPair<>(
                        cloudNode,
                        false
                );
            }

            FileNode local = handle.getFolder();
            NodeOperation curOperation = repository.getNodeOperation(local.getOperationKey());
            wasRestoredLocally = false;
            wasTrashedLocally = false;
            // Without a stored operation the local node counts as not renamed, not restored and
            // not trashed.
            if (curOperation != null) {
                if (curOperation.getType() == RENAME) {
                    wasRenamed = true;
                }

                NodeOperation parentOp = curOperation;

                wasRestoredLocally = parentOp.wasRestored();
                wasTrashedLocally = parentOp.wasTrashed();
            }

            if (local.isFragment()) {
                Loggers.mergeLogger.info("MERGE: cloud folder move " + cloudNode.getName() +
                        " inode " + cloudNode.getInode() + " parent " + cloudNode.getParentPair() +
                        ". Local is fragment, do not merge: " + local.getName() +
                        " wasRestored? " + wasRestoredLocally +
                        " wasTrashed? " + wasTrashedLocally +
                        " isLocalRename? " + wasRenamed +
                        " inode local: " + local.getInode() + " parent local: " + local.getParentPair());

                FolderHandle parentHandle = openNodeHandle(local.getParentPair().getNodeId());
                try {
                    String oldLocalPath = local.getPath();

                    // Holds the full cloud path, not a bare name, and is applied as the local
                    // path.
                    String newName = cloudNode.getPath();

                    // Without a local rename the cloud side wins. The local fragment is detached
                    // from its parent and takes the cloud name, path, deletion time, extended
                    // attributes and parent.
                    if (!wasRenamed) {
                        BatchWriter localBatch = repository.createWriteBatch();

                        if (parentHandle != null) {
                            FileNode localParent = parentHandle.getFolder();
                            // The parent entry is removed only if it still points at this node. A
                            // different node that has since taken the name is left alone.
                            if (isSameChildEntry(localParent, local.getName(), local.getPair())) {
                                localParent.removeChild(local.getName(), false, parentHandle);
                                repository.writeNode(localParent, localBatch);
                            }
                        }

                        // Update local node metadata from the cloud node.
                        local.setName(cloudNode.getName());
                        local.setPath(newName);
                        local.setDeletedTime(cloudNode.getDeletedTime());
                        mergeXAttrs(cloudNode, local, KEEP_CLOUD, false);
                        if (local.isFragmentHead() && fragment != null && !fragment.isRemoved()) {
                            removeFragment(fragment);
                        }

                        if (revisionIndex != null) {
                            replacePathPrefix(
                                    revisionIndex,
                                    oldLocalPath,
                                    newName,
                                    fragment.getType()
                            );
                        }

                        local.setParentPair(cloudNode.getParentPair());
                        repository.writeNode(local, localBatch);

                        localBatch.commit();

                        return new ZalnetiaPair<>(
                                local,
                                true
                        );
                    } else {
                        // A local rename keeps the local attributes, and the node stays under its
                        // current parent.
                        mergeXAttrs(cloudNode, local, KEEP_LOCAL, true);

                        // The cloud node was trashed: trash the local one too.
                        if (!wasRestoredLocally &&
                                cloudNode.getDeletedTime() > INVALID_TIMESTAMP &&
                                local.getDeletedTime() == INVALID_TIMESTAMP) {
                            final BatchWriter trashedBatch = repository.createWriteBatch();

                            /**
                             * We make this node a trash one.
                             */
                            local.setDeletedTime(cloudNode.getDeletedTime());

                            String trashName = parentHandle != null ?
                                    TrashInodes.trashName(parentHandle.getFolder(), local.getName()) :
                                    local.getName();

                            local.setName(trashName);
                            // Only the last path segment is replaced. For example, "/a/b/c" with
                            // trash name "t" becomes "/a/b/t".
                            local.setPath(local.getPath().substring(0, local.getPath().lastIndexOf(SLASH_STRING) + 1) + trashName);

                            if (revisionIndex != null) {
                                revisionIndex.remove(local.getId());
                                replacePathPrefix(
                                        revisionIndex,
                                        oldLocalPath,
                                        local.getPath(),
                                        fragment.getType()
                                );
                            }

                            repository.writeNode(local, trashedBatch);
                            trashedBatch.commit();

                            // Null tells the caller to stop processing this node. True marks the
                            // local change as kept.
                            return new ZalnetiaPair<>(
                                    null,
                                    true
                            );
                        }

                        if (revisionIndex != null) {
                            revisionIndex.remove(local.getId());
                        }

                        return new ZalnetiaPair<>(
                                null,
                                true
                        );
                    }
                } finally {
                    closeHandle(parentHandle);
                }
            }

            Loggers.mergeLogger.info("MERGE: cloud folder move " + cloudNode.getName() +
                    " inode " + cloudNode.getInode() +
                    " cloudV: " + cloudNode.getCloudVersion() +
                    ". Merging with local " + local.getName() +
                    " inode " + local.getInode() +
                    " localCloudV: " + local.getCloudVersion() +
                    ". Is local rename? " + wasRenamed +
                    " was trashed locally? " + wasTrashedLocally +
                    " was restored locally? " + wasRestoredLocally +
                    " Cloud dTime = " + cloudNode.getDeletedTime() +
                    ". Local Ctime: " + local.getCreationTime() +
                    " Cloud Ctime: " + cloudNode.getCreationTime());

            /**
             * Merge Existing Keys and REMOVE the old ones
             */
            NavigableMap<String, CacheValue> localChildren = local.getChildren();
            NavigableMap<String, CacheValue> cloudChildren = cloudNode.getChildren();
            FolderHandle cloudParentHandle = openParentHandle(cloudNode);
            final BatchWriter mergeBatch = repository.createWriteBatch();
            // Add local keys not present in cloud
            for (Map.Entry<String, CacheValue> entry : localChildren.entrySet()) {
                // Local children missing from the cloud node are moved across. Children with the
                // same name in both stay with the local node.
                if (!cloudChildren.containsKey(entry.getKey())) {
                    FileNode childNode = repository.loadNode(entry.getValue().getNodeId(), true);
                    if (childNode != null) {
                        Loggers.mergeLogger.info("MERGE: new child not present " +
                                entry.getKey() + " pair " + childNode.getPair() +
                                " dtime " + childNode.getDeletedTime() + ", building on cloudNm.");

                        // Live children of a folder trashed in the cloud go through mergeSubtree
                        // instead of being linked directly, unless the folder was restored
                        // locally.
                        if (!wasRestoredLocally &&
                                cloudNode.getDeletedTime() > INVALID_TIMESTAMP &&
                                childNode.getDeletedTime() == INVALID_TIMESTAMP) {
                            local.removeChild(childNode.getName(), false, handle);
                            mergeSubtree(childNode, cloudNode);
                        } else {
                            cloudNode.addChild(
                                    childNode.getName(),
                                    childNode.getPair(),
                                    false,
                                    cloudParentHandle
                            );
                            childNode.setParentPair(cloudNode.getPair());

                            local.removeChild(childNode.getName(), false, handle);

                            repository.writeNode(childNode, mergeBatch);
                        }
                    }
                }
            }

            repository.writeNode(cloudNode, mergeBatch);
            mergeBatch.commit();

            CacheValue parentDirExists = local.getParentPair();

            FolderHandle parentHandle = openNodeHandle(parentDirExists.getNodeId());
            if (parentHandle != null) {
                try {
                    FileNode parent = parentHandle.getFolder();
                    final BatchWriter parentBatch = repository.createWriteBatch();
                    if (isSameChildEntry(parent, local.getName(), local.getPair())) {
                        parent.removeChild(local.getName(), false, parentHandle);
                    }

                    // After a local rename the cloud node takes the local name, or a trash name
                    // when only the cloud trashed it. It is also placed under the local parent.
                    if (wasRenamed) {
                        /**
                         * Consolidate xattrs from local into cloudNode
                         * and re-add locally to be used on apply
                         */
                        mergeXAttrs(local, cloudNode, KEEP_CLOUD, false);

                        if (!wasRestoredLocally && cloudNode.getDeletedTime() > INVALID_TIMESTAMP && local.getDeletedTime() == INVALID_TIMESTAMP) {
                            cloudNode.setName(
                                    TrashInodes.trashName(
                                            parent,
                                            local.getName()
                                    )
                            );
                        } else {
                            cloudNode.setName(local.getName());
                        }

                        // won't trash anything if nothing was trashed
                        if (wasRestoredLocally || wasTrashedLocally) {
                            cloudNode.setDeletedTime(local.getDeletedTime());
                        }

                        parent.addChild(
                                cloudNode.getName(),
                                cloudNode.getPair(),
                                false,
                                parentHandle
                        );
                        cloudNode.setParentPair(parent.getPair());

                        if (revisionIndex != null) {
                            revisionIndex.remove(local.getId());
                        }

                        // Set explicitHeadFragment.
                        cloudNode.setExplicitHeadFragment(true);
                    }

                    repository.writeNode(parent, parentBatch);
                    repository.writeNode(local, parentBatch);
                    repository.deleteNodeOperation(local.getOperationKey(), parentBatch);

                    // The local node's id is mapped to this fragment.
                    fragmentIndex.put(local.getId(), fragment);

                    parentBatch.commit();
                    // Null tells the caller to stop. The renamed cloud node has already been
                    // relinked under the local parent.
                    if (wasRenamed) {
                        return new ZalnetiaPair<>(
                                null,
                                false
                        );
                    }

                    if (local.isFragmentHead() && fragment != null && !fragment.isRemoved()) {
                        removeFragment(fragment);
                    }

                    // We DO keep the cloud name
                    return new ZalnetiaPair<>(
                            cloudNode,
                            false
                    );
                } finally {
                    closeHandle(parentHandle);
                }
            } else {
                // With no open parent, the local node and its operation are deleted outright, and
                // the cloud node continues.
                Loggers.mergeLogger.info("MERGE: deleting node directly due to null parent. " + local.getName() +
                        " | inode = " + local.getInode() + " Parent pair: " + parentDirExists);

                BatchWriter persistBatch = repository.createWriteBatch();
                if (fragmentIndex != null) {
                    fragmentIndex.remove(local.getId());
                }
                repository.deleteNodeById(local.getId());
                repository.removeNodeOperation(local.getOperationKey());
                persistBatch.commit();

                if (local.isFragmentHead() && fragment != null && !fragment.isRemoved()) {
                    removeFragment(fragment);
                }

                return new ZalnetiaPair<>(
                        cloudNode,
                        false
                );
            }
        } finally {
            closeHandle(handle);
        }
    }

    /**
     * Attempts to apply a move by updating parent references.
     * Returns false if the move is not allowed, and we need to resort to a rename.
     *
     * @param fragment        the fragment responsible for the change
     * @param child           the moved node
     * @param oldParentHandle the handle of the parent that should lose the child, may be null
     * @param oldKey          the name of the child in the old parent
     * @param newParent       the new parent of the child
     * @return true on success
     */
    private boolean tryApplyMove(
            Fragment fragment,
            FileNode child,
            FolderHandle oldParentHandle,
            String oldKey,
            FileNode newParent,
            FragmentType type,
            BatchWriter dirBatch
    ) {
        if (!ancestryChecker.isMoveAllowed(child, newParent, type)) {
            if (fragment != null && !fragment.isRemoved()) {
                removeFragment(fragment);
            }

            return false;
        }

        if (oldParentHandle != null) {
            FileNode oldParent = oldParentHandle.getFolder();
            if (isSameChildEntry(oldParent, oldKey, child.getPair())) {
                oldParent.removeChild(oldKey, false, oldParentHandle);
            }

            // The old parent is written even when its entry no longer pointed at the child.
            repository.writeNode(oldParent, dirBatch);
        }

        // The fragment is dropped only when the moved child heads a fragment.
        if (child.isFragmentHead() && fragment != null && !fragment.isRemoved()) {
            removeFragment(fragment);
        }

        return true;
    }

    /**
     * Applies the new name and updates the fragment index.
     *
     * @param rootNode      the node to rename
     * @param key           the new name
     * @param pathForChange the path passed to the fragment index
     */
    private void renameAndPersist(Fragment fragment, FileNode rootNode, String key, String pathForChange, FragmentType type, BatchWriter dirBatch) {
        rootNode.setName(key);
        rootNode.setExplicitHeadFragment(true);

        // pathForChange is the incoming path, and the second path is the node's current location.
        fragmentIndex.updatePath(
                rootNode,
                pathForChange,
                rootNode.getPath(),
                type,
                dirBatch
        );

        repository.writeNode(rootNode, dirBatch);

        if (fragment != null && !fragment.isRemoved()) {
            removeFragment(fragment);
        }

        Fragment otherFragment = fragmentIndex.findFragment(
                rootNode,
                type
        );

        if (otherFragment != null && !otherFragment.isRemoved()) {
            removeFragment(otherFragment);
        }
    }

    /**
     * When we create a node we want to make sure it isn't replacing a previous operation.
     * If this is the case, then we have to migrate over the renames to prevent versions from messing up.
     *
     * @param newNode           The newly created node to track
     * @param existingOperation the operation that is already stored, may be null
     * @param pathForOperation  the path tracked by an existing rename
     * @param fragType          The fragment type
     * @param dirBatch          The batch to update
     */
    private void recordOperation(FileNode newNode, NodeOperation existingOperation, String pathForOperation, FragmentType fragType, BatchWriter dirBatch) {
        if (existingOperation != null &&
                existingOperation.getType() == RENAME) {

            /**
             * Keep track of the path in between the rename.
             */
            existingOperation.touch();
            existingOperation.setPathTracked(true);
            existingOperation.getTrackedPaths().add(pathForOperation);

            repository.putNodeOperation(existingOperation, dirBatch);
            return;
        }

        // In any other case a new CREATE operation replaces the stored one and keeps its versions.
        NodeOperation trackingOperation = new NodeOperation(
                newNode.getOperationKey(),
                newNode.getInode(),
                newNode.getId(),
                CREATE,
                newNode.getCloudVersion(),
                System.currentTimeMillis(),
                true,
                false,
                false,
                null,
                true,
                newNode.getDeletedTime(),
                fragType
        );

        // Carry over the versions of the existing operation
        if (existingOperation != null && existingOperation.getVersions() != null) {
            for (VersionInfo rev : existingOperation.getVersions()) {
                trackingOperation.addVersion(rev);
            }
        }

        repository.putNodeOperation(trackingOperation, dirBatch);
    }


    /**
     * Merges two nodes from the pending / trash queue.
     *
     * @param currentNode  the old node that will be inherited
     * @param incomingNode the new node
     * @param isRenamed    did the internal operation store a rename operation
     * @param fragType     The fragment type - if TRASH we are merging in trash otherwise live
     */
    private void mergeNodes(FileNode currentNode, FileNode incomingNode, boolean isRenamed, FragmentType fragType) {
        if (!currentNode.isFragment())
            currentNode.setType(NodeType.FRAGMENT);

        if (!isRenamed)
            currentNode.setName(incomingNode.getName());

        if (fragType == FragmentType.TRASH) {
            boolean localWasTrashed = currentNode.getDeletedTime() > 0L;
            boolean cloudWasTrashed = incomingNode.getDeletedTime() > 0L;

            mergeRevision(
                    currentNode,
                    incomingNode
            );

            if (localWasTrashed) {
                mergeXAttrs(
                        incomingNode,
                        currentNode,
                        KEEP_LOCAL,
                        true
                );
            } else if (cloudWasTrashed) {
                mergeXAttrs(
                        incomingNode,
                        currentNode,
                        KEEP_CLOUD,
                        false
                );
            }
        } else {
            mergeXAttrs(
                    incomingNode,
                    currentNode,
                    MERGE,
                    isRenamed
            );
        }
    }

    /**
     * Removes one trailing separator. For example, "/a/b/" becomes "/a/b" and "/a//" becomes
     * "/a/".
     */
    private static String stripTrailingSeparator(String path) {
        return path.endsWith(SLASH_STRING) ?
                path.substring(0, path.length() - SLASH_STRING.length()) :
                path;
    }

    /**
     * Revision paths are rewritten in place, so the path lists must be modifiable. A LIVE fragment
     * leaves unshared TRASH revisions untouched, while a TRASH fragment rewrites every revision.
     */
    private void replacePathPrefix(Map<Long, RevisionEntry> fileVersions, String pathToReplace, String newPath, FragmentType fragType) {
        for (RevisionEntry version : fileVersions.values()) {
            if (fragType == FragmentType.LIVE && version.getFragmentType() == FragmentType.TRASH && !version.isShared()) {
                // When dealing with a LIVE fragment, TRASH revisions are skipped
                // unless they are shared.
                continue;
            }

            List<String> curPaths = version.getPaths();
            for (int i = 0; i < curPaths.size(); i++) {
                // Replace the prefix of every revision path that lies under pathToReplace.
                String revPath = curPaths.get(i);
                // Matching on the prefix plus "/" keeps "/a" from matching "/ab/x" and from
                // matching "/a" itself. For example, replacing "/a" with "/z" turns "/a/b/c" into
                // "/z/b/c".
                if (CommonUtils.startsWith(revPath, pathToReplace + "/")) {
                    curPaths.set(i, newPath + revPath.substring(pathToReplace.length()));
                }
            }
        }
    }

    /**
     * Moves the nested paths of each non-orphaned revision onto its last path,
     * handling the shallowest last paths first.
     */
    public void collapseNestedPaths(Map<Long, RevisionEntry> allFileVersions) {
        List<Long> names = allFileVersions.entrySet()
                // Skip orphaned revisions and revisions with only one path
                .stream()
                .filter(p -> !p.getValue().isOrphaned() &&
                        p.getValue().getPaths() != null &&
                        p.getValue().getPaths().size() > 1 &&
                        p.getValue().getPaths().getLast().endsWith(SLASH_STRING))
                .sorted((r1, r2) -> (int) (r1.getValue().getPaths().getLast().chars().filter(p -> p == '/').count() -
                        r2.getValue().getPaths().getLast().chars().filter(p -> p == '/').count()))
                .map(Map.Entry::getKey)
                .toList();

        // The keys are fixed before the loop, but a later entry's paths may already have been
        // rewritten by an earlier one.
        for (Long name : names) {
            // The entry is taken out while its own nested paths are applied, so it does not
            // rewrite itself. It is then put back.
            RevisionEntry addedVersion = allFileVersions.remove(name);
            List<String> addedPaths = addedVersion.getPaths();
            String selectedCloudPath = addedPaths.getLast();
            String modifiedCloudPath = stripTrailingSeparator(selectedCloudPath);

            List<String> nestedPaths = addedPaths.subList(0, addedPaths.size() - 1);
            for (String prefixPath : nestedPaths) {
                replacePathPrefix(
                        allFileVersions,
                        stripTrailingSeparator(prefixPath),
                        modifiedCloudPath,
                        addedVersion.getFragmentType()
                );
            }

            allFileVersions.put(name, addedVersion);
        }
    }
}
