/*
 * Moves a volume's metadata out of the old Nitrite DB into the namespace's current metadata store,
 * and chooses which upgrader rebuilds cloud metadata kept in an older format. On open,
 * migrateOnOpen checks the volume version; only when old DB data exists does it drop the cached
 * root, run migrateMetadata and back up the old DB. migrateMetadata restores the inode sequence
 * and marks each inode listed by the old DB as taken. It then copies the fragment and node
 * operation logs and walks the old tree depth-first from the root, writing live nodes as they are
 * and sending deleted ones to the trash. Progress is shared through MigrationTracker.volumeStates,
 * keyed by namespace id: MIGRATING while running, ERROR after a checked failure, and removed on
 * success.
 */
package io.zalnetia.core.directoryService.migration;

import io.zalnetia.FolderHandle;
import io.zalnetia.BatchWriter;
import io.zalnetia.CloudUploader;
import io.zalnetia.DownloadScheduler;
import io.zalnetia.StorageAccessor;
import io.zalnetia.ClientEventHooks;
import io.zalnetia.DbInitException;
import io.zalnetia.FolderCache;
import io.zalnetia.MigrationNamespaceMetadataException;
import io.zalnetia.MigrationUnsupportedVolumeVersionException;
import io.zalnetia.TrashInodes;
import io.zalnetia.UsageTracker;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.core.directoryService.DirectoryMetadataCodec;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.directoryService.cloudLock.CloudLockManager;
import io.zalnetia.core.general.volumes.VolumeManager;
import io.zalnetia.core.general.migration.MigrationStep;
import io.zalnetia.core.nitritedb.migration.repository.OldMetadataRepository;
import io.zalnetia.core.nitritedb.migration.repository.OldNamespacesRepository;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldInodeNitriteIdPair;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldNodeMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperation;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.objectStorage.client.MetadataSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;

/**
 * Migrates a volume's metadata from the old Nitrite-based metadata DB into the current metadata
 * repository.
 */
public final class VolumeMigration {
  /**
   * Required non-null by the constructor; migrateMetadata is its only user here, calling
   * recalculate once the migrated roots are finished.
   */
  private final UsageTracker usageTracker;

  /**
   * Runs when a volume's namespace opens, before its roots are mounted: fails on a volume version
   * that cannot be migrated, then, when the old metadata DB of the volume is present, moves it into
   * the namespace, whose root inode it takes, and puts the old DB aside. A failure leaves the
   * volume shown as a failed migration.
   */
  public static void migrateOnOpen(
      DirectoryNamespace namespace, String volumeName, UsageTracker usageTracker, FolderCache folders)
      throws MigrationUnsupportedVolumeVersionException, MigrationNamespaceMetadataException {
    // A fresh instance per open; it holds nothing besides the usage tracker, so nothing carries
    // over between volumes.
    var migration = new VolumeMigration(usageTracker);
    try {
      // The version check runs before the old-DB test, so a volume still listed in the old
      // namespaces DB fails even when no old metadata is left.
      migration.checkVolumeVersion(namespace, volumeName);
      // Without old DB data nothing else happens here, and volumeStates is left as it was.
      if (OldMetadataRepository.hasOldDBData(AppDirs.getDbDir(), namespace.getNamespaceId())) {
        // This is the LIVE root's inode from the new store; migrateMetadata looks up the old root
        // under this same inode and later restores the namespace roots from it.
        long rootInode = namespace.getMetadataStore().getRootNode(FragmentType.LIVE).getInode();
        // The old root is stored under this inode: the new root leaves the folder cache, so that
        // the migrated one is read back.
        folders.invalidate(namespace, rootInode);
        migration.migrateMetadata(
            namespace,
            volumeName,
            // No cloud metadata is read here: the namespace's own inode sequence goes on, past the
            // old DB's inodes.
            new MetadataSnapshot(namespace.getNextSequence(), null, null, null, null, null, null, null,
                null, null, null).withSequence(namespace.getSequenceSnapshot()),
            rootInode);
        // Runs only after the migration returned; a backup failure still lands in the catch below,
        // so the volume is marked ERROR although its metadata was already moved.
        migration.backupMetadataRepository(namespace, volumeName);
        // Clears the MIGRATING state that migrateMetadata set.
        MigrationTracker.volumeStates.remove(namespace.getNamespaceId());
      }
    } catch (MigrationUnsupportedVolumeVersionException | MigrationNamespaceMetadataException e) {
      // Only these two checked types mark the volume ERROR; the exception is rethrown unchanged.
      MigrationTracker.volumeStates.put(namespace.getNamespaceId(), MigrationState.ERROR);
      throw e;
    }
  }

