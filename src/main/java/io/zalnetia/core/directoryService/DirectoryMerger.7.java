package io.zalnetia.core.directoryService;

import io.zalnetia.BatchWriter;
import io.zalnetia.FolderHandle;
import io.zalnetia.RepositoryState;
import io.zalnetia.StateException;
import io.zalnetia.TrashInodes;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.core.ZalnetiaXAttrs;
import io.zalnetia.core.directoryService.mergeUtils.MoveAncestryChecker;
import io.zalnetia.core.general.rollback.RollbackEvents;
import io.zalnetia.core.general.rollback.RollbackService;
import io.zalnetia.core.general.rollback.RollbackXAttrMerge;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for resolving state differences during synchronization.
 */
public class DirectoryMerger {

    private final DirectoryService store;

    private final DirectoryNamespace cloudClient;

    private final MetadataManager fragmentIndex;

    private final RocksDbMetadataRepository repository;

    private final MoveAncestryChecker moveAncestryChecker;

    /**
     * Checks whether the parent still maps the child name to an entry with the expected nitrite id.
     */
    private static boolean isSameChildEntry(FileNode parent, String childName, CacheValue expectedPair) {
        CacheValue currentPair = parent.getChildren().get(childName);

        return currentPair != null && currentPair.getNitriteId() == expectedPair.getNitriteId();
    }

