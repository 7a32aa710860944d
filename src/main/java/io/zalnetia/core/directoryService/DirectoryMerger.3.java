package io.zalnetia.core.directoryService;

import io.zalnetia.FolderHandle;
import io.zalnetia.BatchWriter;
import io.zalnetia.ByteCounts;
import io.zalnetia.StateException;
import io.zalnetia.TrashInodes;
import io.zalnetia.UsageTracker;
import io.zalnetia.VersionCostCalc;
import io.zalnetia.common.Constants;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.directoryService.mergeUtils.MoveAncestryChecker;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.VersionInfo;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges folder subtrees in the metadata repository. Most methods stage their writes in one
 * BatchWriter and commit it once at the end, so a step's node, operation and inode-pair changes
 * are written together.
 */
public class DirectoryMerger {

  private final DirectoryService store;
  private final DirectoryNamespace cloudClient;
  private final MetadataManager fragmentIndex;
  private final RocksDbMetadataRepository repository;
  private final MoveAncestryChecker ancestryChecker;

  /**
   * Deletes a fragment root that was left over because its parent fragment was not downloaded.
   */
  private void deleteLeftoverRoot(FileNode fragmentRoot) {
    Loggers.mergeLogger.info("MERGE: deleting leftover fragment root, parent fragment "
                             + "not downloaded: {} | Pair: {}", fragmentRoot.getName(), fragmentRoot.getPair());
    // A single-entry batch: only the leftover root's node record is removed.
    BatchWriter batch = repository.createWriteBatch();
    repository.deleteNodeById(fragmentRoot.getNodeId(), batch);
    batch.commit();
  }

  /**
   * Whether the node found through this node's pair key exists, has version info linking back
   * to this node's counterpart inode, and carries this node's name without its suffix.
   */
  private boolean isPairedWithParent(FileNode parentNode) {
    // A missing pair or missing node yields false. Only the found node's version info is
    // null-checked, so the given node must carry version info.
    CacheValue pair = repository.getInodeKeyPair(TrashInodes.pairKey(parentNode.getInode()));
    FileNode parent = (pair == null) ? null : repository.loadNode(pair.getNodeId(), false);
    return parent != null && parent.getVersionInfo() != null &&
           parentNode.getVersionInfo().getInode() ==
           TrashInodes.counterpartInode(parent.getVersionInfo().getInode()) &&
           TrashInodes.stripSuffix(parentNode.getName()).equals(parent.getName());
  }

  /**
   * Resolves the folder found through this node's pair key when that folder has a tracked
   * rename in the rename map, an unfinished rename operation and mergeable children. Returns it
   * with its path prefix set to its live path, or null.
   */
  private FileNode resolveMovedFolder(FileNode folder, Map<Long, PendingPaths> renameMap,
                                      List<FolderHandle> handles) {
    // A data size of 0 marks a dummy. Only non-dummy folders whose own inode has no registered
    // pair are considered.
    if (renameMap == null || folder.getDataSize() == 0 || repository.getInodeKeyPair(folder.getInode()) != null) {
      return null;
    }
    CacheValue shadowerPair = repository.getInodeKeyPair(TrashInodes.pairKey(folder.getInode()));
    if (shadowerPair == null || !renameMap.containsKey(shadowerPair.getNodeId())) {
      return null;
    }
    FolderHandle shadowerHandle = openNodeHandle(shadowerPair.getNodeId());
    if (shadowerHandle == null) {
      return null;
    }
    // The handle goes into the caller's list before the remaining checks, so the caller closes it
    // even when null is returned.
    handles.add(shadowerHandle);
    FileNode shadower = shadowerHandle.getFolder();
    NodeOperation ownOperation = repository.getNodeOperation(shadower.getOperationKey());
    // Only an older, untrashed, non-tombstone rename whose subtree passes canMergeChildren
    // qualifies.
    if (ownOperation != null && ownOperation.getNodeType() == NodeOperationType.RENAME
        && !ownOperation.isNew() && !ownOperation.isWasTrashed() && !shadower.isTombstone()
        && shadower.getVersionInfo() != null && canMergeChildren(shadower)) {
      try {
        FileNode liveNode = lookupNode(shadower.getNodeId(), null, true, FragmentType.LIVE);
        if (liveNode == null || liveNode.getParentPath() == null) {
          return null;
        }
        // The returned folder carries the live node's parent path, not its own stored one.
        shadower.setPathPrefix(liveNode.getParentPath());
        return shadower;
      } catch (StateException stateException) {
        Loggers.mergeLogger.warn("MERGE: no path for the moved live folder {} | inode = {}",
                                 shadower.getName(), shadower.getInode(), stateException);
      }
    }
    return null;
  }