  /**
   * Runs when the volume's cloud metadata is of a format older than the current one: the newest
   * older format the clouds' copy reads in picks the upgrader (V3, V2, else the V1 migration),
   * which rebuilds the namespace from it and writes it back in the current format.
   */
  public static void upgradeCloudMetadata(
      DirectoryNamespace namespace, VolumeManager volumes, UsageTracker usageTracker,
      CloudLockManager cloudLock, CloudUploader cloudUploader, StorageAccessor cloudClient,
      DownloadScheduler fragments) throws MigrationNamespaceMetadataException {
    // The volume must be registered under the namespace id, since its name is read straight off
    // the lookup result.
    String volumeName = volumes.getVolumeByKey(namespace.getNamespaceId()).getName();
    // Formats are probed newest first with synchronous downloads, so a cloud copy that reads as V3
    // never reaches the V2 probe.
    if (cloudClient.downloadMetadataV3Sync(namespace.getNamespaceId(), false).isOk()) {
      new MetaV3Upgrader(usageTracker, cloudLock, cloudUploader, cloudClient).upgrade(namespace, volumeName);
    } else if (cloudClient.downloadMetadataV2Sync(namespace.getNamespaceId(), false).isOk()) {
      new MetaV2Upgrader(usageTracker, cloudLock, cloudUploader, cloudClient).upgrade(namespace, volumeName);
    } else {
      // Reached when neither the V3 nor the V2 download reports OK.
      new NamespaceMigrator(volumes, usageTracker, cloudLock, fragments, cloudUploader, cloudClient)
          .migrateNamespace(namespace, volumeName);
    }
  }

  /**
   * The registry recalculates the volume's usage from its fragments once the migrated store has
   * been saved.
   */
  VolumeMigration(UsageTracker usageTracker) {
    // A null tracker fails here with a NullPointerException rather than at the end of a migration.
    this.usageTracker = Objects.requireNonNull(usageTracker);
  }

  /**
   * Fails if the namespace is still present in the old namespaces DB, which is a volume version
   * that cannot be migrated.
   *
   * @throws MigrationNamespaceMetadataException if metadata cannot be inspected
   * @throws MigrationUnsupportedVolumeVersionException if the namespace has an unsupported version
   */
  void checkVolumeVersion(
      DirectoryNamespace namespace, String volumeName)
      throws MigrationUnsupportedVolumeVersionException, MigrationNamespaceMetadataException {
    try {
      // Presence alone decides: any namespace found in the old namespaces DB is treated as an
      // unsupported version.
      if (OldNamespacesRepository.namespaceIsPresent(
          AppDirs.getDbDir(), namespace.getNamespaceId())) {
        Loggers.systemLogger.error(
            "[MIGRATION] Found unsupported volume version in DB! nsId = {}",
            namespace.getNamespaceId());
        throw new MigrationUnsupportedVolumeVersionException(namespace.getNamespaceId());
      }
    } catch (DbInitException e) {
      // Only DbInitException is wrapped, with the volume name; the unsupported-version exception
      // thrown above passes through as it is.
      throw new MigrationNamespaceMetadataException(volumeName, e);
    }
  }

