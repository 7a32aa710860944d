/*
 * Decides how to reconcile an existing file history with a remote one and, when needed, builds the
 * reconciled history. merge keys every version by id and version number and leaves out remote
 * versions named in the rollback hints. It then derives flags from which side holds the other's
 * first version and from the per-version values RollbackEvents collects for each node. Those flags
 * select, in a fixed order, a skipped decision, an empty one, or a fork of one side's history
 * through mergeTree or rebuildTree. Those forks drop unwanted versions and adjust sizes through
 * mergedSize; the WithRoot variants also set state 1 on one chosen version of the result.
 */
package io.zalnetia.core.directoryService.mergeUtils;

import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.VersionEntry;
import io.zalnetia.core.rocksdb.repository.metadata.VersionInfo;
import io.zalnetia.core.general.rollback.RollbackEvents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetadataMerger {
    /**
     * The existing history must hold at least one version, because getFirst throws
     * NoSuchElementException on an empty list. A remote history with no versions, or with all of
     * them in the hints, leaves file1MostRecent null, which turns off file1NewerKnown,
     * file2KnownDeletion and fileIdBased.
     */
    public static MergeDecision merge(FileNode existing, FileNode remote, List<VersionInfo> rollbackHints) {
        FileHistory file1History = existing.getHistory();
        FileHistory file2History = remote.getHistory();
        List<FileVersion> file1Versions = file1History.getVersions();
        List<FileVersion> file2Versions = file2History.getVersions();
        // The hints become a set for constant-time lookups, and duplicate hints collapse into one
        // entry.
        Set<VersionInfo> skipZeroSet = new HashSet<>(rollbackHints);

        // Separate the data to be used by the merge:
        //   1. zeroBytesSet = remote versions that are not in the skip set.
        //   2. zeroBytesMap = sizes of those remote versions.
        //   3. candidateForZeroedVersions = all versions of the existing history.
        Set<VersionInfo> zeroBytesSet = new HashSet<>();
        Map<VersionInfo, Long> zeroBytesMap = new HashMap<>();
        // A remote version listed in the hints goes into neither zeroBytesSet nor zeroBytesMap, so
        // it never counts as present on the remote side and its size is never used.
        for (FileVersion fileVersion : file2Versions) {
            VersionInfo zeroVersion = keyOf(fileVersion);
            if (!skipZeroSet.contains(zeroVersion)) {
                zeroBytesSet.add(zeroVersion);
                zeroBytesMap.put(zeroVersion, fileVersion.getSize());
            }
        }
        Set<VersionInfo> candidateForZeroedVersions = new HashSet<>();
        Map<VersionInfo, Long> file1SizeMap = new HashMap<>();
        for (FileVersion fileVersion : file1Versions) {
            VersionInfo potentialZero = keyOf(fileVersion);
            candidateForZeroedVersions.add(potentialZero);
            // If two existing versions share an id and version number, the later one's size wins
            // in file1SizeMap.
            file1SizeMap.put(potentialZero, fileVersion.getSize());
        }

        // Other base info usage:
        // file1KnownDeletion => the first existing version is not among the remote versions outside the skip set
        FileVersion file1KnownVersion = file1Versions.getFirst();
        VersionInfo file1KnownVersionInfo = keyOf(file1KnownVersion);
        // This compares whole FileVersion objects with equals rather than their keys, so the
        // outcome follows whatever FileVersion.equals checks.
        boolean file1KnownDeletion = file2Versions.stream()
                .filter(fv -> !skipZeroSet.contains(keyOf(fv)))
                .noneMatch(file1KnownVersion::equals);
        // file1MostRecent => first remote version outside the skip set
        FileVersion file1MostRecent = file2Versions.stream()
                .filter(fv -> !skipZeroSet.contains(keyOf(fv)))
                .findFirst().orElse(null);
        VersionInfo file1MostRecentInfo = file1MostRecent != null ? keyOf(file1MostRecent) : null;
        // True when the first usable remote version is not, by equals, in the existing list, so
        // the remote side holds a version the existing side lacks.
        boolean file1NewerKnown = file1MostRecent != null && file1Versions.stream().noneMatch(file1MostRecent::equals);
        Map<VersionInfo, Long> existingRootMetaVersionMap = RollbackEvents.collectVersionMap(existing);
        Map<VersionInfo, Long> remoteRootMetaVersionMap = RollbackEvents.collectVersionMap(remote);
        // file2KnownDeletion needs the existing side to hold that first remote version and the
        // remote's collected map to contain its key. remoteNewer needs the existing first version
        // to be present remotely and listed in the existing side's collected map.
        boolean file2KnownDeletion = file1MostRecentInfo != null && !file1NewerKnown && remoteRootMetaVersionMap.containsKey(file1MostRecentInfo);
        boolean remoteNewer = !file1KnownDeletion && existingRootMetaVersionMap.containsKey(file1KnownVersionInfo);
        // Matching id, version number and creation time with differing modification times marks
        // the two first versions as the same version changed apart.
        boolean fileIdBased = file1MostRecent != null && file1KnownVersion.getId() == file1MostRecent.getId()
                && file1KnownVersion.getVersion() == file1MostRecent.getVersion()
                && file1KnownVersion.getCreationTime() == file1MostRecent.getCreationTime()
                && file1KnownVersion.getModificationTime() != file1MostRecent.getModificationTime();
        // When the remote entries are strictly newer, the existing first version is treated as
        // still present remotely. Otherwise both remote-side flags are cleared and that version's
        // remote size is dropped, so later size merging leaves it alone.
        if (fileIdBased && hasNewerEntries(file1MostRecent, file1KnownVersion)) {
            file1KnownDeletion = false;
        } else if (fileIdBased) {
            file1NewerKnown = false;
            file2KnownDeletion = false;
            zeroBytesMap.remove(file1MostRecentInfo);
        }

        // Versions of the existing history, other than its first one, that are missing from the remote set above
        Set<VersionInfo> zeroedVersions = new HashSet<>();
        // The existing first version is never zeroed, even when absent remotely. The check uses
        // zeroBytesSet, so removing an entry from zeroBytesMap above does not zero it. Example:
        // existing [A, B, C] with usable remote [A, C] gives {B}.
        for (VersionInfo info : candidateForZeroedVersions) {
            if (!info.equals(file1KnownVersionInfo) && !zeroBytesSet.contains(info)) {
                zeroedVersions.add(info);
            }
        }

        // Choose the strategy (rebuild vs merge) from the flags computed above
        if (remoteNewer && file1NewerKnown) {
            // The branches are tried in order and the first match wins. Here the remote history is
            // forked, hinted versions are removed and sizes are checked against file1SizeMap; then
            // the version keyed like the existing first version gets state 1, even if both
            // deletion flags are also set.
            FileHistory newTree = mergeTreeWithRoot(file2History, file2Versions, skipZeroSet, file1KnownVersionInfo, file1SizeMap, remoteRootMetaVersionMap, existingRootMetaVersionMap);
            return MergeDecision.withMetadata(newTree);
        }
        // Not taken when the existing first version and the first usable remote version share a
        // key. The rebuild starts from the existing history and marks the first usable remote
        // version's key with state 1.
        if (remoteNewer && file2KnownDeletion && !file1KnownVersionInfo.equals(file1MostRecentInfo)) {
            FileHistory newTree = rebuildTreeWithRoot(file1History, file1Versions, zeroedVersions, file1MostRecentInfo, zeroBytesMap, existingRootMetaVersionMap, remoteRootMetaVersionMap);
            return MergeDecision.withMetadata(newTree);
        }
        // file2KnownDeletion can only be true with a non-null file1MostRecentInfo, so
        // rebuildTreeWithRoot gets a target in both rebuild branches.
        if (file1KnownDeletion && file2KnownDeletion) {
            FileHistory newTree = rebuildTreeWithRoot(file1History, file1Versions, zeroedVersions, file1MostRecentInfo, zeroBytesMap, existingRootMetaVersionMap, remoteRootMetaVersionMap);
            return MergeDecision.withMetadata(newTree);
        }
        if (file1KnownDeletion && file1NewerKnown) {
            // The existing first version is missing remotely and the remote has a version the
            // existing side lacks; no history is built.
            return MergeDecision.skipped();
        }
        if (!file1KnownDeletion && !remoteNewer && (file1NewerKnown || file2KnownDeletion)) {
            // Unlike the branches above, no version is given state 1.
            FileHistory newTree = mergeTree(file2History, file2Versions, skipZeroSet, file1SizeMap, remoteRootMetaVersionMap, existingRootMetaVersionMap);
            return MergeDecision.withMetadata(newTree);
        }
        // Nothing would change when no version is to be removed and no existing version's size,
        // merged with its remote size, comes out different; a null from mergedSize means keep.
        // Example: existing 10, remote 10 and both maps 0 give null, so no change.
        if (zeroedVersions.isEmpty() && !file1Versions.stream().anyMatch(fv -> {
            VersionInfo zeroCheckVersionInfo = keyOf(fv);
            Long remoteSize = zeroBytesMap.get(zeroCheckVersionInfo);
            if (remoteSize == null) return false;
            Long mergedVersionSize = mergedSize(
                    fv.getSize(),
                    remoteSize,
                    existingRootMetaVersionMap.getOrDefault(zeroCheckVersionInfo, 0L),
                    remoteRootMetaVersionMap.getOrDefault(zeroCheckVersionInfo, 0L));
            return mergedVersionSize != null && mergedVersionSize != fv.getSize();
        })) {
            return MergeDecision.empty();
        }
        // At least one version is zeroed or resized, so the existing history is forked and
        // adjusted without setting any root state.
        FileHistory newTree = rebuildTree(file1History, file1Versions, zeroedVersions, zeroBytesMap, existingRootMetaVersionMap, remoteRootMetaVersionMap);
        return MergeDecision.withMetadata(newTree);
    }

    /**
     * Runs mergeTree, then finds the version matching targetRoot's inode and file version in the
     * result; if none is found, no state is set.
     */
    private static FileHistory mergeTreeWithRoot(FileHistory source, List<FileVersion> sourceVersions, Set<VersionInfo> zeroedVersions, VersionInfo targetRoot, Map<VersionInfo, Long> fileSizeKnown, Map<VersionInfo, Long> zeroBytesKnown, Map<VersionInfo, Long> mergeSourceRootTree) {
        FileHistory merged = mergeTree(source, sourceVersions, zeroedVersions, fileSizeKnown, zeroBytesKnown, mergeSourceRootTree);
        FileVersion rootFile = merged.findVersion(targetRoot.getInode(), targetRoot.getFileVersion());
        if (rootFile != null) {
            merged.setVersionState(rootFile, 1);
        }
        return merged;
    }

    private static FileHistory rebuildTreeWithRoot(FileHistory source, List<FileVersion> potentialZeroVersions, Set<VersionInfo> zeroedVersions, VersionInfo targetRoot, Map<VersionInfo, Long> fileSizeKnown, Map<VersionInfo, Long> currentRootTree, Map<VersionInfo, Long> mergeSourceRootTree) {
        FileHistory merged = rebuildTree(source, potentialZeroVersions, zeroedVersions, fileSizeKnown, currentRootTree, mergeSourceRootTree);
        FileVersion rootFile = merged.findVersion(targetRoot.getInode(), targetRoot.getFileVersion());
        if (rootFile != null) {
            merged.setVersionState(rootFile, 1);
        }
        return merged;
    }

    /**
     * Forks source and walks sourceVersions. Versions in zeroedVersions are removed from the fork;
     * the others are resized only when fileSizeKnown has their key and mergedSize returns a value.
     * merge passes the rollback hint set as zeroedVersions, so hinted remote versions are dropped.
     */
    private static FileHistory mergeTree(FileHistory source, List<FileVersion> sourceVersions, Set<VersionInfo> zeroedVersions, Map<VersionInfo, Long> fileSizeKnown, Map<VersionInfo, Long> zeroBytesKnown, Map<VersionInfo, Long> mergeSourceRootTree) {
        FileHistory forkedHistory = source.fork();
        for (FileVersion sourceVersion : sourceVersions) {
            VersionInfo sourceVersionInfo = keyOf(sourceVersion);
            if (zeroedVersions.contains(sourceVersionInfo)) {
                forkedHistory.removeVersion(sourceVersion);
            } else {
                Long currentVersionSize = fileSizeKnown.get(sourceVersionInfo);
                // no size known for this version on the other side
                if (currentVersionSize == null) continue;
                Long newSize = mergedSize(
                        sourceVersion.getSize(), currentVersionSize,
                        zeroBytesKnown.getOrDefault(sourceVersionInfo, 0L),
                        mergeSourceRootTree.getOrDefault(sourceVersionInfo, 0L));
                if (newSize == null) continue;
                // By precedence this is (old size is zero) != (new size is zero). A size that
                // crosses zero, such as 0 to 7 or 7 to 0, goes through the fork's
                // updateVersionSize; other changes are written onto the listed version object
                // itself.
                if (sourceVersion.getSize() == 0 != (newSize == 0)) {
                    forkedHistory.updateVersionSize(sourceVersion, newSize);
                } else {
                    sourceVersion.setSize(newSize);
                }
            }
        }
        return forkedHistory;
    }

    /**
     * Same steps as mergeTree, but as called from merge the existing size is passed first and the
     * remote size second, and the two collected maps swap roles. zeroedVersions then holds the
     * existing versions that are missing remotely.
     */
    private static FileHistory rebuildTree(FileHistory source, List<FileVersion> potentialZeroVersions, Set<VersionInfo> zeroedVersions, Map<VersionInfo, Long> fileSizeKnown, Map<VersionInfo, Long> currentRootTree, Map<VersionInfo, Long> mergeSourceRootTree) {
        FileHistory forkedHistory = source.fork();
        for (FileVersion sourceVersion : potentialZeroVersions) {
            VersionInfo sourceVersionInfo = keyOf(sourceVersion);
            if (zeroedVersions.contains(sourceVersionInfo)) {
                forkedHistory.removeVersion(sourceVersion);
            } else {
                Long sourceSize = fileSizeKnown.get(sourceVersionInfo);
                // no size known for this version on the other side
                if (sourceSize == null) continue;
                Long newSize = mergedSize(
                        sourceVersion.getSize(),
                        sourceSize,
                        currentRootTree.getOrDefault(sourceVersionInfo, 0L),
                        mergeSourceRootTree.getOrDefault(sourceVersionInfo, 0L));
                if (newSize == null) continue;
                if (sourceVersion.getSize() == 0 != (newSize == 0)) {
                    forkedHistory.updateVersionSize(sourceVersion, newSize);
                } else {
                    sourceVersion.setSize(newSize);
                }
            }
        }
        return forkedHistory;
    }

    /**
     * Returns null (keep) when the larger of the first current and first earlier value is at least
     * the larger of the second pair. Otherwise it returns the second current size if it exceeds
     * its earlier value, else 0. Example: (5, 10, 0, 0) gives 10; (12, 10, 0, 0) gives null; (5,
     * 10, 0, 20) gives 0.
     */
    private static Long mergedSize(long currentRemoteSize, long currentLocalSize, long preMergeRemoteFileSize, long preMergeLocalFileSize) {
        if (Math.max(currentRemoteSize, preMergeRemoteFileSize) >= Math.max(currentLocalSize, preMergeLocalFileSize)) {
            return null;
        }
        return currentLocalSize > preMergeLocalFileSize ? currentLocalSize : 0L;
    }

    /**
     * Only id and version number form the key; all other fields are ignored in set and map
     * lookups.
     */
    private static VersionInfo keyOf(FileVersion fv) {
        return new VersionInfo(fv.getId(), fv.getVersion());
    }

    /**
     * True only if, over keys present in both maps, no remote counter is lower and at least one is
     * higher; keys on one side only are skipped. Null maps or no shared key give false. Example:
     * {a:3, b:5} against {a:3, b:4} gives true; {a:2} against {a:3} returns false at once.
     */
    private static boolean hasNewerEntries(FileVersion remoteVersion, FileVersion existingVersion) {
        var remoteEntries = remoteVersion.getEntries();
        var existingEntries = existingVersion.getEntries();
        if (remoteEntries == null || existingEntries == null) {
            return false;
        }
        boolean remoteNewer = false;
        for (var entry : remoteEntries.entrySet()) {
            VersionEntry existingLock = existingEntries.get(entry.getKey());
            if (existingLock == null) continue;
            if (entry.getValue().getCounter() < existingLock.getCounter()) {
                return false;
            }
            remoteNewer |= entry.getValue().getCounter() > existingLock.getCounter();
        }
        return remoteNewer;
    }
}