  /**
   * Whether every direct child that is not a dummy is neither a tombstone nor has a registered
   * counterpart inode, and whose own children, recursively, pass the same check.
   */
  private boolean canMergeChildren(FileNode folder) {
    // Missing and dummy children are skipped. Every other child must pass the check, and so must
    // its whole subtree.
    for (CacheValue childValue : folder.getChildren().values()) {
      FileNode child = repository.loadNode(childValue.getNodeId(), false);
      if (child == null || child.isDummy()) {
        continue;
      }
      // One tombstone, or one child whose counterpart inode is already registered, blocks the
      // whole merge.
      if (child.isTombstone() ||
          repository.getInodeKeyPair(TrashInodes.counterpartInode(child.getInode())) != null) {
        return false;
      }
      // These handles are opened only for the check and are closed in the finally block, not added
      // to a handle list.
      FolderHandle childHandle = openNodeHandle(child.getNodeId());
      if (childHandle == null) {
        return false;
      }
      try {
        if (!canMergeChildren(childHandle.getFolder())) {
          return false;
        }
      } finally {
        closeHandle(childHandle);
      }
    }
    return true;
  }

  /**
   * Merges the source folder into the place of the dummy under the parent: the source is
   * marked deleted at its old place, reattached with the dummy's name and data size, its
   * children are moved along, and the parent is relinked to it.
   */
  private void mergeDirectory(FileNode source, FileNode parent, FolderHandle parentHandle,
                              FileNode dummy, Fragment dummyFragment,
                              Map<Long, PendingPaths> renameMap, List<FolderHandle> handles) {
    BatchWriter batch = repository.createWriteBatch();
    String sourceName = source.getName();
    // These are captured before reattachNode renames the source, because the child renames below
    // need the old path.
    String sourcePath = source.getParentPath();
    String destinationPath = FileNode.joinPath(parent.getParentPath(), dummy.getName());

    // Detach the source's entry from the folder its version info points at.
    FolderHandle ownShadowerHandle = openNodeHandle(source.getVersionInfo().getFileVersion());
    if (ownShadowerHandle != null) {
      handles.add(ownShadowerHandle);
      FileNode ownShadower = ownShadowerHandle.getFolder();
      // The entry is detached only while it still carries the source's name and pair.
      if (isSameChildEntry(ownShadower, sourceName, source.getPair())) {
        ownShadower.reattachTo(sourceName, false, ownShadowerHandle);
        repository.writeNode(ownShadower, batch);
        cleanupFragment(ownShadower, sourceName, FragmentType.LIVE);
      }
    }

    // Order matters. The delete operation and the rename-map removal use the old node id, and
    // reattachNode replaces that id with the counterpart inode.
    markDeleted(source, batch);
    renameMap.remove(source.getNodeId());
    reattachNode(source, dummy.getName(), dummy.getDataSize(), parent.getPair(), batch);
    // The source is already reattached here, so its pair is the one its children are moved under.
    mergeChildren(source, sourcePath, destinationPath, dummy.getDataSize(), renameMap, handles, batch);

    repository.writeNode(source, batch);
    // The dummy's name now points at the merged source.
    parent.linkToParent(dummy.getName(), source.getPair(), true, parentHandle);
    repository.writeNode(parent, batch);
    removeChildFragment(parent, dummy.getName());
    // A dummy fragment with local changes is kept.
    if (!dummyFragment.hasLocalChanges()) {
      removeFragment(dummyFragment);
    }
    batch.commit();
    // This changes only the in-memory path, after the batch has been written.
    source.setPathPrefix(destinationPath);
  }