  /**
   * Order matters here. The sequence and the old inodes are set up before any node is written, and
   * the operation logs are copied next. Then the tree is written from the root down, and only then
   * are the roots restored, usage recalculated and fragments that lost deleted nodes persisted
   * again.
   */
  void migrateMetadata(
      DirectoryNamespace namespace,
      String volumeName,
      MetadataSnapshot clientConfig,
      long rootInode)
      throws MigrationNamespaceMetadataException {
    try {
      // Opening can throw DbInitException, which the outer try catches; the inner finally only
      // shuts down a repository that was opened.
      var oldMetadataRepository =
          new OldMetadataRepository(
              AppDirs.getDbDir(), namespace.getNamespaceId(), namespace.getSyncKey());
      try {
        // A null path means the namespace has no old DB: nothing is migrated and no MIGRATING
        // state is set, but the repository is still shut down.
        if (oldMetadataRepository.getRepositoryPath() != null) {
          var msg = "Migrating metadata for volume '%s'".formatted(volumeName);
          ClientEventHooks.getInstance().onMigrationStep(MigrationStep.METADATA, msg);
          // Set here rather than by the caller, so it appears only when there is something to
          // migrate; migrateOnOpen removes it on success or replaces it with ERROR.
          MigrationTracker.volumeStates.put(namespace.getNamespaceId(), MigrationState.MIGRATING);

          Loggers.systemLogger.info(
              "[MIGRATION] Migrating old metadata DB for {} ({})...",
              namespace.getNamespaceId(),
              volumeName);

          Loggers.systemLogger.info("[MIGRATION] - initializing namespace next inode number...");
          namespace.restoreSequence(clientConfig);
          // The inodes of the old DB are taken too, so no new node is given one of them.
          try (var oldInodes = oldMetadataRepository.listInodes()) {
            // The try-with-resources closes the inode iterator even if setVersion throws.
            while (oldInodes.hasNext()) {
              namespace.setVersion(oldInodes.next());
            }
          }

          Loggers.systemLogger.info(
              "[MIGRATION] - migrating old metadata DB live fragment operations...");
          // Both operation logs are copied before any node is written, each record saved on its
          // own rather than in a batch, and all of them typed LIVE.
          migrateFragmentOperations(oldMetadataRepository, namespace);

          Loggers.systemLogger.info(
              "[MIGRATION] - migrating old metadata DB live node operations...");
          migrateNodeOperations(oldMetadataRepository, namespace);

          Loggers.systemLogger.info("[MIGRATION] - migrating old metadata DB nodes...");
          // Two lookups are needed: the inode gives the pair, and the pair's Nitrite id gives the
          // stored node. A miss at either step aborts the whole migration, unlike a missing child,
          // which is skipped.
          var rootPair = oldMetadataRepository.getInodeNitriteIdPair(rootInode);
          if (rootPair == null) {
            Loggers.systemLogger.error(
                "[MIGRATION] -- could not find NS root pair {} in old metadata DB for {} ({})",
                rootInode,
                namespace.getNamespaceId(),
                volumeName);
            throw new MigrationNamespaceMetadataException(
                volumeName, "could not find NS root pair in old metadata DB");
          }

          var rootOldNode = oldMetadataRepository.getNodeMetadata(rootPair.getNitriteId());
          if (rootOldNode == null) {
            Loggers.systemLogger.error(
                "[MIGRATION] -- could not find NS root node {} (id = {}) in old metadata DB for {}"
                    + " ({})",
                rootPair.getInode(),
                rootPair.getNitriteId().asString(),
                namespace.getNamespaceId(),
                volumeName);
            throw new MigrationNamespaceMetadataException(
                volumeName, "could not find NS root node in old metadata DB");
          }

          // The root has no parent to resolve against, so its path is its name under "/"; children
          // build their paths from this one.
          rootOldNode.setPath(FileNode.resolvePath("/", rootOldNode.getName()));
          // With no belonging fragment, the root's children take their key only from the root's
          // own fragment index, as updateBelongingFragmentKey works it out.
          rootOldNode.setBelongingFragmentKey(null);

          // Insertion order with no duplicates: a fragment that lost several deleted nodes is
          // persisted once, in the order it was first met.
          Set<String> deletedFragmentsToTrash = new LinkedHashSet<>();
          // A null parent makes attachNode only register and save the root, with no parent to
          // link.
          var rootNode =
              migrateNode(
                  oldMetadataRepository, namespace, deletedFragmentsToTrash, rootOldNode, null);
          // Comes after the root is written, because the extra directory's inode is derived from
          // the migrated root's inode.
          createRootDirectory(rootNode, namespace);
          // Recurses depth-first, so each node is written before its children and the parent
          // FileNode they attach to already exists.
          migrateChildren(
              oldMetadataRepository,
              namespace,
              volumeName,
              deletedFragmentsToTrash,
              rootOldNode,
              rootNode);

          namespace.getMetadataStore().restoreNamespaceRoots(rootInode);
          namespace.getMetadataStore().finishRoots();
          namespace.getMetadataStore().markStartupFinished();
          // Recalculated only after the roots are finished and startup is marked done, from the
          // store's fragments grouped by type.
          usageTracker.recalculate(
              namespace, namespace.getMetadataStore().getFragmentIndex().getFragmentsByType());

          // A fragment that held a deleted node lost it to the trash: it is marked dirty and
          // stored, so it is serialized and uploaded again without that node.
          for (String fragmentKey : deletedFragmentsToTrash) {
            namespace.getMetadataStore().persistFragment(
                namespace.getMetadataStore().getRepository().getFragment(fragmentKey));
          }
        }
      } finally {
        // Runs on success, on failure and in the nothing-to-migrate case alike.
        oldMetadataRepository.shutDown();
      }
    } catch (DbInitException e) {
      // Covers failures both while opening the old DB and during the steps above.
      throw new MigrationNamespaceMetadataException(volumeName, e);
    }
  }