    /**
     * Merges revision information between two file nodes, resolving conflicts appropriately.
     * Handles cases where og node has revision 0 but other has positive, and vice versa.
     *
     * @param og    the original node to merge into
     * @param other the other node to merge from
     */
    private void mergeRevision(FileNode og, FileNode other) {
        // With no version of its own, og takes the other version as is, even 0.
        if (!og.hasVersion()) {
            og.setVersion(other.getVersion());
        } else {
            if (og.getVersion() == 0 && other.getVersion() == 0) {
                // both zero: nothing to merge
            } else {
                // Equal positive versions are kept. Unequal ones stay as they are unless only the
                // other side is at 1; for example og 5 and other 1 gives 1, while og 5 and other 3
                // keeps 5.
                if (og.getVersion() > 0 && other.getVersion() > 0) {
                    // both have positive revisions
                    if (og.getVersion() != other.getVersion()) {
                        // only the other side at revision 1: take revision 1
                        if (og.getVersion() != 1 && other.getVersion() == 1) {
                            og.setVersion(1);
                        }
                    }
                } else {
                    // one side is zero: the node operation decides whether to take the other version
                    NodeOperation op = repository.getNodeOperation(og.getDbPointer());
                    // Dropping to 0 is skipped when the operation is DUMMY or the node was
                    // trashed; with no operation, og always takes 0. For example og 3, other 0, no
                    // op gives 0.
                    if (og.getVersion() > 0 && other.getVersion() == 0) {
                        if (op != null) {
                            if (op.getNodeType() != NodeOperationType.DUMMY && !op.wasTrashed()) {
                                og.setVersion(other.getVersion());
                            }
                        } else {
                            og.setVersion(other.getVersion());
                        }
                    } else if (og.getVersion() == 0 && other.getVersion() > 0) {
                        // Rising from 0 is skipped when the operation is DUMMY or the node was
                        // restored. For example og 0, other 4 with a restored op stays 0.
                        if (op != null) {
                            if (op.getNodeType() != NodeOperationType.DUMMY && !op.wasRestored()) {
                                og.setVersion(other.getVersion());
                            }
                        } else {
                            og.setVersion(other.getVersion());
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies extended attributes from one FileNode into another according to the merge policy.
     * <p>
     * If the source has no attributes, the legacy WinFsp attributes and the security descriptor
     * are removed from the target. If only one of the two nodes has legacy WinFsp attributes,
     * they are removed from the target after the copy.
     * <ul>
     *   <li>KEEP_CLOUD - copy the source attributes into the target</li>
     *   <li>KEEP_LOCAL - clear rollback info on the source, then copy</li>
     *   <li>MERGE - diff rollback events, copy, and store the resulting rollback info on the target</li>
     * </ul>
     *
     * @param og     FileNode whose xattrs are copied
     * @param other  target FileNode to receive merged attributes
     * @param policy merge policy to apply
     */
    private void mergeXAttrs(FileNode og, FileNode other, RollbackXAttrMerge policy, boolean updateCacheFlag) {
        // Merging a node into itself would only copy its map onto itself.
        if (og == other) {
            return;
        }
        if (!og.getXAttrs().isEmpty()) {
            // legacy WinFsp attributes present on only one side
            boolean differentTypes = (!hasLegacySecurityAttrs(og) && hasLegacySecurityAttrs(other))
                    || (hasLegacySecurityAttrs(og) && !hasLegacySecurityAttrs(other));
            // The descriptor is removed from the target when the source lacks it. The copy below
            // cannot bring it back.
            if (!og.getXAttrs().containsKey(ZalnetiaXAttrs.WINFSP_SECURITY_DESCRIPTOR.getKey())) {
                other.removeXAttr(ZalnetiaXAttrs.WINFSP_SECURITY_DESCRIPTOR.getKey());
            }
            switch (policy) {
                case MERGE ->     {
                    long rollbackToLongInstant = RollbackService.getRollbackTime(
                            store.getRollbackContext().getRollbackInstant(cloudClient.getNamespaceId()));
                    try {
                        byte[] rollbackInfo = RollbackEvents
                                .diffRollbackEvents(og, other, updateCacheFlag, rollbackToLongInstant);
                        other.getXAttrs().putAll(og.getXAttrs());
                        other.saveXAttrs(other.getXAttrs(), false);
                        if (rollbackInfo != null) {
                            RollbackEvents.setRollbackXAttr(other, rollbackInfo, false);
                        }
                    } catch (UserErrorWithCauseAndDetail e) {
                        // rollback events could not be diffed: copy attributes without them
                        if (updateCacheFlag) {
                            // Rollback info is cleared on the source only when the cache flag is
                            // set, and before the copy so the target gets the cleared source.
                            RollbackEvents.clearRollbackInfo(og);
                        }
                        other.getXAttrs().putAll(og.getXAttrs());
                        other.saveXAttrs(other.getXAttrs(), false);
                    }

                }
                case KEEP_LOCAL -> {
                    // Rollback info is cleared on the source before the copy, so it is not copied
                    // to the target.
                    RollbackEvents.clearRollbackInfo(og);
                    other.getXAttrs().putAll(og.getXAttrs());
                    other.saveXAttrs(other.getXAttrs(), false);
                }
                case KEEP_CLOUD -> {
                    other.getXAttrs().putAll(og.getXAttrs());
                    other.saveXAttrs(other.getXAttrs(), false);
                }
            }
            // Runs after the copy, because the copy may have brought legacy attributes in from the
            // source.
            if (differentTypes) {
                clearLegacySecurityAttrs(other);
            }
        } else {
            // no source attributes: drop legacy attrs and the security descriptor from the target
            clearLegacySecurityAttrs(other);
            other.removeXAttr(ZalnetiaXAttrs.WINFSP_SECURITY_DESCRIPTOR.getKey());
        }
    }

    private static boolean hasLegacySecurityAttrs(FileNode fn) {
        return fn.getXAttrs().containsKey(ZalnetiaXAttrs.WINFSP_OLD_OLD_SD.getKey())
               || fn.getXAttrs().containsKey(ZalnetiaXAttrs.WINFSP_OLD_SD.getKey())
               || fn.getXAttrs().containsKey(ZalnetiaXAttrs.WINFSP_OLD_FA.getKey())
               || fn.getXAttrs().containsKey(ZalnetiaXAttrs.WINFSP_OLD_RP.getKey());
    }

    private static void clearLegacySecurityAttrs(FileNode fn) {
        fn.removeXAttr(ZalnetiaXAttrs.WINFSP_OLD_OLD_SD.getKey());
        fn.removeXAttr(ZalnetiaXAttrs.WINFSP_OLD_SD.getKey());
        fn.removeXAttr(ZalnetiaXAttrs.WINFSP_OLD_FA.getKey());
        fn.removeXAttr(ZalnetiaXAttrs.WINFSP_OLD_RP.getKey());
    }

    private FileNode getNodeOfType(FragmentType type) {
        return this.fragmentIndex.getRootNode(type);
    }

    private boolean isReady() {
        return this.fragmentIndex.isPaused();
    }

    private void commit() {
        this.fragmentIndex.resume();
    }

    private FileNode findNode(long inode, String name, boolean load, FragmentType type) {
        return this.fragmentIndex.getNodeByInodeName(inode, name, load, true, type);
    }

    /**
     * Loads a directory node and checks that the fragment holding the given child is downloaded.
     *
     * @param inode      parent directory inode
     * @param fragmentType type of fragment to search
     * @param childName  name of the child
     * @return the loaded FileNode
     * @throws StateException if the child's fragment is not downloaded and not marked with cloud version -3
     */
    private FileNode getChildNode(long inode, FragmentType fragmentType, String childName) {
        FileNode node = findNode(inode, null, true, fragmentType);
        if (node.hasFragments() && node.getFragments() != null) {
            Fragment f = node.getFragments().get(node.getFragmentKey(childName));

            // A fragment that is not downloaded is accepted only if its cloud version is -3. Any
            // other value forces the caller to redo.
            if (!f.isDownloaded() && f.getCloudVersion() != -3) {
                throw new StateException("Fragment " + f.getKey() +
                        " not downloaded for child \'" + childName + "\', redo!");
            }
        }
        return node;
    }

    private FileNode lookupNode(long inode, String inodePath, boolean forceTrash, FragmentType type) {
        return this.fragmentIndex.findNodeByInodeName(inode, inodePath, forceTrash, true, type);
    }

    private FileNode createNode(long inode, String name, NodeType nodeType, long ctime, long mtime, CacheValue pair, short flags) {
        return this.fragmentIndex
                .newNodeInstance(inode, name, nodeType, ctime, mtime, pair, flags);
    }

    private void removeFragment(Fragment f) {
        this.fragmentIndex.persistFragment(f);
    }

    /**
     * Nothing happens when the parent has no fragments or the key has none. Fragments with local
     * changes are kept.
     */
    void removeChildFragment(FileNode parent, String key) {
        if (!parent.hasFragments()) {
            return;
        }

        Fragment f = parent.getFragment(key);
        if (f == null) {
            return;
        }

        // only fragments without local changes
        if (!f.hasLocalChanges()) {
            removeFragment(f);

        }
    }

    private FolderHandle openParentHandle(FileNode metadata) {
        return this.fragmentIndex.lockNodeMetadata(metadata);
    }

    private FolderHandle openNodeHandle(long ptr) {
        return this.fragmentIndex.lockNodeById(ptr);
    }

    private void closeHandle(FolderHandle handle) {
        this.fragmentIndex.unlockNodeMetadata(handle);
    }

    private void closeHandles(List<FolderHandle> handles) {

        this.fragmentIndex.unlockAll(handles);
    }

    /**
     * An inode with no repository state is ignored.
     */
    private void markInodeDirty(final long inode) {
        RepositoryState repositoryState = store.getRepositoryState(inode);
        if (repositoryState != null) {
            repositoryState.setClosing(true);
        }
    }

    /**
     * Each inode gets no fragment, and remote deletes are allowed.
     */
    public void mergeDeletedNodes(final Set<Long> deleted) {
        Map<Long, Fragment> fragments = new HashMap<>();
        for (Long inode : deleted) {
            fragments.put(inode, null);
        }
        mergeDeletedFragments(fragments, true);
    }

    // processes the batch of delete operations
    public void mergeDeletedFragments(final Map<Long, Fragment> deletedFragments, boolean allowDeleteRemote) {
        NodeOperation op;
        for (Map.Entry<Long, Fragment> entry : deletedFragments.entrySet()) {
            Long inode = entry.getKey();
            Fragment fragment = entry.getValue();

            // Inodes whose node cannot be loaded are skipped.
            FileNode node = this.repository.loadNode(inode, true);
            if (node == null) {
                continue;
            }

            FolderHandle nodeHandle = null;
            FolderHandle parentHandle = null;
            // Only folders are locked. For files the node handle stays null.
            if (!node.isFile()) {
                nodeHandle = openNodeHandle(node.getNitriteId());
            }
            try {
                boolean parentFound = false;
                boolean parentInTrash = false;
                op = this.repository.getNodeOperation(node.getDbPointer());

                // check parent can be found
                parentHandle = openNodeHandle(node.getParentRef().getNitriteId());
                if (parentHandle == null) {
                    // parent may be stored in trash, unless the parent path is a root path
                    if (!TrashInodes.isRootPath(node.getParentRef().getPath())) {
                        long parentInode = TrashInodes.getInodeFromPath(node.getParentRef().getPath());
                        CacheValue trashPair = this.repository.getInodeKeyPair(parentInode);
                        if (trashPair != null) {
                            parentHandle = openNodeHandle(trashPair.getNitriteId());
                            if (parentHandle != null) {
                                parentFound = true;
                                parentInTrash = true;
                                Loggers.mergeLogger.info("MERGE: Found parent {} in trash, does not exist in the live tree",
                                        parentHandle.getFolder().getName());
                            }
                        }
                    }
                } else {
                    parentFound = true;
                }

                if (!parentFound) {
                    // the parent no longer exists: delete this node too
                    Loggers.mergeLogger.info("MERGE: delete nodes cleanup, parent deleted: {}. Deleting this node too {} | inode = {} | nitriteId = {}",
                            node.getPair(), node.getName(), node.getInode(), node.getNitriteId());
                    // No parent handle exists here, so the deletion runs without one.
                    processNodeDeletion(node, nodeHandle, null, null, true, false, fragment,
                            (fragment != null && fragment.isDownloaded() && fragment.hasLocalChanges()),
                            !allowDeleteRemote, true);

                    if (fragment != null) {
                        this.repository.updateFragment(fragment);
                    }

                    this.repository.deleteNodeOperation(node.getDbPointer());
                    continue;
                }

                FileNode nodeParent = parentHandle.getFolder();

                // False when the parent no longer maps this name, or maps it to an entry with
                // another nitrite id.
                if (!isSameChildEntry(nodeParent, node.getName(), node.getPair())) {
                    // the parent maps this name to another entry: special merge on delete
                    boolean result;
                    // A new operation with remote deletes allowed counts as something left,
                    // without deleting this node.
                    if (op != null && op.isNew() && allowDeleteRemote) {
                        result = true;
                    } else {
                        result = processNodeDeletion(node, nodeHandle, null, null, true, false, fragment,
                                (fragment != null && fragment.isDownloaded() && fragment.hasLocalChanges()),
                                !allowDeleteRemote, true);
                        if (fragment != null) {
                            this.repository.updateFragment(fragment);
                        }
                    }

                    Loggers.mergeLogger.info("MERGE: special merge on delete: {} : {} with inode {} | nitriteId = {}. Any left? {}. Is rename special? {}. Parent pair: {}",
                            node.isFile() ? "File" : "Folder",
                            node.getName(),
                            node.getInode(), node.getNitriteId(),
                            result ? "Yes" : "No",
                            op != null && op.isNew() && allowDeleteRemote,
                            nodeParent.getPair());

                    if (!node.isFile()) {
                        if (result) {
                            // Folder contents are merged into the entry that now holds the name in
                            // the parent.
                            mergeWithPair(node, nodeParent.getChildren().get(node.getName()));
                        } else {
                            // remove the folder node, and its inode pair if it still points to this node
                            BatchWriter batch = this.repository.createWriteBatch();
                            CacheValue pair = this.repository.getInodeKeyPair(node.getInode());
                            if (pair != null && pair.getNitriteId() == node.getNitriteId()) {
                                this.repository.deleteInodeKeyPair(node.getInode(), batch);
                            }
                            this.repository.deleteNodeById(node.getNitriteId(), batch);
                            batch.commit();
                        }
                    }
                    continue;
                }

                Loggers.mergeLogger.info("MERGE: deleting node if not created: {} with inode {} - {}. Is new rename case? {}. Parent pair {}. extra {}",
                        node.getName(), node.getInode(), node.getNitriteId(), op != null && op.isNew() && allowDeleteRemote, nodeParent.getPair(),
                        node.getNitriteId());

                // A node with a new operation is left in place when remote deletes are allowed.
                if (op == null || !op.isNew() || !allowDeleteRemote) {
                    // folders: restore the path before deleting
                    if (!node.isFile()) {
                        // For a live fragment outside the trash, the path comes from the node
                        // found by nitrite id, trash included. Otherwise, when remote deletes are
                        // allowed and the node was not trashed, it comes from the last path
                        // history entry.
                        if (!parentInTrash && fragment != null && fragment.getType() == FragmentType.LIVE) {
                            FileNode originNodeRef = lookupNode(node.getNitriteId(), null, true, fragment.getType());
                            if (originNodeRef != null) {
                                node.setPath(originNodeRef.getPath());
                            }
                        } else if (allowDeleteRemote && op != null && !op.wasTrashed() && op.getPathHistory() != null) {
                            String originPathRef = op.getPathHistory().getLast();
                            node.setPath(originPathRef);
                        }
                    }

                    processNodeDeletion(node, nodeHandle, parentHandle, null, true, false, fragment,
                            (fragment != null && fragment.isDownloaded() && fragment.hasLocalChanges()),
                            !allowDeleteRemote, true);

                    if (fragment != null) {
                        this.repository.updateFragment(fragment);
                    }

                    // The operation is removed only when it is not new. The orphan case above
                    // removes it in every case.
                    if (allowDeleteRemote && op != null && !op.isNew()) {
                        this.repository.deleteNodeOperation(node.getDbPointer());
                    }
                }

            } finally {
                // Both handles are released even when the iteration ends early through continue.
                closeHandle(nodeHandle);
                closeHandle(parentHandle);
            }
        }
    }
}