  /**
   * Moves each direct child of a merged directory onto the destination path. A dummy child
   * gets a tracked rename; any other child is marked deleted (or loses its pending create),
   * reattached, re-created as a trash create operation, and its own children follow.
   */
  private void mergeChildren(FileNode oldDir, String path, String newParentPath, long dataSize,
                             Map<Long, PendingPaths> renameMap, List<FolderHandle> handles,
                             BatchWriter batch) {
    for (CacheValue childValue : oldDir.getChildren().values()) {
      FileNode child = repository.loadNode(childValue.getNodeId(), false);
      if (child == null) {
        continue;
      }
      if (child.isShadow()) {
        // Shadow children are worked on through a handle. The caller closes it through the handle
        // list.
        FolderHandle childHandle = openNodeHandle(child.getNodeId());
        if (childHandle == null) {
          continue;
        }
        handles.add(childHandle);
        child = childHandle.getFolder();
      }
      String subPath = FileNode.joinPath(path, child.getName());
      String newSubPath = FileNode.joinPath(newParentPath, child.getName());
      child.setPair(oldDir.getPair());
      // A child with no data size inherits the merged folder's size.
      if (child.getDataSize() == 0) {
        child.setDataSize(dataSize);
      }

      if (child.isDummy()) {
        // A dummy child is only renamed, and its own children are not walked.
        recordRename(child, subPath, newSubPath, batch);
      } else {
        NodeOperation existingOperation = repository.getNodeOperation(child.getOperationKey());
        // A child whose pending operation is a create or is new gets no delete operation; that
        // pending operation is dropped instead.
        if (existingOperation != null &&
            (existingOperation.getNodeType() == NodeOperationType.CREATE || existingOperation.isNew())) {
          repository.deleteNodeOperation(child.getOperationKey(), batch);
        } else {
          markDeleted(child, batch);
        }
        // This is removed before reattachNode, because the map is keyed by the old node id.
        renameMap.remove(child.getNodeId());
        reattachNode(child, child.getName(), dataSize, oldDir.getPair(), batch);
        repository.putNodeOperation(new NodeOperation(
                child.getOperationKey(), child.getInode(), child.getNodeId(), NodeOperationType.CREATE,
                child.getCloudVersion(), System.currentTimeMillis(), true, false, false,
                null, false, child.getDataSize(), FragmentType.TRASH), batch);
        // The recursion uses the child's old and new paths as the base for its own children.
        mergeChildren(child, subPath, newSubPath, dataSize, renameMap, handles, batch);
      }
      repository.writeNode(child, batch);
    }
  }

  /**
   * Stages a live delete operation for the node; when a rename is pending, its path history
   * is carried over.
   */
  private void markDeleted(FileNode node, BatchWriter batch) {
    NodeOperation existingOperation = repository.getNodeOperation(node.getOperationKey());
    // Path history is carried over only from a pending rename. A delete replaces any other pending
    // operation under the same key.
    List<String> pathHistory = (existingOperation != null &&
            existingOperation.getNodeType() == NodeOperationType.RENAME) ? existingOperation.getPathHistory() : null;
    repository.putNodeOperation(new NodeOperation(
            node.getOperationKey(), node.getInode(), node.getNodeId(), NodeOperationType.DELETE,
            node.getCloudVersion(), System.currentTimeMillis(), false, true, false,
                    pathHistory, false, 0, FragmentType.LIVE), batch);
  }

  /**
   * Moves the node to its counterpart inode under the given parent pair and name: its old inode
   * pair is removed when it still points at this node, and the new pair is registered.
   */
  private void reattachNode(FileNode node, String name, long dataSize, CacheValue parent, BatchWriter batch) {
    CacheValue registered = repository.getInodeKeyPair(node.getInode());
    // An inode pair registered to another node is left in place.
    if (registered != null && registered.getNodeId() == node.getNodeId()) {
      repository.deleteInodeKeyPair(node.getInode(), batch);
    }
    node.setNodeId(TrashInodes.counterpartInode(node.getInode()));
    node.setParentKey(TrashInodes.parentOf(node.getOperationKey()));
    node.setName(name);
    // A non-zero data size is kept; only an empty one is filled in.
    if (node.getDataSize() == 0) {
      node.setDataSize(dataSize);
    }
    node.setPair(parent);
    node.setModified(true);
    // The pair passed in as parent is registered, not the node's own inode.
    repository.putInodeKeyPair(node.getPair(), batch);
  }