  /**
   * Backs up the old DB from the DB directory into the backup directory. An IOException is logged
   * and wrapped with the volume name, which migrateOnOpen turns into an ERROR state.
   */
  void backupMetadataRepository(DirectoryNamespace namespace, String volumeName)
      throws MigrationNamespaceMetadataException {
    try {
      OldMetadataRepository.backupRepositoryIfNeeded(
          AppDirs.getDbDir(), AppDirs.getDbBackupDir(), namespace.getNamespaceId());
    } catch (IOException e) {
      Loggers.systemLogger.error(
          "[MIGRATION] Could not backup metadata DB after migration for {} ({})",
          namespace.getNamespaceId(),
          volumeName,
          e);
      throw new MigrationNamespaceMetadataException(volumeName, e);
    }
  }

  /**
   * Walks the old tree depth-first, so recursion depth equals the tree's depth. A child whose
   * metadata is missing is logged and skipped together with its whole subtree, and the walk goes
   * on with its siblings.
   */
  private static void migrateChildren(
      OldMetadataRepository oldMetadataRepository,
      DirectoryNamespace namespace,
      String volumeName,
      Set<String> deletedFragmentsToTrash,
      OldNodeMetadata oldParentNode,
      FileNode parent) {
    // Children come in the key order of whichever map getChildrenForMigration picked.
    for (var childPair : getChildrenForMigration(oldParentNode).values()) {
      var child = oldMetadataRepository.getNodeMetadata(childPair.getNitriteId());
      if (child == null) {
        Loggers.systemLogger.error(
            "[MIGRATION] -- could not find node {} (id = {}, parent = {}) in old metadata DB for {}"
                + " ({})",
            childPair.getInode(),
            childPair.getNitriteId().asString(),
            oldParentNode.getName(),
            namespace.getNamespaceId(),
            volumeName);
        continue;
      }

      // Uses the old parent's path, which was set before that parent was migrated, so paths build
      // top-down from the root's.
      child.setPath(FileNode.resolvePath(oldParentNode.getPath(), child.getName()));
      // Must run before migrateNode, which reads the belonging key of a deleted node to know which
      // fragment to persist again.
      updateBelongingFragmentKey(child, oldParentNode);

      var childNode =
          migrateNode(
              oldMetadataRepository, namespace, deletedFragmentsToTrash, child, parent);
      migrateChildren(
          oldMetadataRepository,
          namespace,
          volumeName,
          deletedFragmentsToTrash,
          child,
          childNode);
    }

    // Checked once every child has been attached; a flagged parent is logged and saved again
    // outside any batch.
    if (parent.hasBrokenFragmentRange()) {
      Loggers.systemLogger.warn(
          "[MIGRATION] -- fixed incorrect fragment range for node {} ({}) in old metadata DB for {}"
              + " ({})",
          parent.getInode(),
          parent.getName(),
          namespace.getNamespaceId(),
          volumeName);
      namespace.getMetadataStore().getRepository().saveNode(parent);
    }
  }

  /**
   * The key of the fragment holding a child follows three cases. A deleted parent gives null, and
   * a parent that is not a fragment passes on its own belonging key. A fragment parent yields the
   * key formatted from its inode and the index entry for the child's name, or null when that name
   * has no entry.
   */
  private static void updateBelongingFragmentKey(
      OldNodeMetadata child, OldNodeMetadata parentOldNode) {
    String belongingFragmentKey;
    if (parentOldNode.getDtime() != 0) {
      // Do not care about child nodes which were deleted in parent
      belongingFragmentKey = null;
    } else {
      if (!parentOldNode.isFragment()) {
        belongingFragmentKey = parentOldNode.getBelongingFragmentKey();
      } else {
        var pair = parentOldNode.getFragmentIndexByChildNameForRead(child.getName());
        if (pair != null) {
          belongingFragmentKey = DirectoryMetadataCodec.formatKey(parentOldNode.getInode(), pair);
        } else {
          belongingFragmentKey = null;
        }
      }
    }

    child.setBelongingFragmentKey(belongingFragmentKey);
  }

