/*
 * Keeps the per-file version history of the metadata store: it decides when a write starts a new
 * version, moves a version from one node onto another, trims versions past the volume's limit, and
 * lists versions for display. setDependencies must run first, because the paths that consult the
 * volume or the namespace counter dereference the two fields it sets. Work on a node happens under
 * that node's lock. mergeVersions holds the parent's lock and calls restoreVersion, which takes
 * the same monitor again; Java's reentrant synchronized allows this. Replaced blocks parked by
 * storeReplBlocks are consumed by restoreVersion through takeReplBlocks and reported as deletable
 * in the VersionMergeResult.
 */
package io.zalnetia;

import io.zalnetia.client.model.TrashRetentionPolicy;
import io.zalnetia.client.model.BucketVersioningState;
import io.zalnetia.client.model.VersioningConfiguration;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.rollback.RollbackEvents;
import io.zalnetia.core.general.volumes.VolumeManager;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.VersionInfo;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileVersionManager {

  private DirectoryService directoryService;
  private VolumeManager volumes;

  /**
   * Must be called before the other instance methods; until then both fields are null.
   */
  public void setDependencies(DirectoryService directoryService, VolumeManager volumes) {
    this.directoryService = directoryService;
    this.volumes = volumes;
  }

  /**
   * Gets the version of the file (Update the version if needed)
   *
   * @param fileNode FileNode object of the file to get the version for.
   * @param fileSize Size of the file.
   * @param failOnError Whether to check first if the versioning state can be set (an S3 write).
   * @return long value for the version of the provided file.
   */
  public long computeFileSize(FileNode fileNode, long fileSize, boolean failOnError) {
    // The decide-and-update step runs under the node lock. For names ending in .xls or .ppt,
    // shouldCreateVersion is not called, so its stamping of a first version time does not happen
    // either.
    synchronized (fileNode.lock) {
      if (fileNode.getName().endsWith(".xls") || fileNode.getName().endsWith(".ppt")) {
        // these file types keep their current version
        return fileNode.getVersionStore().getCurrentVersion().getVersionNumber();
      } else if (shouldCreateVersion(fileNode, fileSize, failOnError)) {
        // A new version is marked by recording the namespace's current counter and the size; the
        // returned number is read after this update.
        final long fileSequence = directoryService.getCurrentCounter(fileNode.getNamespace());
        fileNode.setLastVersionCounter(fileSequence, fileSize);
      }
      return fileNode.getVersionStore().getCurrentVersion().getVersionNumber();
    }
  }

  /**
   * Moves the current version of the older node onto the parent node, versioning the current state
   * of the parent first if needed.
   */
  public VersionMergeResult mergeVersions(
      VersioningConfiguration conf, FileNode olderNode, FileNode olderPartent, boolean setInFront, boolean part) {
    try {
    VersionMergeResult result;
    synchronized (olderPartent.lock) {
      // Both counters are read before either node changes, so the max taken later reflects the
      // state on entry.
      final long olderCounter = olderNode.getVersionStore().getCounters().getCounter();
      final long parentCounter = olderPartent.getVersionStore().getCounters().getCounter();
      final FileVersion olderVersion = olderNode.getVersionStore().getCurrentVersion();
      final Map<Integer, BlockMetadata> old_updatedBlocks =
          olderVersion.getFragments();

      // The moved version leaves the older node here; its fragment map is kept and later installed
      // on the parent.
      olderNode.removeVersion(olderVersion);

      // drop blocks from older versions of the node that the moved version holds
      for (FileVersion version :
          olderNode.getVersionsFor(olderVersion.getInode())) {
        // Any other version of the same inode that holds a block at the same index and generation
        // loses that entry, so only the moved version holds the block. Example: moved fragments
        // {2: gen 7} and an older version with {2: gen 7, 3: gen 4}; the older version keeps only
        // {3: gen 4}.
        old_updatedBlocks.forEach(
            (index, block) -> {
              BlockMetadata updated = version.getFragments().get(index);
              if (updated != null) {
                if (updated.getGeneration() == block.getGeneration()) {
                  version.getFragments().remove(index);
                }
              }
            });
      }

      FileVersion currentParentVersion = null;
      VersionMergeResult deleted = new VersionMergeResult();
      // If the parent is due for a new version, its current version stays as history and only its
      // version time is refreshed. Otherwise the current version is discarded and the moved one
      // replaces it.
      if (shouldCreateVersion(
          olderPartent, olderPartent.getVersionStore().getCurrentVersion().getSize(), false)) {
        // just set last version time to now and do nothing more
        olderPartent
            .getVersionStore()
            .setLastVersionTime(System.currentTimeMillis());
      } else {
        currentParentVersion = olderPartent.getVersionStore().getCurrentVersion();
        final Map<Integer, BlockMetadata> parentVersion_updatedBlocks =
            currentParentVersion.getFragments();
        olderPartent.removeVersion(currentParentVersion);

        // Every block still held by another parent version of the same inode is collected, so that
        // block is not reported as deletable.
        final Set<BlockMetadata> newerVersions =
            Arrays.stream(
                    olderPartent.getVersionsFor(currentParentVersion.getInode()))
                .map(FileVersion::getFragments)
                .map(Map::values)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // The discarded version's blocks that no other version uses become the deleted set for its
        // inode, with no size and the last flag false.
        final Set<BlockCost> blocks =
            parentVersion_updatedBlocks.entrySet().stream()
                .filter(block -> !newerVersions.contains(block.getValue()))
                .map(block -> new BlockCost(block.getKey(), block.getValue(), null, false))
                .collect(Collectors.toSet());
        final Map<Long, Set<BlockCost>> versionBlocks = new ConcurrentHashMap<>();
        versionBlocks.put(currentParentVersion.getInodeNumber(), blocks);

        deleted.setBlocksByFile(versionBlocks);

        Map<Long, List<Long>> deletedVersions = new HashMap<>();
        List<Long> parentDeletedVersions =
            deletedVersions.computeIfAbsent(
                currentParentVersion.getInodeNumber(), aLong -> new LinkedList<>());
        parentDeletedVersions.add(currentParentVersion.getVersionNumber());
        deleted.setVersionsByFile(deletedVersions);
      }

      // put the older version on top as the current version of the parent
      olderPartent.setVersionState(olderVersion, old_updatedBlocks);
      // keep the larger of both counters
      olderPartent
          .getVersionStore()
          .setCounter(Math.max(olderCounter, parentCounter));

      final VersionMergeResult tmpMergeResult = new VersionMergeResult();
      // The cost is computed with currentParentVersion, which stays null when the parent's old
      // current version was kept.
      ByteCounts versionCost =
          VersionCostCalc.computeCostForVersion(conf, olderPartent, currentParentVersion);

      final long costAdded = versionCost.getAdded();
      final long costDeleted = versionCost.getRemoved();

      // With setInFront, the parent is also trimmed to the volume's maximum through
      // restoreVersion; otherwise an empty result collects the merge data.
      if (setInFront) {
        result = restoreVersion(olderPartent, part);
      } else {
        result = tmpMergeResult;
      }
      result.addBytes(costAdded);
      // The elapsed slot carries the removed byte count from the cost calculation.
      result.setElapsed(costDeleted);
      // put replaces rather than merges, so an entry restoreVersion made for the discarded
      // version's inode is overwritten by that version's set.
      for (Entry<Long, Set<BlockCost>> entry :
          deleted.getBlocksByFile().entrySet()) {
        result.getBlocksByFile().put(entry.getKey(), entry.getValue());
      }
      for (Entry<Long, List<Long>> entry :
          deleted.getVersionsByFile().entrySet()) {
        result.getVersionsByFile().put(entry.getKey(), entry.getValue());
      }

      final Map<Long, List<Long>> versionsByFile = result.getVersionsByFile();

      // Rollback events are pruned only when some version number was recorded as deleted.
      if (!versionsByFile.isEmpty()) {
        RollbackEvents.pruneVersionEvents(olderPartent, versionsByFile);
      }

      recordVersionHistory(
          olderNode,
          olderVersion,
          olderPartent,
          versionsByFile);
    }

    return result;
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Persists a VERSION node operation. The older node's record gains the moved version. When
   * versions were deleted, the parent's record gains every deleted (inode, version) pair. An
   * operation already stored for a node is extended rather than replaced.
   */
  private void recordVersionHistory(
      FileNode olderNode,
      FileVersion olderVersion,
      FileNode olderPartent,
      Map<Long, List<Long>> versionsByFile) {
    final RocksDbMetadataRepository olderNodeRepository =
        olderNode.getNamespace().getMetadataStore().getRepository();
    NodeOperation olderNodeOperation = olderNodeRepository.getNodeOperation(olderNode.getNodeId());
    // A new operation is built only when none is stored for the node; its flags and counters start
    // at false, null and 0.
    if (olderNodeOperation == null) {
      olderNodeOperation =
          new NodeOperation(
              olderNode.getNodeId(),
              olderNode.getInode(),
              olderNode.getDbPointer(),
              NodeOperationType.VERSION,
              olderNode.getCloudVersion(),
              System.currentTimeMillis(),
              false,
              false,
              false,
              null,
              false,
              0,
              FragmentType.LIVE);
    }

    olderNodeOperation.addVersionDeleted(
        new VersionInfo(olderVersion.getInodeNumber(), olderVersion.getVersionNumber()));

    olderNodeRepository.putNodeOperation(olderNodeOperation);

    // persist history of this event
    if (!versionsByFile.isEmpty()) {
      final RocksDbMetadataRepository parentNodeRepository =
          olderPartent.getNamespace().getMetadataStore().getRepository();
      NodeOperation parentNodeOperation =
          parentNodeRepository.getNodeOperation(olderPartent.getNodeId());
      if (parentNodeOperation == null) {
        parentNodeOperation =
            new NodeOperation(
                olderPartent.getNodeId(),
                olderPartent.getInode(),
                olderPartent.getDbPointer(),
                NodeOperationType.VERSION,
                olderPartent.getCloudVersion(),
                System.currentTimeMillis(),
                false,
                false,
                false,
                null,
                false,
                0,
                FragmentType.LIVE);
      }
      // Example: {inode 12: [3, 5]} adds two entries, (12, 3) and (12, 5).
      for (Entry<Long, List<Long>> entry : versionsByFile.entrySet()) {
        for (Long versionNumber : entry.getValue()) {
          parentNodeOperation.addVersionDeleted(
              new VersionInfo(entry.getKey(), versionNumber));
        }
      }
      parentNodeRepository.putNodeOperation(parentNodeOperation);
    }
  }

  /** Prunes the versions marking them as deleted but not removing them. */
  public void pruneVersions(FileNode node, FileSystemCore fs) {
    // Nothing happens unless the volume's trash settings apply to versions and a version limit is
    // set; -1 turns the limit off here.
    final Volume volume = volumes.getVolumeByMetadata(node);
    if (!volume.getTrashConf().isApplyToVersions()) {
      return;
    }
    final int maxVersions = volume.getVersioningConf().getMaxVersions();
    if (maxVersions == -1) {
      return;
    }
    synchronized (node.lock) {
      List<FileVersion> versions = node.getFileVersions();
      int countDeleted = 0;
      // Versions past the limit are visited from the end of the list. countDeleted counts both
      // already-trashed and newly updated versions, so each pass moves one index toward the front.
      // Example: with 6 versions and maxVersions 4, indexes 5 and 4 are handled, and then 6 - 2 =
      // 4 ends the loop.
      while (versions.size() - countDeleted > maxVersions) {
        int idx = versions.size() - countDeleted - 1;
        FileVersion version = versions.get(idx);


        if (version.getTrashTime() > 0) {
          // already in trash
          countDeleted++;
          continue;
        }

        // The count and both fragment views are taken before updateVersion changes the version, so
        // applyVersionChange sees the state both before and after.
        final int versionCounter = node.getVersionStore().getVersionCount();
        final Map<Integer, BlockMetadata> oldFragments =
            version.getFragments(true);
        final Map<Integer, BlockMetadata> newFragments =
            version.getFragments();
        node.updateVersion(version, System.currentTimeMillis(), false);

        VersionCostCalc.applyVersionChange(versionCounter, idx, node, version, fs, oldFragments, newFragments);
        countDeleted++;
      }
    }
  }

  /**
   * Drops the versions beyond the allowed maximum and, if no live version is left, restores the
   * last dropped live version as the current state of the file.
   *
   * @param fileNode The file node.
   * @param part Whether to mark versions as deleted (true) or permanently removed (false).
   */
  public VersionMergeResult restoreVersion(FileNode fileNode, boolean part) {
    final Volume volume = volumes.getVolumeByMetadata(fileNode);
    boolean restored = false;
    VersionMergeResult result;
    synchronized (fileNode.lock) {
      Map<Long, Set<BlockCost>> blocksByFile = new HashMap<>();
      Map<Long, List<Long>> versionsByFile = new HashMap<>();
      final List<FileVersion> versions = fileNode.getFileVersions();
      final Collection<Inode> versionInodes = fileNode.getVersionStore().getInodes();
      // The replaced blocks parked for each inode of the node are taken out of the repository
      // here, so each is reported at most once. They enter with no size and the last flag false.
      for (Inode stored : versionInodes) {
        final EntryList repBlocks = takeReplBlocks(fileNode.getNamespace().getNamespaceId(), stored.getInode());
        if (repBlocks == null) {
          continue;
        }
        List<BlockCost> fragments =
            repBlocks.getEntries().stream()
                .map(blk -> new BlockCost(blk.getIndex(), blk.getMetadata(), null, false))
                .toList();
        Set<BlockCost> blocks =
            blocksByFile.computeIfAbsent(stored.getInode(), aLong -> new HashSet<>());
        blocks.addAll(fragments);
      }

      // clean up in case handle more versions than allowedVersions.
      final int maxVersions = volume.getVersioningConf().getMaxVersions();
      int countDeleted = 0;

      FileVersion lastVersion = null;
      Map<Integer, BlockMetadata> fragments = new HashMap<>();
      // The walk starts at the end of the list and moves toward the front until only maxVersions
      // remain; -1 skips trimming.
      if (maxVersions != -1) {
        while (versions.size() - countDeleted > maxVersions) {
          final FileVersion version = versions.get(versions.size() - countDeleted - 1);
          // lastVersion ends as the last live version visited, which is the one with the lowest
          // index among those past the limit. It is the candidate for restoring later.
          if (!version.isDeleted()) {
            lastVersion = version;
            fragments = version.getFragments();
          }
          final long fileSize = version.getSize();
          final int blockCount = BlockMath.blockCountFor(fileSize);
          // Trashed versions count toward the limit but add no blocks.
          if (version.getTrashTime() > 0) {
            // already in trash
            countDeleted++;
            continue;
          }
          // Each block gets its size within the file from its index, the block count, the file
          // size and the chunk size; the part flag goes into the entry.
          final List<BlockCost> blocks =
              version.getFragments().entrySet().stream()
                  .map(
                      e ->
                          new BlockCost(
                              e.getKey(),
                              e.getValue(),
                              BlockMath.blockSizeInSet(
                                  e.getKey(),
                                  e.getValue().getSize(),
                                  blockCount,
                                  fileSize,
                                  version.getChunkSize()),
                              part))
                  .toList();
          // Set.add keeps an existing equal element, so equal entries are removed first to let
          // these sized entries replace them.
          blocksByFile.compute(
              version.getInodeNumber(),
              (aLong, set) -> {
                if (set == null) {
                  return new HashSet<>(blocks);
                }
                blocks.forEach(set::remove);
                set.addAll(blocks);
                return set;
              });
          // With part, the version stays in the list, is updated with the current time, and
          // countDeleted advances. Without part, the version is removed and its number recorded
          // while countDeleted stays put, so the loop advances only as the list itself gets
          // shorter.
          if (part) {
            fileNode.updateVersion(version, System.currentTimeMillis(), false);
            restored = true;
            countDeleted++;
            continue;
          }
          fileNode.removeVersion(version);
          // Runs after removeVersion, so the version's inode can be re-added to the history when a
          // packed object still needs it.
          keepInodeOfPackedObject(fileNode, version, blocks.stream().map(b -> b.getBlockMetadata()));
          List<Long> fileVersions =
              versionsByFile.computeIfAbsent(version.getInodeNumber(), aLong -> new LinkedList<>());
          fileVersions.add(version.getVersionNumber());
        }
      }

      // A block stays deletable only if no remaining version holds it at the same index and
      // generation. The exception is a trashed version, which does not protect an entry whose
      // isSuperseded is true. hasLatest records whether any non-deleted version is left.
      boolean hasLatest = false;
      // drop blocks that are still referenced by the remaining versions.
      for (FileVersion fileVersion : versions) {
        if (!hasLatest && !fileVersion.isDeleted()) {
          hasLatest = true;
        }
        Set<BlockCost> entries = blocksByFile.get(fileVersion.getInodeNumber());
        if (entries == null) {
          continue;
        }
        final boolean deleted = fileVersion.getTrashTime() > 0;
        entries.removeIf(
            aLong -> {
              boolean current =
                  fileVersion.getFragments().get(aLong.getIndex()) != null
                      && fileVersion
                              .getFragments()
                              .get(aLong.getIndex())
                              .getGeneration()
                          == aLong.getBlockMetadata().getGeneration();
              boolean pruned = deleted && aLong.isSuperseded();
              return current && !pruned;
            });
        // Inodes left with nothing to delete are dropped from the map.
        if (entries.isEmpty()) {
          blocksByFile.remove(fileVersion.getInodeNumber());
        }
      }

      // If no live version is left, the last dropped live version becomes the current state again.
      // Its number and its blocks are therefore taken back out of the deletion maps first.
      if (!hasLatest && lastVersion != null) {
        final FileVersion version = lastVersion;
        final Map<Integer, BlockMetadata> metadata = fragments;
        final List<Long> fileVersions = versionsByFile.get(version.getInodeNumber());
        if (fileVersions != null) {
          fileVersions.removeIf(aLong -> aLong == version.getVersionNumber());
          if (fileVersions.isEmpty()) {
            versionsByFile.remove(version.getInodeNumber());
          }
        }
        final Set<BlockCost> blocks = blocksByFile.get(version.getInodeNumber());
        if (blocks != null) {
          blocks.removeIf(
              aLong ->
                  metadata.get(aLong.getIndex()) != null
                      && metadata.get(aLong.getIndex()).getGeneration()
                          == aLong.getBlockMetadata().getGeneration());
          if (blocks.isEmpty()) {
            blocksByFile.remove(version.getInodeNumber());
          }
        }
        fileNode.restoreVersionState(version, metadata);
        Loggers.systemLogger.info(
            "Restoring file version [name={} | inode={}] - Version={}",
            fileNode.getName(),
            fileNode.getInode(),
            version.getVersionNumber());
      }

      result = new VersionMergeResult();
      result.setVersionsByFile(versionsByFile);
      result.setBlocksByFile(blocksByFile);
      // restored is true only when at least one version was updated on the part path, not when a
      // version was restored above.
      result.setRestored(restored);
    }
    return result;
  }

  /** Returns the version infos of a fileNode. */
  public EntryCursor listVersions(FileNode fileNode) {
    // Non-trashed versions count against maxVersions, and those past it are left out; trashed ones
    // are always listed. Example: maxVersions 2 with [live, trashed, live, live] lists the first
    // three.
    final FileVersion current = fileNode.getVersionStore().getCurrentVersion();
    final List<FileVersion> versions = fileNode.getFileVersions();
    final EntryCursor trackedEntries = new EntryCursor();
    final Volume volume = volumes.getVolumeByMetadata(fileNode);
    final TrashRetentionPolicy retentionPolicy = volume.getTrashConf();
    final int maxVersions = volume.getVersioningConf().getMaxVersions();
    int versionCount = 0;
    for (FileVersion version : versions) {
      boolean deleted = version.getTrashTime() > 0;
      if (!deleted && maxVersions != -1 && versionCount >= maxVersions) {
        continue;
      }
      if (!deleted) {
        versionCount++;
      }
      // The path comes from the namespace at the version's sequence and falls back to "unknown"
      // when none is found.
      String path = fileNode.getNamespace().pathAt(version.getSequence());
      if (path == null) {
        path = "unknown";
      }
      final long trashTime = version.getTrashTime();
      Instant deletedPast = null;
      // The purge instant is the trash time plus the retention days that applied at that time; for
      // example, trashed at day 0 with 30 days gives day 30.
      if (trashTime > 0) {
        deletedPast =
            Instant.ofEpochMilli(trashTime)
                .plus(retentionPolicy.getRetentionDaysAt(trashTime), ChronoUnit.DAYS);
      }
      final TrackedEntry entry =
          new TrackedEntry(path, version.getOwner(), version.getSize(), trashTime, deletedPast);

      // is this the current version?
      if (version.getInodeNumber() == current.getInodeNumber()
          && version.getVersionNumber() == current.getVersionNumber()) {
        // The current version is matched on both inode number and version number.
        trackedEntries.add(entry, true);
        continue;
      }
      trackedEntries.add(entry, false);
    }
    return trackedEntries;
  }

  /**
   * Returns epoch millis for now minus the given days; 30 gives the instant 30 days ago.
   */
  public static long getRetentionCutoff(long maxRetentionDays) {
    return Instant.now().minus(maxRetentionDays, ChronoUnit.DAYS).toEpochMilli();
  }

  /**
   * Decides whether the next write should start a new version; the checks run in order and the
   * first match wins. Besides answering, it stamps the version time when none is set yet, so the
   * first write after versioning starts only records a time.
   */
  private boolean shouldCreateVersion(FileNode fileNode, long fileSize, boolean failOnError) {
    if (!fileNode.hasVersioning()) {
      // node keeps no version history
      return false;
    }
    final Volume volume = volumes.getVolumeByMetadata(fileNode);
    if (volume == null || !volume.getVersioningConf().isVersioningEnabled()) {
      return false;
    }
    final long lastModified = fileNode.getVersionStore().getLastVersionTime();
    // With failOnError, a node whose versioning state cannot be set gets no version, though its
    // time is still stamped if empty.
    if (failOnError && !ObjectVersionHelper.canSetVersioningState(fileNode, volume.getS3Conf())) {
      if (lastModified == 0) {
        fileNode.getVersionStore().setLastVersionTime(System.currentTimeMillis());
      }
      return false;
    }

    if (lastModified == 0) {
      // nothing has been changed yet. do not set new version, set time.
      fileNode.getVersionStore().setLastVersionTime(System.currentTimeMillis());
      return false;
    }
    // an S3 write under active bucket versioning makes a new version each time, whatever the wait
    if (failOnError && BucketVersioningState.ACTIVE == BucketVersioningState.fromValue(volume.getS3Conf().getBucketVersioningState())) {
      return true;
    }
    final long waitTime = volume.getVersioningConf().getNewVersionWaitTime();
    // A zero wait makes a version without the later checks.
    if (waitTime == 0) {
      return true;
    }

    // This is a reference comparison: it is true whenever the current version is not the very
    // object returned as latest.
    if (fileNode.getVersionStore().getCurrentVersion() != fileNode.getLatestVersion()) {
      // current version is not the latest one
      return true;
    }

    // The wait is in seconds. With a wait of 60, a last time of 1000000 and a now of 1045000,
    // 45000 < 60000 gives no version yet.
    long now = System.currentTimeMillis();

    // did the version counter increase (inside the inode database)?
    final long fileSequence = directoryService.getCurrentCounter(fileNode.getNamespace());
    // A namespace counter that has moved past the current version's sequence makes a version due.
    if (fileSequence != fileNode.getVersionStore().getCurrentVersion().getSequence()) {
      return true;
    }

    // no new version without a size or without changed fragments
    if (fileSize == 0
        || fileNode.getVersionStore().getCurrentVersion().getFragments().isEmpty()) {
      return false;
    }

    // does the last update have data for the version?
    if (fileNode.getVersionStore().getCurrentVersion().getSize() > 0
        && fileNode.getFileVersions().size() == 1) {
      // A current version with data that is still the only version is kept as a version straight
      // away.
      return true;
    }
    // is version wait time elapsed?
    return now - lastModified >= waitTime * 1000;
  }

  /**
   * Appends blocks to the list parked under the node id in the namespace's repository, for
   * restoreVersion to collect later. An empty map or an unknown namespace does nothing.
   */
  public void storeReplBlocks(
      String namespaceId, long node, Map<Integer, BlockMetadata> blocks) {
    if (blocks.isEmpty()) {
      return;
    }
    final DirectoryNamespace namespace = directoryService.getNamespace(namespaceId);
    if (namespace == null) {
      return;
    }
    RocksDbMetadataRepository repository = namespace.getMetadataStore().getRepository();
    // The interned string gives one monitor per node id, shared with takeReplBlocks, so an append
    // and a take on the same node do not interleave.
    synchronized (("replBlocks" + node).intern()) {
      // A missing list starts empty; existing entries are kept and added to.
      EntryList repBlocks =
          Objects.requireNonNullElse(repository.getReplacedBlock(node), new EntryList());
      for (Entry<Integer, BlockMetadata> block : blocks.entrySet()) {
        repBlocks.addEntry(new IndexedMetadata(block.getKey(), block.getValue()));
      }
      repository.putReplacedBlock(node, repBlocks);
    }
  }

  /**
   * Reads and deletes the parked list in one step under the same per-node monitor, so each list is
   * handed out at most once. Returns null when nothing is parked or the namespace is unknown.
   */
  public EntryList takeReplBlocks(String namespaceId, long node) {
    final DirectoryNamespace namespace = directoryService.getNamespace(namespaceId);
    if (namespace == null) {
      return null;
    }
    RocksDbMetadataRepository repository = namespace.getMetadataStore().getRepository();
    synchronized (("replBlocks" + node).intern()) {
      EntryList repBlocks = repository.getReplacedBlock(node);
      if (repBlocks != null) {
        repository.deleteReplacedBlock(node);
      }
      return repBlocks;
    }
  }

  /**
   * The files of an object packed for a block of a removed version's inode read it with that inode's key
   * (FileSystemCore.firstBlockKey): the inode stays in the node's history until the object goes (FragmentSerializer).
   */
  public static void keepInodeOfPackedObject(FileNode fileNode, FileVersion version, Stream<BlockMetadata> blocks) {
    // The blocks stream is consumed only when the inode is not already listed. The inode is added
    // when any block's aggregation key points to a version id of that same inode.
    if (fileNode.getVersionStore().findInode(version.getInodeNumber()) == null && blocks.anyMatch(b -> b.getAggregationKey() != null
        && BlockVersionId.parseVersionId(AggregationKey.parse(b.getAggregationKey()).getVersionId()).getInode() == version.getInodeNumber())) {
      fileNode.getVersionStore().getInodes().add(version.getInode());
    }
  }
}