  /**
   * Stages a trash rename from the old to the new path, carrying over the deleted versions of a
   * pending version operation. Nothing is staged when another kind of operation is pending.
   */
  private void recordRename(FileNode node, String oldPath, String newPath, BatchWriter batch) {
    NodeOperation prior = repository.getNodeOperation(node.getOperationKey());
    // Proceeds only when no operation, or a version operation, is pending. A pending create,
    // delete or rename is left untouched.
    if (prior != null && prior.getNodeType() != NodeOperationType.VERSION) {
      return;
    }
    // A mutable list is used because List.of alone is immutable, and the path history may need to
    // grow later.
    NodeOperation nodeOperation = new NodeOperation(
            node.getOperationKey(), node.getInode(), node.getNodeId(), NodeOperationType.RENAME, node.getCloudVersion(),
            System.currentTimeMillis(), false, true, false, new ArrayList<>(List.of(oldPath, newPath)),
            false, node.getDataSize(), FragmentType.TRASH);
    // Deleted versions from a pending version operation move into the new rename so they are not
    // lost when it is replaced.
    if (prior != null && prior.getVersionsDeleted() != null) {
      for (VersionInfo hot : prior.getVersionsDeleted()) {
        nodeOperation.addVersionDeleted(hot);
      }
    }
    repository.putNodeOperation(nodeOperation, batch);
    node.setModified(true);
  }

  /**
   * Removes the node's fragment of the given type unless it has local changes; a tombstone is
   * handed to removeChildFragment instead.
   */
  private void cleanupFragment(FileNode fragmentRoot, String path, FragmentType fragmentType) {
    if (fragmentRoot.isTombstone()) {
      removeChildFragment(fragmentRoot, path);
    } else {
      Fragment fragment = fragmentIndex.getFragmentFor(fragmentRoot, fragmentType);
      // A missing fragment is ignored, and one with local changes is kept.
      if (fragment != null && !fragment.hasLocalChanges()) {
        removeFragment(fragment);
      }
    }
  }

  /**
   * The node's only fragment when it has cloud version 0 and is downloaded, else null.
   */
  private Fragment getSoleFragment(FileNode file) {
    Map<?, Fragment> fragments = file.getFragments();
    // A null map, no fragments or several fragments all give null.
    if (fragments == null || fragments.size() != 1) {
      return null;
    }
    Fragment fragment = fragments.values().iterator().next();
    return (fragment.getCloudVersion() == 0L && fragment.isDownloaded()) ? fragment : null;
  }

  /** Whether a pending fragment delete operation exists whose key resolves to the given id. */
  private boolean hasPendingDelete(long inode) {
    // This scans every fragment operation on each call, so the cost grows with the number of
    // pending operations.
    return repository.getAllFragmentOperations().values().stream()
            .anyMatch(fragmentOperation -> fragmentOperation.getOperationType() == FragmentOperationType.DELETE
                             && NodeKeys.idOf(fragmentOperation.getKey()) == inode);
  }

  /**
   * Adds the source's path joined with the destination's name, marked as a directory by the
   * trailing slash, followed by the tracked rename paths of the operation, or else its recorded
   * path history.
   */
  private void addRenameEntry(FileNode source, FileNode destination, NodeOperation operation,
                              Map<Long, PendingPaths> renameMap, List<String> entries) {
    entries.add(FileNode.joinPath(source.getParentPath(), destination.getName()) + Constants.SLASH_STRING);
    // A tracked rename, keyed by the operation's db pointer, takes precedence over the operation's
    // stored path history.
    PendingPaths pending = (renameMap == null) ? null : renameMap.get(operation.getDbPointer());
    List<String> paths = (pending != null) ? pending.getPaths() : operation.getPathHistory();
    if (paths != null) {
      entries.addAll(paths);
    }
  }

  /** Whether a pending fragment delete operation exists whose key resolves to the given id. */
  private boolean hasPendingDeleteFor(long inode) {
    return repository.getAllFragmentOperations().values().stream()
            .anyMatch(fragmentOperation -> fragmentOperation.getOperationType() == FragmentOperationType.DELETE
                            && NodeKeys.idOf(fragmentOperation.getKey()) == inode);
  }

  /** Marks the counterpart folder of the node as dummy again by resetting its data size. */
  public void makeFolderDummy(FileNode fragmentNode, BatchWriter batch) {
    // Does nothing when the counterpart inode has no registered pair or its node is gone.
    CacheValue pair = repository.getInodeKeyPair(TrashInodes.counterpartInode(fragmentNode.getInode()));
    if (pair != null) {
      FileNode rootDir = repository.loadNode(pair.getNodeId(), true);
      if (rootDir != null) {
        // A data size of 0 is what marks the folder as dummy.
        rootDir.setDataSize(0);
        repository.writeNode(rootDir, batch);
        Loggers.mergeLogger.info("MERGE: folder {} | inode = {} is dummy again",
                                 rootDir.getName(), rootDir.getInode());
      }
    }
  }