  /**
   * A live node (dtime 0) is written as it is, along with its fragments. For a deleted node, each
   * of its fragments is logged as a LIVE DELETE and detached from its parent fragment, and
   * NodeMigration then sends the node to the trash. Either way, all writes for the node go into
   * one batch that is committed at the end.
   */
  private static FileNode migrateNode(
      OldMetadataRepository oldMetadataRepository,
      DirectoryNamespace namespace,
      Set<String> deletedFragmentsToTrash,
      OldNodeMetadata oldNode,
      FileNode parent) {
    // Node was not deleted: migrate it as is
    if (oldNode.getDtime() == 0) {
      // Fragments, the node, its inode key pair and the updated parent share this batch, so they
      // are committed together.
      var batch = namespace.getMetadataStore().getRepository().createWriteBatch();
      var oldFragments = oldNode.getFragments();
      if (oldFragments != null) {
        for (var oldFragment : oldFragments.values()) {
          var newFragment = oldFragment.toNewFragment();
          namespace.getMetadataStore().getRepository().saveFragment(newFragment, batch);
        }
      }

      // The path is copied over explicitly from the old node, where the caller set it just before.
      var newNode = oldNode.toNewNode(namespace);
      newNode.setPath(oldNode.getPath());
      attachNode(newNode, parent, namespace, batch);

      batch.commit();
      return newNode;
    }

    // Recorded even when the node owns no fragments, since the fragment holding it still changes.
    if (oldNode.getBelongingFragmentKey() != null) {
      deletedFragmentsToTrash.add(oldNode.getBelongingFragmentKey());
    }

    // NodeMigration fills this list with folder handles; the finally unlocks them even when the
    // migration throws.
    var trashedFragmentAllocations = new ArrayList<FolderHandle>();
    try {
      // In case, trashed node is related to fragment
      // we send its live fragments to the trash
      var batch = namespace.getMetadataStore().getRepository().createWriteBatch();

      var oldFragments = oldNode.getFragments();
      if (oldFragments != null) {
        Loggers.systemLogger.info(
            "[MIGRATION] -- sending deleted fragment root to trash [name = '{}', inode = {}]",
            oldNode.getName(),
            oldNode.getInode());

        // Caches each parent fragment, so siblings with the same parent are removed from one
        // instance and that parent is written once. computeIfAbsent stores no mapping when the
        // lookup returns null, so a missing parent is looked up again for each child.
        Map<String, Fragment> touchedParentFragments = new LinkedHashMap<>();

        // Sending deleted fragment root to trash
        for (var oldFragment : oldFragments.values()) {
          // Adding fragment deletion to removed fragment operation log
          var trashedFragmentOp =
              new FragmentOperation(
                  oldFragment.getKey(),
                  oldFragment.getPath(),
                  FragmentOperationType.DELETE,
                  oldFragment.getCloudVersion(),
                  System.currentTimeMillis(),
                  FragmentType.LIVE,
                  null);
          Loggers.systemLogger.info(
              "[MIGRATION] --- adding LIVE fragment DELETE operation {}", trashedFragmentOp.getKey());
          namespace.getMetadataStore().getRepository().putFragmentOperation(trashedFragmentOp, batch);

          if (oldFragment.getParentKey() != null) {
            var parentFragment =
                touchedParentFragments.computeIfAbsent(
                    oldFragment.getParentKey(),
                    key -> namespace.getMetadataStore().getRepository().getFragment(key));
            // The parent fragment may be missing from the repository
            if (parentFragment != null) {
              // Deleting child relation
              parentFragment.removeChildKey(oldFragment.getKey());
            }
          }
        }

        // Parents are written only after every child key has been removed.
        for (var parentFragment : touchedParentFragments.values()) {
          namespace.getMetadataStore().getRepository().updateFragment(parentFragment, batch);
        }
      }

      // Converts the deleted node into the trash, and the log line below records both its old and
      // its new name and inode. The caller still migrates its children and attaches them under
      // this new node.
      var newNode = NodeMigration.migrateNode(oldNode, namespace, batch, trashedFragmentAllocations);

      Loggers.systemLogger.info(
          "[MIGRATION] -- sent deleted {} to trash [oldName='{}', newName='{}', oldInode={},"
              + " newInode={}]",
          newNode.getType(),
          oldNode.getName(),
          newNode.getName(),
          oldNode.getInode(),
          newNode.getInode());

      batch.commit();
      return newNode;
    } finally {
      namespace.getMetadataStore().unlockNodeMetadataList(trashedFragmentAllocations);
    }
  }