  /**
   * Removes the renames below a renamed folder's path from the given rename map, as well as all nested renames.
   */
  private void clearMatchingRenames(Map<Long, PendingPaths> renames, String path, FragmentType prefix) {
    // Only need to clear children of renamed folders.
    if(!path.endsWith(Constants.SLASH_STRING)) {
      return;
    }

    // Make a wrapper set to avoid concurrent modification.
    Map<Long, PendingPaths> entries = new HashMap<>();
    for (Map.Entry<Long, PendingPaths> entry : renames.entrySet()) {
      // Pinned renames also match, but only while clearing live renames.
      boolean isPinned = (prefix == FragmentType.LIVE && entry.getValue().isPinned());
      // The prefix match ignores case, so "a/b/" clears "a/b/c" as well as "A/B/d". Each entry
      // needs at least one path, because getFirst throws on an empty list.
      if((entry.getValue().getType() == prefix || isPinned) && CommonUtils.startsWithIgnoreCase(entry.getValue().getPaths().getFirst(), path)) {
        Loggers.mergeLogger.info("MERGE: cleared rename for {} via mergeDir", entry.getValue().getPaths().getFirst());
        if(entry.getValue().getType() == FragmentType.LIVE) {
          // Only live renames release the owner, from first path to last, on the cloud client.
          cloudClient.setImmutableOwner(entry.getValue().getPaths().getFirst(), entry.getValue().getPaths().getLast(), false);
        }
        entries.put(entry.getKey(), entry.getValue());
      }
    }

    // Removal happens after iteration, since removing while iterating a HashMap throws
    // ConcurrentModificationException.
    for (Map.Entry<Long, PendingPaths> entry : entries.entrySet()) {
      renames.remove(entry.getKey());
      // Each removed entry's paths are cleared in turn. The recursion ends because it only acts on
      // entries still in the map.
      entry.getValue().getPaths().forEach(x -> clearMatchingRenames(renames, x, prefix));
    }
  }

  /**
   * Saves the node and links it back under the root folder, registering its inode pairs again.
   * For a dummy the fragment's usage can be updated as well.
   */
  private void safeguardMerge(Fragment fragment, FileNode fileNode, FileNode rootDir,
                              FolderHandle rootDirHandle, boolean updateStatisticsToggle) {
    Loggers.mergeLogger.info("MERGE: safeguard: {} | inode = {}", fileNode.getName(), fileNode.getInode());
    // The node is saved directly, outside the batch, so it is stored even if the batch below
    // fails.
    repository.saveNode(fileNode);
    BatchWriter batch = repository.createWriteBatch();
    if (fileNode.isDummy()) {
      // Only positive hot and cold amounts are added. These mirror the releases in
      // processNodeDeletion.
      if (updateStatisticsToggle) {
        UsageTracker.addLive(fragment, fileNode.getBytes());
        ByteCounts cost = VersionCostCalc.computeVersionCostForBucket(
            fileNode, store.getBuildContext().forNamespace(cloudClient.getNamespaceId()));
        long canonicalHot = cost.getHotBytes();
        if (canonicalHot > 0) {
          UsageTracker.addHot(fragment, canonicalHot);
        }
        long coldEstimate = cost.getColdBytes();
        if (coldEstimate > 0) {
          UsageTracker.addPending(fragment, coldEstimate);
        }
      }
      // A dummy registers each child inode against its own node id; any other node registers its
      // pair.
      for (Inode inode : fileNode.getInodeRecord().getChildInodes()) {
        repository.putInodeKeyPair(new CacheValue(inode.getInode(), fileNode.getNodeId()), batch);
      }
      if (fileNode.getParentPath() != null) {
        fileNode.setPathPrefix(FileNode.joinPath(rootDir.getParentPath(), fileNode.getName()));
      }
    } else {
      repository.putInodeKeyPair(fileNode.getPair(), batch);
      if (fileNode.getParentPath() != null) {
        fileNode.setPathPrefix(FileNode.joinPath(rootDir.getParentPath(), fileNode.getName()));
      }
    }
    rootDir.linkToParent(fileNode.getName(), fileNode.getPair(), false, rootDirHandle);
    repository.writeNode(rootDir, batch);
    batch.commit();
  }

  /** Same as processNodeDeletion, passing isTopLevelMerge on as the children's top-level flag. */
  private boolean shouldDeleteNode(FileNode node, FolderHandle nodeHandle, FolderHandle parentHandle,
                                   Map<Long, Fragment> unreferencedInodes, boolean isMerge,
                                   boolean allowPrune, Fragment fragment, boolean isDeleteAction,
                                   boolean isTopLevelMerge) {
    // Because isTopLevelMerge is passed twice, the children receive the same top-level flag as
    // their parent.
    return processNodeDeletion(node, nodeHandle, parentHandle, unreferencedInodes, isMerge, allowPrune,
                               fragment, isDeleteAction, isTopLevelMerge, isTopLevelMerge);
  }