  /**
   * A non-container has no children to walk; a container prefers its old children map when one is
   * set, and otherwise uses its current one.
   */
  private static NavigableMap<String, OldInodeNitriteIdPair> getChildrenForMigration(
      OldNodeMetadata oldParentNode) {
    NavigableMap<String, OldInodeNitriteIdPair> children;
    if (oldParentNode.isContainer()) {
      if (oldParentNode.getOldChildren() != null) {
        children = oldParentNode.getOldChildren();
      } else {
        children = oldParentNode.getChildren();
      }
    } else {
      children = Collections.emptyNavigableMap();
    }
    return children;
  }

  /**
   * Writes an extra directory node with a root fragment of its own; it takes the root's name and
   * type, and its inode is derived from the root's by TrashInodes.derive.
   */
  private static void createRootDirectory(FileNode rootNode, DirectoryNamespace namespace) {
    // 16895 is the directory mode 040777
    var dummyRootDirectory =
        namespace
            .getMetadataStore()
            .createNodeInstance(
                TrashInodes.derive(rootNode.getInode()),
                rootNode.getName(),
                rootNode.getType(),
                16895L,
                Time.currentMonotonicMillis(),
                null,
                (short) -1);

    // The fragment with a null key is marked as created locally and loaded before it is stored.
    var dummyRootFragment = dummyRootDirectory.createRootFragment((String) null);
    dummyRootFragment.setCreatedLocally(true);
    dummyRootFragment.setDownloaded(true);

    // The inode key pair, the node and the fragment go into one batch, so the directory is never
    // stored without its fragment.
    var batch = namespace.getMetadataStore().getRepository().createWriteBatch();
    namespace.getMetadataStore().getRepository().putInodeKeyPair(dummyRootDirectory.getEntry(), batch);
    namespace.getMetadataStore().getRepository().saveNode(dummyRootDirectory, batch);
    namespace.getMetadataStore().getRepository().saveFragment(dummyRootFragment, batch);

    batch.commit();
  }

  /**
   * Links a node under its parent and writes both into the caller's batch; the batch is not
   * committed here.
   */
  private static void attachNode(
      FileNode node, FileNode parent, DirectoryNamespace namespace, BatchWriter batchWriter) {
    if (parent != null) {
      node.setParent(parent.getEntry());
      // The parent's metadata lock covers only the child insertion and the parent write, and the
      // finally releases it even if either throws.
      var folderHandle = namespace.getMetadataStore().lockNodeMetadata(parent);
      try {
        parent.addChild(node.getName(), node.getEntry(), false, folderHandle);
        namespace.getMetadataStore().getRepository().writeNode(parent, batchWriter);
      } finally {
        namespace.getMetadataStore().unlockNodeMetadata(folderHandle);
      }
    }
    namespace.getMetadataStore().getRepository().putInodeKeyPair(node.getEntry(), batchWriter);
    namespace.getMetadataStore().getRepository().saveNode(node, batchWriter);
  }

  /**
   * Each old fragment operation is converted as LIVE and saved on its own, outside any batch;
   * try-with-resources closes the iterator.
   */
  private static void migrateFragmentOperations(
      OldMetadataRepository oldMetadataRepository,
      DirectoryNamespace namespace) {
    try (var fragmentOperationIterator = oldMetadataRepository.listFragmentOperations()) {
      while (fragmentOperationIterator.hasNext()) {
        var fragmentOperation = fragmentOperationIterator.next();
        var newFragmentOperation = fragmentOperation.toNewOperation(FragmentType.LIVE);
        namespace.getMetadataStore().getRepository().putFragmentOperation(newFragmentOperation);
      }
    }
  }

  /**
   * Same pattern as migrateFragmentOperations, applied to the node operation log.
   */
  private static void migrateNodeOperations(
      OldMetadataRepository oldMetadataRepository, DirectoryNamespace namespace) {
    try (var nodeOperationIterator = oldMetadataRepository.listNodeOperations()) {
      while (nodeOperationIterator.hasNext()) {
        var nodeOperation = nodeOperationIterator.next();
        var newNodeOperation = nodeOperation.toNewOperation(FragmentType.LIVE);
        namespace.getMetadataStore().getRepository().putNodeOperation(newNodeOperation);
      }
    }
  }
}