  /**
   * Checks, recursing into a folder's children, whether the node is to be kept, and deletes it
   * otherwise. Kept unreferenced nodes may be recorded in unreferencedInodes, and a kept folder
   * may reset its counterpart folder to dummy.
   * @param node the node to process
   * @param nodeHandle the handle of the node
   * @param parentHandle the handle of the node's parent
   * @param fragment the fragment whose usage is released when a file is deleted and isDeleteAction is set
   * @param allowPruneOnCascade the top-level flag passed on to the children
   * @return true if the node is kept, false if it is null, was deleted or has a pending delete
   */
  private boolean processNodeDeletion(FileNode node, FolderHandle nodeHandle, FolderHandle parentHandle,
                             Map<Long, Fragment> unreferencedInodes, boolean isMerge,
                             boolean allowPrune, Fragment fragment, boolean isDeleteAction,
                             boolean isTopLevelMerge, boolean allowPruneOnCascade) {
    if (node == null) {
      return false;
    }

    // A tombstone that still has fragments is always kept.
    if (node.isTombstone() && node.getFragments() != null && !node.getFragments().isEmpty()) {
      return true;
    }

    FileNode fileNode = null;
    if (parentHandle != null) {
      fileNode = parentHandle.getFolder();
    }
    if (node.isFolder()) {
      boolean deletedUnreferencedChild = false;
      NodeOperation nodeOperation = repository.getNodeOperation(node.getOperationKey());
      // A renamed folder at the top level of a merge is kept without visiting its children. A
      // non-trash folder also resets its counterpart to dummy; 1, 3 and 4 only tag the call site
      // in the log.
      if (isMerge && isTopLevelMerge && nodeOperation != null && nodeOperation.getNodeType() == NodeOperationType.RENAME) {
        if (!TrashInodes.isTrashInode(node.getInode())) {
          resetDummyFolder(repository.getInodeKeyPair(TrashInodes.counterpartInode(node.getInode())), 1);
        }
        return true;
      }
      Map<?, CacheValue> children = node.getChildren();
      if (children != null) {
        // An empty folder is kept for a pending non-conflict create, a new rename, or a rename
        // when pruning is allowed.
        if (children.values().isEmpty() && isMerge) {
          if (nodeOperation != null) {
            if (nodeOperation.getNodeType() == NodeOperationType.CREATE && !nodeOperation.isConflict()) {
              return true;
            }
            if (nodeOperation.getNodeType() == NodeOperationType.RENAME) {
              if (nodeOperation.isNew()) {
                return true;
              } else if (allowPrune) {
                return true;
              }
            }
          }
          if (node.isUnreferenced() || node.isOrphaned() || store.isRetainedInode(node.getInode())) {
            if (allowPrune) {
              if (unreferencedInodes != null) {
                unreferencedInodes.put(node.getNodeId(), fragment);
              }
              return true;
            }
          }
        } else {
          for (CacheValue childValue : children.values()) {
            FileNode childNode = null;
            FolderHandle childHandle = null;

            // The lock covers only loading the child and opening its handle; the recursive
            // processing below runs outside it.
            synchronized (NodeKeys.lockFor(childValue.getNodeId())) {
              childNode = repository.loadNode(childValue.getNodeId(), false);
              if (childNode == null) {
                continue;
              }
              if (childNode.isShadow()) {
                childHandle = openNodeHandle(childNode.getNodeId());
                if (childHandle == null) {
                  continue;
                }
                childNode = childHandle.getFolder();
                // The shadow is flagged in progress until the finally block clears the flag and
                // closes its handle.
                childNode.setInProgress(true);
              }
            }
            try {
              if (node.getParentPath() != null) {
                childNode.setPathPrefix(FileNode.joinPath(node.getParentPath(), childNode.getName()));
              }
              // Once any child is kept, deletedUnreferencedChild stays true. Later children are
              // still processed, but their results are ignored.
              if (deletedUnreferencedChild) {
                shouldDeleteNode(childNode, childHandle, nodeHandle, unreferencedInodes, isMerge, allowPrune, fragment, isDeleteAction, allowPruneOnCascade);
              } else {
                deletedUnreferencedChild = shouldDeleteNode(childNode, childHandle, nodeHandle, unreferencedInodes, isMerge, allowPrune, fragment, isDeleteAction, allowPruneOnCascade);
              }
            } finally {
              if (childNode.isShadow()) {
                childNode.setInProgress(false);
                closeHandle(childHandle);
              }
            }
          }
        }
      }
      // A kept child keeps its parent folder during a merge.
      if (deletedUnreferencedChild && isMerge) {
        // A folder with a pending create is kept but not recorded as unreferenced.
        if (allowPrune && (nodeOperation == null || nodeOperation.getNodeType() != NodeOperationType.CREATE) && unreferencedInodes != null) {
          unreferencedInodes.put(node.getNodeId(), fragment);
        }
        if (isTopLevelMerge && !TrashInodes.isTrashInode(node.getInode())) {
          resetDummyFolder(repository.getInodeKeyPair(TrashInodes.counterpartInode(node.getInode())), 4);
        }
        repository.updateNode(node);
        return true;
      }
      if (!deletedUnreferencedChild && allowPrune && node.isUnreferenced()) {
        NodeOperation nodeOperation2 = repository.getNodeOperation(node.getOperationKey());
        if (nodeOperation2 == null || nodeOperation2.getNodeType() != NodeOperationType.RENAME) {
          if (unreferencedInodes != null) {
            unreferencedInodes.put(node.getNodeId(), fragment);
          }
        }
        repository.updateNode(node);
        return true;
      }
      if (!deletedUnreferencedChild && isMerge && node.isUnreferenced()) {
        NodeOperation nodeOperation2 = repository.getNodeOperation(node.getOperationKey());
        if (nodeOperation2 != null && nodeOperation2.getNodeType() == NodeOperationType.RENAME && (isTopLevelMerge || nodeOperation2.isNew())) {
          if (isTopLevelMerge && !TrashInodes.isTrashInode(node.getInode())) {
            resetDummyFolder(repository.getInodeKeyPair(TrashInodes.counterpartInode(node.getInode())), 3);
          }
          repository.updateNode(node);
          return true;
        }
      }

      // Do not allow trashed folders to be deleted if they're still in use by the policy manager.
      synchronized (NodeKeys.lockFor(node.getNodeId())) {
        if (TrashInodes.isTrashInode(node.getInode()) && store.isInUseByPolicy(node.getInode())) {
          Loggers.mergeLogger.info("MERGE: not deleting because it is in use by the policy manager: {} | Pair: {}", node.getName(), node.getPair());
          repository.updateNode(node);
          return true;
        }
        Loggers.mergeLogger.info("MERGE: DELETE RECURSIVE NEW (container): {} | Pair: {}", node.getName(), node.getPair());
        BatchWriter batch = repository.createWriteBatch();
        repository.deleteNodeById(node.getNodeId(), batch);
        repository.deleteNodeOperation(node.getOperationKey(), batch);
        if (fileNode != null) {
          fileNode.reattachTo(node.getName(), false, parentHandle);
        }
        CacheValue childValue = repository.getInodeKeyPair(node.getInode());
        // The inode pair is removed, and the immutable flag cleared, only while the pair still
        // points at this folder.
        if (childValue != null && childValue.getNodeId() == node.getNodeId()) {
          repository.deleteInodeKeyPair(node.getInode(), batch);
          if (!TrashInodes.isTrashInode(node.getInode()) && node.getParentPath() != null) {
            this.cloudClient.setImmutableFlag(node.getParentPath(), false);
          }
        }
        if (fileNode != null) {
          repository.writeNode(fileNode, batch);
        }
        batch.commit();
        return false;
      }
    }
    // A version operation is handled like no operation here, falling to the unreferenced check.
    if (isMerge) {
      NodeOperation nodeOperation = repository.getNodeOperation(node.getOperationKey());
      if (nodeOperation != null && nodeOperation.getNodeType() != NodeOperationType.VERSION) {
        // A pending delete reports the node as not kept, and nothing is written for it.
        if (nodeOperation.getNodeType() == NodeOperationType.DELETE) {
          return false;
        }
        if (nodeOperation.getNodeType() == NodeOperationType.CREATE && (!nodeOperation.isConflict() || nodeOperation.isNew())) {
          return true;
        }

        if (nodeOperation.getNodeType() == NodeOperationType.RENAME) {
          if (nodeOperation.isNew()) {
            return true;
          } else if (isTopLevelMerge) {
            Loggers.mergeLogger.info("MERGE: Keeping renamed node on cleanup {} | {} | parent = {}",
                    node.getName(), node.getInode(), (fileNode == null) ? "null" : fileNode.getInode());
            return true;
          } else if (allowPrune) {
            return true;
          }
        }
      } else if ((node.isUnreferenced() || node.isOrphaned() || store.isRetainedInode(node.getInode())) && allowPrune) {
        if (unreferencedInodes != null) {
          unreferencedInodes.put(node.getNodeId(), fragment);
        }
        return true;
      }
    }
    Loggers.mergeLogger.info("MERGE: DELETE RECURSIVE NEW (file): {} | Pair: {}", node.getName(), node.getPair());
    BatchWriter batch = repository.createWriteBatch();
    repository.deleteNodeById(node.getNodeId(), batch);
    repository.deleteNodeOperation(node.getOperationKey(), batch);
    // Only child-inode pairs that still point at this node are removed.
    if (node.getInodeRecord() != null) {
      List<Inode> inodes = node.getInodeRecord().getChildInodes();
      if (inodes != null) {
        for (Inode inode : inodes) {
          CacheValue value = repository.getInodeKeyPair(inode.getInode());
          if (value != null && value.getNodeId() == node.getNodeId()) {
            repository.deleteInodeKeyPair(inode.getInode(), batch);
          }
        }
      }
    }
    // The parent is unlinked only during a merge.
    if (isMerge && fileNode != null) {
      fileNode.reattachTo(node.getName(), false, parentHandle);

      repository.writeNode(fileNode, batch);
    }
    batch.commit();

    // Usage is released only after the commit, and only for delete actions that have a fragment.
    if (fragment != null && isDeleteAction) {
      UsageTracker.releaseLive(fragment, node.getBytes());
      ByteCounts cost = VersionCostCalc.computeVersionCostForBucket(
          node, store.getBuildContext().forNamespace(cloudClient.getNamespaceId()));
      long hotBytes = cost.getHotBytes();
      if (hotBytes > 0) {
        UsageTracker.releaseHot(fragment, hotBytes);
      }
      long pendingBytes = cost.getColdBytes();
      if (pendingBytes > 0) {
        UsageTracker.releaseCold(fragment, pendingBytes);
      }
    }
    return false;
  }

  /**
   * Resets the folder behind the pair to dummy when it holds data, removing its trash fragment
   * when that is downloaded and has no local changes.
   */
  private void resetDummyFolder(CacheValue pair, int context) {
    // A missing pair is a no-op. Only a folder with data is reset.
    if (pair == null) {
      return;
    }
    FileNode fileNode = repository.loadNode(pair.getNodeId(), true);
    if (fileNode != null && fileNode.getDataSize() > 0) {
      fileNode.setDataSize(0);
      fileNode.setModified(true);
      // The trash fragment must exist; one with local changes or not yet downloaded is kept.
      Fragment fragment = fragmentIndex.getFragmentFor(fileNode, FragmentType.TRASH);
      if (!fragment.hasLocalChanges() && fragment.isDownloaded()) {
        removeFragment(fragment);
      }
      repository.updateNode(fileNode);
      Loggers.mergeLogger.info("MERGE: folder {} | inode = {} is dummy again on cleanup {}",
                               fileNode.getName(), fileNode.getInode(), context);
    }
  }

  /**
   * Overwrites the metadata of a subtree, children first, and writes each directory it is
   * linked into.
   */
  private void mergeSubtree(FileNode newFileNode, FileNode newDirNode) {
    // Children are merged before their parent is overwritten. Tombstones and dummies are not
    // descended into.
    if (!newFileNode.isTombstone() && !newFileNode.isDummy()) {
      for (CacheValue childCacheValue : newFileNode.getChildren().values()) {
        FileNode childNode = repository.loadNode(childCacheValue.getNodeId(), false);
        if (childNode != null) {
          mergeSubtree(childNode, newFileNode);
        }
      }
    }
    // A directory without a handle is skipped, so its metadata is not overwritten.
    FolderHandle newDirNodeHandle = openNodeHandle(newDirNode.getNodeId());
    if (newDirNodeHandle != null) {
      try {
        BatchWriter batch = repository.createWriteBatch();
        overwriteMetadata(newFileNode, newDirNodeHandle, batch);
        repository.writeNode(newDirNode, batch);
        batch.commit();
      } finally {
        closeHandle(newDirNodeHandle);
      }
    }
  }

}
