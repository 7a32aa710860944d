/*
 * Prices the stored versions of a file that fall outside a free window, and pushes those prices
 * into usage accounting. The window size is the smaller of the volume's free-version and
 * maximum-version settings. Versions are compared block by block: a block index counts as free
 * when another version with the same ctime holds a block with an equal hash at that index, and
 * every other block is weighted through BlockMath.blockSizeInSet from its version's size and block
 * size. Results come back as ByteCounts split into shared bytes and version bytes, with pending
 * versions feeding the version side, and the report and apply methods hand them to a UsageTracker
 * or FileSystemCore. Work on one node is serialized by locking an interned string built from the
 * node id.
 */
package io.zalnetia;

import io.zalnetia.client.model.VersioningConfiguration;
import io.zalnetia.client.model.Volume;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds no fields; the only state shared between calls is the per-node monitor obtained by
 * interning the node id plus a fixed suffix, so every method here that locks a given node waits on
 * the same object.
 */
public class VersionCostCalc {

    /**
     * Cost of the versions beyond the window for the given block map. Work is done only when
     * versioning is on and freeVersions is below maxVersions, since only then does the minimum
     * differ from the maximum. For example maxVersions 10 with freeVersions 1 gives effectiveMax 1
     * and the single-version comparison, while freeVersions 3 gives effectiveMax 3 and a result
     * only when adding is true. Every other case returns zero counts.
     */
    public static ByteCounts computeCostWithMap(VersioningConfiguration versioning, FileNode node, Map<Integer,BlockMetadata> blocks, boolean adding) {
        // String.intern returns one shared instance for equal contents, so two threads working on
        // the same node id lock the same monitor even though each builds a fresh string.
        synchronized ((node.getId()+"versionCalc").intern()) {

            ByteCounts extra = new ByteCounts(0, 0);
            int configuredMax = versioning.getMaxVersions();
            int configuredMinStorage = versioning.getFreeVersions();
            int effectiveMax = Math.min(configuredMinStorage, configuredMax);
            if(versioning.isVersioningEnabled() && effectiveMax != configuredMax) {
                // While the version count does not exceed the window every version is free, so
                // nothing is charged.
                if(node.getFileVersions().size() <= effectiveMax) return extra;
                if(effectiveMax == 1) {
                    extra = computeSingleExtraVersionCost(blocks, node);
                }
                else if(effectiveMax > 1 && adding) {
                    extra = computeExtraVersionsCost(effectiveMax, node);
                }
            }
            return extra;
        }
    }

    /**
     * Compares the caller's block map with the version at list position 1 and charges each block
     * index whose hash is equal in both. Each charge is weighted by the caller's logical size and
     * version 1's sizes. For example blocks {0: A, 1: B} against version 1 holding {0: A, 1: C}
     * charge only block 0. The whole sum goes to version bytes when version 1 is pending and to
     * shared bytes otherwise.
     */
    private static ByteCounts computeSingleExtraVersionCost(Map<Integer,BlockMetadata> blocks, FileNode node) {
        FileVersion versionVersion = node.getFileVersions().get(1);
        long sharedTotal = 0;
        long versionTotal = 0;
        if(versionVersion != null) {
            Map<Integer,BlockMetadata> newBlocks = versionVersion.getBlocks();
            // Block count derived from version 1's size; blockSizeInSet receives it together with
            // that size and block size to weight each block.
            int totalBlocks = BlockMath.blockCountFor(versionVersion.getSize());
            for(Map.Entry<Integer,BlockMetadata> entry : blocks.entrySet()) {
                int blockIndex = entry.getKey();
                String hash = entry.getValue().getHash();
                BlockMetadata updated = newBlocks.get(blockIndex);
                // An index missing from version 1 is skipped, and Objects.equals treats two null
                // hashes as equal, so a pair of blocks without hashes is charged as a match.
                if(updated != null && Objects.equals(hash, updated.getHash())) {
                    // weighted with the given block's logical size
                    int sizeForWeight = BlockMath.blockSizeInSet(blockIndex, entry.getValue().getLogicalSize(), totalBlocks, versionVersion.getSize(), versionVersion.getBlockSize());
                    if(versionVersion.getPendingSince() > 0) {
                        versionTotal += sizeForWeight;
                    } else {
                        sharedTotal += sizeForWeight;
                    }
                }
            }
        } else {
            // Reports on standard output and falls through to zero counts.
            System.out.println("----> should not happen, could not find extra version ! " + node.getName() + " | " + node.getPath());
        }
        return new ByteCounts(sharedTotal, versionTotal);
    }

    /**
     * Prices the version at list position effectiveMax, the first one past the window. It charges
     * only the blocks that no version at positions 1 through effectiveMax-1 with the same ctime
     * holds unchanged. For example with effectiveMax 3, if that version holds blocks {0, 1, 2} and
     * version 1 shares its ctime with equal hashes at 0 and 1, only block 2 is charged. A pending
     * version at that position yields zero.
     */
    private static ByteCounts computeExtraVersionsCost(int effectiveMax, FileNode node) {
        List<FileVersion> versions = node.getFileVersions();
        FileVersion versionVersion = versions.get(effectiveMax);
        if(versionVersion == null) {
            System.out.println("----> should not happen, could not find extra version ! " + node.getName() + " | " + node.getPath());
            return new ByteCounts(0, 0);
        }
        // Because pending versions return here, the pending flag passed to computeCostForKeys
        // below is always false and the result lands in shared bytes only.
        if(versionVersion.getPendingSince() > 0) return new ByteCounts(0, 0);
        Map<Integer,BlockMetadata> prevNodeVersionFiles = versionVersion.getBlocks();
        Set<Integer> shared = new HashSet<>(prevNodeVersionFiles.keySet());
        long ctime = versionVersion.getCtime();
        boolean valid = false;
        // Position 0 is not compared; versions with another ctime are skipped and leave valid
        // false.
        for(int i = 1; i < effectiveMax; i++) {
            FileVersion versionToCheck = versions.get(i);
            if(ctime == versionToCheck.getCtime()) {
                valid = true;
                removeUnchangedKeys(shared, versionToCheck.getBlocks(), prevNodeVersionFiles);
                // Once every index is accounted for, later versions cannot change the result.
                if(shared.isEmpty()) break;
            }
        }
        if(shared.isEmpty()) return new ByteCounts(0, 0);
        // When no version matched the ctime, valid stays false and computeCostForKeys charges the
        // version's whole size rather than the remaining blocks.
        return computeCostForKeys(valid, versionVersion, (versionVersion.getPendingSince() > 0), shared);
    }

    /**
     * Turns a set of block indices into bytes. With valid set, each index is weighted by its
     * block's logical size in the given version, or by null when the version has no block at that
     * index. Without valid, the version's full size is charged as one amount. The pendingVersion
     * flag picks the side: version bytes when set, shared bytes otherwise.
     */
    private static ByteCounts computeCostForKeys(boolean valid, FileVersion versionVersion, boolean pendingVersion, Set<Integer> shared) {
        long sharedTotal = 0;
        long versionTotal = 0;
        if(valid) {
            int totalBlocks = BlockMath.blockCountFor(versionVersion.getSize());
            for(Integer blockIndex : shared) {
                Long logicalSize = null;
                BlockMetadata bm = versionVersion.getBlocks().get(blockIndex);
                if(bm != null) {
                    logicalSize = bm.getLogicalSize();
                }
                int sizeForWeight = BlockMath.blockSizeInSet(blockIndex, logicalSize, totalBlocks, versionVersion.getSize(), versionVersion.getBlockSize());
                if(pendingVersion) {
                    // pending version
                    versionTotal += sizeForWeight;
                } else {
                    sharedTotal += sizeForWeight;
                }
            }
        } else {
            if(pendingVersion) {
                versionTotal = versionVersion.getSize();
            } else {
                sharedTotal = versionVersion.getSize();
            }
        }
        return new ByteCounts(sharedTotal, versionTotal);
    }

    /**
     * Removes from shared each index where both maps hold a block and the two hashes are equal; an
     * index missing from either map stays charged. The test is symmetric, so callers passing the
     * two maps in either order get the same set. Removal goes through the iterator, since removing
     * from the set directly while iterating it would throw ConcurrentModificationException.
     */
    private static void removeUnchangedKeys(Set<Integer> shared, Map<Integer,BlockMetadata> source, Map<Integer,BlockMetadata> target) {
        Iterator<Integer> it = shared.iterator();
        while(it.hasNext()) {
            Integer key = it.next();
            BlockMetadata newMeta = source.get(key);
            if(newMeta == null) {
                continue;
            }
            String currentHash = newMeta.getHash();
            BlockMetadata versionMeta = target.get(key);
            if(versionMeta == null || !Objects.equals(currentHash, versionMeta.getHash())) {
                continue;
            } else {
                it.remove();
            }
        }
    }

    /**
     * Under the node lock, prices version 1 against the given version. With no version, it prices
     * the extra versions directly and reports them all as shared bytes.
     */
    public static ByteCounts computeCostForVersion(VersioningConfiguration versioning, FileNode node, FileVersion versionVersion) {
        synchronized ((node.getId() + "versionCalc").intern()) {
            if(versionVersion != null)
                return computeSecondVersionCost(versioning, node, versionVersion);
            else
                return new ByteCounts(computeExtraVersionBytes(versioning, node), 0);
        }
    }

    /**
     * Charges each block of version 1 whose hash also appears at the same index in the given
     * version, provided both versions have the same ctime; a differing ctime charges nothing.
     * Weights come from version 1's own logical sizes and sizes, and version 1's pending status
     * decides the side.
     */
    private static ByteCounts computeSecondVersionCost(VersioningConfiguration versioning, FileNode node, FileVersion versionVersion) {
        long sharedTotal = 0;
        long versionTotal = 0;
        int configuredMax = versioning.getMaxVersions();
        int configuredMinStorage = versioning.getFreeVersions();
        int effectiveMax = Math.min(configuredMinStorage, configuredMax);
        // Disabled versioning, any window other than one, or a maximum no larger than the free
        // count returns zero.
        if(!versioning.isVersioningEnabled() || effectiveMax != 1 || effectiveMax == configuredMax) return new ByteCounts(0, 0);
        List<FileVersion> versions = node.getFileVersions();
        if(node.getFileVersions().size() <= effectiveMax) return new ByteCounts(0, 0);
        FileVersion secondVersion = versions.get(1);
        if(secondVersion == null) return new ByteCounts(0, 0);
        if(secondVersion.getCtime() != versionVersion.getCtime()) {
            return new ByteCounts(0, 0);
        }
        Map<Integer,BlockMetadata> newMap = versionVersion.getBlocks();
        Map<Integer,BlockMetadata> oldMap = secondVersion.getBlocks();
        int totalBlocks = BlockMath.blockCountFor(secondVersion.getSize());
        for(Map.Entry<Integer,BlockMetadata> entry : oldMap.entrySet()) {
            int blockIndex = entry.getKey();
            String hash = entry.getValue().getHash();
            BlockMetadata updated = newMap.get(blockIndex);
            if(updated != null && Objects.equals(updated.getHash(), hash)) {
                // weighted with the old map's block logical size
                int sizeForWeight = BlockMath.blockSizeInSet(blockIndex, entry.getValue().getLogicalSize(), totalBlocks, secondVersion.getSize(), secondVersion.getBlockSize());
                if(secondVersion.getPendingSince() > 0) {
                    versionTotal += sizeForWeight;
                } else {
                    sharedTotal += sizeForWeight;
                }
            }
        }
        return new ByteCounts(sharedTotal, versionTotal);
    }

    /**
     * Shared-byte price of the versions past the window, with no new block map to compare. With a
     * window of one, version 1's full size is charged without any block comparison. With a larger
     * window, the shared part of computeExtraVersionsCost is used.
     */
    private static long computeExtraVersionBytes(VersioningConfiguration versioning, FileNode node) {
        long extra = 0;
        int configuredMax = versioning.getMaxVersions();
        int configuredMinStorage = versioning.getFreeVersions();
        int effectiveMax = Math.min(configuredMinStorage, configuredMax);
        if(!versioning.isVersioningEnabled() || effectiveMax == configuredMax) return 0;
        if(node.getFileVersions().size() <= effectiveMax) return 0;
        if(effectiveMax == 1) {
            FileVersion versionVersion = node.getFileVersions().get(1);
            if(versionVersion != null) extra = versionVersion.getSize();
        }
        else if(effectiveMax > 1) {
            extra = computeExtraVersionsCost(effectiveMax, node).getSharedBytes();
        }
        return extra;
    }

    /**
     * Cost change of selecting the version at the given list position, which must be a valid
     * index. The configuration check reads only the versioning settings and happens before the
     * lock is taken.
     */
    public static ByteCounts computeVersionCostAt(VersioningConfiguration versioning, FileNode node, int index) {

        long sharedTotal = 0;
        long versionTotal = 0;
        int configuredMax = versioning.getMaxVersions();
        int configuredMinStorage = versioning.getFreeVersions();
        int effectiveMax = Math.min(configuredMinStorage, configuredMax);
        if(!versioning.isVersioningEnabled() || effectiveMax == configuredMax) return new ByteCounts(sharedTotal, versionTotal);

        synchronized ((node.getId()+"versionCalc").intern()) {
            if(node.getFileVersions().size() <= effectiveMax) return new ByteCounts(sharedTotal, versionTotal);
            FileVersion versionVersion = node.getFileVersions().get(index);
            // A pending version at or past the window moves its exclusive cost from version bytes
            // to shared bytes through computeRemovedCost.
            if(versionVersion.getPendingSince() > 0) {
                ByteCounts removed = computeRemovedCost(index, effectiveMax, versionVersion, node.getFileVersions());
                sharedTotal += removed.getSharedBytes();
                versionTotal += removed.getVersionBytes();
            }
            // With a window of one, the net block difference between the current version and the
            // chosen one is added. With a larger window, the chosen version is priced only when it
            // or the current version lies past the window.
            if(effectiveMax == 1) {
                sharedTotal += computeFirstVersionDiffCost(node, index);
            }
            else if(effectiveMax > 1) {
                // When both the chosen index and the history's current index lie inside the
                // window, neither version is charged, so nothing is added.
                if(index < effectiveMax && node.getHistory().getCurrentIndex() < effectiveMax) {
                    // older version, ignored
                } else {
                    long bytes = computeCostBetweenVersions(node, effectiveMax, index);
                    sharedTotal += bytes;
                }
            }

        }

        return new ByteCounts(sharedTotal, versionTotal);
    }

    /**
     * With exclusive cost L, bytes becomes -L and the result is shared L and version -L, for
     * example shared +4096 and version -4096. Positions inside the window return zero on both
     * sides.
     */
    private static ByteCounts computeRemovedCost(int index, int effectiveMax, FileVersion versionVersion, List<FileVersion> versions) {
        long bytes = 0;
        if(index >= effectiveMax) {
            bytes -= computeLatestVersionCost(versions, effectiveMax, versionVersion);
        }
        return new ByteCounts(-bytes, bytes);
    }

    /**
     * Charges the blocks of a reference version that are not covered elsewhere, minus a correction
     * for a second version. The reference is the history's current version when its index is at or
     * past the window, else the last in-window version at effectiveMax-1. The correction prices
     * the last in-window version when the current one is past the window and the chosen index is
     * inside it, and the chosen version in every other case; hasHistory is passed on as the
     * forward flag.
     */
    private static long computeCostBetweenVersions(FileNode node, int effectiveMax, int index) {
        FileVersion versionVersion = node.getFileVersions().get(index);
        boolean hasHistory = node.getHistory().getCurrentIndex() >= effectiveMax;
        boolean forward = index >= effectiveMax;
        FileVersion tempCurrent;
        if(hasHistory) {
            tempCurrent = node.getHistory().getCurrentVersion();
        } else {
            tempCurrent = node.getFileVersions().get(effectiveMax -1);
        }
        long core = computeIntervalCost(node.getFileVersions(), effectiveMax, tempCurrent, versionVersion);
        FileVersion extraCurrent;
        if(hasHistory && !forward) {
            extraCurrent = node.getFileVersions().get(effectiveMax -1);
        } else {
            extraCurrent = versionVersion;
        }
        long correction = computeRemainingCost(node.getFileVersions(), effectiveMax, tempCurrent, tempCurrent.getBlocks(), extraCurrent, hasHistory);
        return core - correction;
    }

    /**
     * Starts from all block indices of tempCurrent and drops those held unchanged by any
     * non-pending same-ctime version before position effectiveMax-1. If the chosen version shares
     * the ctime, it also drops those unchanged there. The rest are priced as shared bytes with
     * tempCurrent's sizes.
     */
    private static long computeIntervalCost(List<FileVersion> versions, int effectiveMax, FileVersion tempCurrent, FileVersion versionVersion) {

        int lastIndex = effectiveMax -1;
        Map<Integer,BlockMetadata> prevNodeVersionFiles = tempCurrent.getBlocks();
        Set<Integer> shared = new HashSet<>(prevNodeVersionFiles.keySet());
        long ctime = tempCurrent.getCtime();
        // valid reflects only the earlier versions; the match against the chosen version below
        // does not set it, so with no earlier match the whole size of tempCurrent is charged
        // whenever any index remains.
        boolean valid = removeKeysSharedWithEarlier(versions, lastIndex, ctime, shared, prevNodeVersionFiles);
        if(shared.isEmpty()) return 0;

        if(ctime == versionVersion.getCtime()) {
            removeUnchangedKeys(shared, versionVersion.getBlocks(), prevNodeVersionFiles);
        }
        return computeCostForKeys(valid, tempCurrent, false, shared).getSharedBytes();
    }

    // drops the keys whose blocks are unchanged in the non-pending versions before 'limit' with the same ctime
    private static boolean removeKeysSharedWithEarlier(List<FileVersion> versions, int limit, long ctime, Set<Integer> shared, Map<Integer,BlockMetadata> prevNodeVersionFiles) {
        boolean valid = false;
        for(int i = 0; i < limit; i++) {
            FileVersion versionToCheck = versions.get(i);
            if(versionToCheck.getPendingSince() <= 0 && ctime == versionToCheck.getCtime()) {
                valid = true;
                removeUnchangedKeys(shared, versionToCheck.getBlocks(), prevNodeVersionFiles);
                if(shared.isEmpty()) return valid;
            }
        }
        return valid;
    }

    /**
     * Applies the same pruning as computeIntervalCost to extraCurrent's blocks. When forward is
     * set and tempCurrent shares extraCurrent's ctime, extraBefore is also compared and valid is
     * forced true. The remaining blocks are then priced one by one instead of charging the whole
     * size.
     */
    private static long computeRemainingCost(List<FileVersion> versions, int effectiveMax, FileVersion tempCurrent, Map<Integer, BlockMetadata> extraBefore, FileVersion extraCurrent, boolean forward) {

        int lastIndex = effectiveMax -1;
        Map<Integer,BlockMetadata> prevNodeVersionFiles = extraCurrent.getBlocks();
        Set<Integer> shared = new HashSet<>(prevNodeVersionFiles.keySet());
        boolean valid = removeKeysSharedWithEarlier(versions, lastIndex, extraCurrent.getCtime(), shared, prevNodeVersionFiles);
        if(shared.isEmpty()) return 0;
        if(forward && tempCurrent.getCtime() == extraCurrent.getCtime()) {
            removeUnchangedKeys(shared, extraBefore, prevNodeVersionFiles);
            valid = true;
        }
        return computeCostForKeys(valid, extraCurrent, false, shared).getSharedBytes();
    }

    /**
     * Exclusive cost of a pending version past the window, returned from the version-byte side.
     * Starting from all its block indices, each other same-ctime version from position
     * effectiveMax on removes the indices it holds unchanged. The walk stops at the first such
     * version that is pending, but valid is set first, so pricing still goes block by block.
     */
    private static long computeLatestVersionCost(List<FileVersion> versions, int effectiveMax, FileVersion versionVersion) {

        Map<Integer,BlockMetadata> prevContents = new HashMap<>(versionVersion.getBlocks());
        Set<Integer> shared = new HashSet<>(versionVersion.getBlocks().keySet());
        boolean valid = false;
        for(int i = effectiveMax; i < versions.size(); i++) {
            FileVersion versionToCheck = versions.get(i);
            // FileVersion.equals is what keeps the version from being compared with itself.
            if(versionToCheck != null && !versionToCheck.equals(versionVersion) && versionToCheck.getCtime() == versionVersion.getCtime()) {
                valid = true;
                if(versionToCheck.getPendingSince() > 0) {
                    // pending version file
                    break;
                }
                removeUnchangedKeys(shared, prevContents, versionToCheck.getBlocks());
            }
        }
        if(shared.isEmpty()) return 0;
        return computeCostForKeys(valid, versionVersion, true, shared).getVersionBytes();
    }

    /**
     * Walks all non-pending versions from position 0 and, for each block of the given version,
     * finds the first one holding an equal hash at the same index. Only blocks whose first match
     * lies past the window, above position effectiveMax-1, add their size. For example with
     * effectiveMax 2, a block first matched at position 0 adds nothing, while a block first
     * matched at position 3 adds its weighted size. Blocks never matched add nothing.
     */
    private static long computeRemovedKeysCost(List<FileVersion> versions, int effectiveMax, FileVersion versionVersion) {

        long bytes = 0;
        Map<Integer,BlockMetadata> fromMap = new HashMap<>(versionVersion.getBlocks());
        int lastIndex = effectiveMax -1;
        int totalBlocks = BlockMath.blockCountFor(versionVersion.getSize());

        for(int i = 0; i < versions.size(); i++) {
            // Stops once every block has found its first match.
            if(fromMap.isEmpty()) break;

            FileVersion versionToCheck = versions.get(i);
            if(versionToCheck.getPendingSince() > 0) continue; // ignore pending version file

            Map<Integer,BlockMetadata> map = versionToCheck.getBlocks();
            Iterator<Map.Entry<Integer,BlockMetadata>> it = fromMap.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<Integer,BlockMetadata> entry = it.next();
                int index = entry.getKey();
                BlockMetadata fromHash = entry.getValue();
                BlockMetadata toHash = map.get(index);
                if(toHash == null || !Objects.equals(fromHash.getHash(), toHash.getHash())) {
                    // blocks not equal
                    continue;
                }

                // Dropping the entry here counts each block at most once, at its first match.
                it.remove();

                if(i > lastIndex) {
                    bytes += BlockMath.blockSizeInSet(index, fromHash.getLogicalSize(), totalBlocks, versionVersion.getSize(), versionVersion.getBlockSize());
                }
            }
        }
        return bytes;
    }

    /**
     * Net block difference between the history's current version and the one at the given
     * position. It is the bytes of current not held unchanged by the chosen version, minus the
     * bytes of the chosen version not held unchanged by current. Versions that are equal give
     * zero. With differing ctimes each side charges its full size, so the result is the current
     * size minus the chosen size.
     */
    private static long computeFirstVersionDiffCost(FileNode node, int index) {
        long diff = 0;
        long negation = 0;

        FileVersion currentVersion = node.getHistory().getCurrentVersion();
        FileVersion suggestedVersionFile = node.getFileVersions().get(index);
        if(!suggestedVersionFile.equals(currentVersion)) {
            diff = computeDiffCost(currentVersion, suggestedVersionFile);
            negation = computeDiffCost(suggestedVersionFile, currentVersion);
        }

        return diff - negation;
    }

    // sums the sizes of the blocks of 'toPrev' that differ from 'toVersion'
    private static long computeDiffCost(FileVersion toPrev, FileVersion toVersion) {
        // Versions with different ctimes are not compared block by block; the whole size of toPrev
        // counts as differing.
        if(toVersion.getCtime() != toPrev.getCtime()) return toPrev.getSize();
        long missing = 0;
        int totalBlocks = BlockMath.blockCountFor(toPrev.getSize());
        Map<Integer,BlockMetadata> sourceHashes = toPrev.getBlocks();
        Map<Integer,BlockMetadata> targetHashes = toVersion.getBlocks();

        for(Map.Entry<Integer,BlockMetadata> entry : sourceHashes.entrySet()) {
            Integer index = entry.getKey();
            String sourceBlockHash = entry.getValue().getHash();
            BlockMetadata targetBlockHash = targetHashes.get(index);
            if(targetBlockHash != null && Objects.equals(targetBlockHash.getHash(), sourceBlockHash)) {
                continue;
            }
            // weighted with the source (toPrev) block's logical size
            missing += BlockMath.blockSizeInSet(index, entry.getValue().getLogicalSize(), totalBlocks, toPrev.getSize(), toPrev.getBlockSize());
        }
        return missing;
    }

    /**
     * True when versioning is on and the free and maximum version counts differ. When the counts
     * are equal, the other methods find effectiveMax equal to maxVersions and charge nothing.
     */
    public static boolean needsVersionCalc(VersioningConfiguration versioning) {
        return versioning.isVersioningEnabled() && !Objects.equals(versioning.getFreeVersions(), versioning.getMaxVersions());
    }

    /**
     * Bucket-level cost without a listener, so no usage is recorded.
     */
    public static ByteCounts computeVersionCostForBucket(FileNode node, Volume volume) {
        return computeCostInternal(node, null, false, volume);
    }

    /**
     * Passing false for nodesAdded means usage is recorded only for blocks first claimed by
     * versions past the window.
     */
    public static ByteCounts computeCostWithListener(FileNode node, UsageTracker listener, Volume volume) {
        return computeCostInternal(node, listener, false, volume);
    }

    /**
     * For each inode bucket in the history, sums the cost of the blocks that no version in the
     * window claims, split into shared and version bytes. When a listener is set and no bucket was
     * processed, the current version's tracked blocks are reported directly, but only if
     * nodesAdded is set.
     */
    private static ByteCounts computeCostInternal(FileNode node, UsageTracker listener, boolean nodesAdded, Volume volume) {
        VersioningConfiguration versioning = volume.getVersioningConf();
        synchronized ((node.getId()+"versionCalc").intern()) {

            boolean notifying = (listener != null);
            boolean emitted = false;

            int configuredMax = versioning.getMaxVersions();
            int configuredMinStorage = versioning.getFreeVersions();
            int effectiveMax = Math.min(configuredMinStorage, configuredMax);
            long sharedTotal = 0;
            long versionTotal = 0;

            if(!versioning.isVersioningEnabled() || effectiveMax == configuredMax) {
                // no versioning
            } else {
                FileHistory nodeVersionFile = node.getHistory();
                // A missing history, or no more versions than the window, means every version is
                // free.
                if(nodeVersionFile == null || nodeVersionFile.getVersions().size() <= effectiveMax) {
                    // there is nothing to compute here
                } else {
                    // Marks that buckets were processed, which suppresses the direct report of
                    // current blocks below.
                    emitted = true; // there is something to compute here
                    for(Inode bucket : nodeVersionFile.getInodes()) {
                        ByteCounts bucketCost = computeBucketCost(nodeVersionFile, bucket, effectiveMax, listener, node, nodesAdded, volume);
                        sharedTotal += bucketCost.getSharedBytes();
                        versionTotal += bucketCost.getVersionBytes();
                    }
                }
            }

            // nothing was computed: report the current version's blocks directly
            if(notifying && !emitted) {
                if(nodesAdded) {
                    reportCurrentBlocks(listener, node, volume);
                }
            }

            return new ByteCounts(sharedTotal, versionTotal);
        }
    }

    /**
     * Records each tracked block of the current version with its weighted size, the instant from
     * resolveEntryInstant, and whether the node's deletedAt is zero. Untracked blocks are skipped.
     */
    private static void reportCurrentBlocks(UsageTracker listener, FileNode node, Volume volume) {
        FileVersion current = node.getHistory().getCurrentVersion();
        int totalBlocks = BlockMath.blockCountFor(current.getSize());
        for(Map.Entry<Integer, BlockMetadata> entry : current.getBlocks().entrySet()) {
            int index = entry.getKey();
            BlockMetadata blockHash = entry.getValue();
            if(!blockHash.isTracked()) {
                continue;
            }
            int blockSize = BlockMath.blockSizeInSet(index, blockHash.getLogicalSize(), totalBlocks, current.getSize(), current.getBlockSize());
            Instant instant = resolveEntryInstant(node, blockHash, volume);
            listener.recordAccess(node.getNamespace().getNamespaceId(), blockSize, instant, node.getDeletedAt() == 0);
        }
    }

    /**
     * Prices one inode bucket. All objects of the bucket start unclaimed, and versions inside the
     * window claim their blocks for free, as does the current version when its index is at or past
     * the window. Leftover blocks are charged by the first later version that holds them. The
     * current version takes one window slot: with effectiveMax 3 and current index 5, positions 0
     * and 1 plus the current version are free.
     */
    private static ByteCounts computeBucketCost(FileHistory history, Inode bucket, int effectiveMax, UsageTracker listener, FileNode node, boolean nodesAdded, Volume volume) {
        long sharedTotal = 0;
        long nodeVersionTotal = 0;

        int currentVersionIndex = history.getCurrentIndex();
        boolean usesCurrent = currentVersionIndex >= effectiveMax;
        // Membership in this set relies on BlockMetadata's equals and hashCode;
        // processBucketVersions, reportEntries and accumulateVersionCost all remove from it.
        HashSet<BlockMetadata> fileNodeBlocks = new HashSet<>(bucket.getObjects().values());
        int effectiveMaxReduced = effectiveMax;
        if(usesCurrent) effectiveMaxReduced--;

        List<FileVersion> versions = history.getVersions();
        processBucketVersions(history, bucket, effectiveMaxReduced, versions, fileNodeBlocks, usesCurrent, listener, node, nodesAdded, volume);

        // When every object is already claimed, nothing past the window is charged.
        if(!fileNodeBlocks.isEmpty()) {
            ByteCounts sums = sumBucketCosts(bucket, effectiveMaxReduced, currentVersionIndex, versions, fileNodeBlocks, listener, node, volume);
            sharedTotal += sums.getSharedBytes();
            nodeVersionTotal += sums.getVersionBytes();
        }

        return new ByteCounts(sharedTotal, nodeVersionTotal);
    }

    /**
     * Removes from the unclaimed set the blocks of each non-pending in-window version stored under
     * this bucket's inode. An in-window version records usage only at the current index and only
     * when nodesAdded is set. A current version past the window records usage exactly when
     * nodesAdded is set.
     */
    private static void processBucketVersions(FileHistory history, Inode bucket, int effectiveMaxReduced, List<FileVersion> versions, HashSet<BlockMetadata> fileNodeBlocks, boolean usesCurrent, UsageTracker listener, FileNode node, boolean nodesAdded, Volume volume) {
        int currentVersionIndex = findLatestIndex(history, nodesAdded);

        for(int i = 0; i < effectiveMaxReduced; i++) {
            FileVersion versionVersion = versions.get(i);
            if(versionVersion.getPendingSince() > 0) continue;
            if(versionVersion.getInodeNumber() != bucket.getInode()) continue;
            reportEntries(versionVersion, fileNodeBlocks, listener, node, currentVersionIndex == i, volume);
        }

        if(usesCurrent) {
            FileVersion currentVersion = history.getCurrentVersion();
            if(currentVersion.getInodeNumber() == bucket.getInode()) {
                reportEntries(currentVersion, fileNodeBlocks, listener, node, nodesAdded, volume);
            }
        }
    }

    /**
     * Yields -1 when nodesAdded is false; no loop position equals -1, so no in-window version
     * records usage.
     */
    private static int findLatestIndex(FileHistory history, boolean nodesAdded) {
        int currentVersionIndex = history.getCurrentIndex();
        if(!nodesAdded) currentVersionIndex = -1;
        return currentVersionIndex;
    }

    /**
     * Claims each block of the version by removing it from the unclaimed set. When recording,
     * every tracked block is reported to the listener, so the loop visits all blocks; when not
     * recording, it stops as soon as the set is empty.
     */
    private static void reportEntries(FileVersion versionVersion, HashSet<BlockMetadata> fileNodeBlocks, UsageTracker listener, FileNode node, boolean recordUsage, Volume volume) {
        int totalBlocks = BlockMath.blockCountFor(versionVersion.getSize());
        boolean notifying = (listener != null);
        for(Map.Entry<Integer,BlockMetadata> entry : versionVersion.getBlocks().entrySet()) {
            int index = entry.getKey();
            BlockMetadata bm = entry.getValue();
            // Removal runs for every visited block, whether or not the set still held it.
            fileNodeBlocks.remove(bm);
            if(recordUsage) {
                if(notifying && bm.isTracked()) {
                    int blockSize = BlockMath.blockSizeInSet(index, bm.getLogicalSize(), totalBlocks, versionVersion.getSize(), versionVersion.getBlockSize());
                    Instant instant = resolveEntryInstant(node, bm, volume);
                    listener.recordAccess(node.getNamespace().getNamespaceId(), blockSize, instant, node.getDeletedAt() == 0);
                }
            } else {
                if(fileNodeBlocks.isEmpty()) {
                    break;
                }
            }
        }
    }

    /**
     * Walks versions from the reduced window onward, letting each one charge the blocks it is
     * first to hold, and stops once no block remains unclaimed. The two AtomicLong totals serve as
     * mutable holders filled by accumulateVersionCost.
     */
    private static ByteCounts sumBucketCosts(Inode bucket, int effectiveMaxReduced, int currentVersionIndex, List<FileVersion> versions, HashSet<BlockMetadata> fileNodeBlocks, UsageTracker listener, FileNode node, Volume volume) {
        AtomicLong sharedTotal = new AtomicLong(0);
        AtomicLong nodeVersionTotal = new AtomicLong(0);
        boolean notifying = (listener != null);

        for(int i = effectiveMaxReduced; i < versions.size(); i++) {
            accumulateVersionCost(bucket, currentVersionIndex, versions, fileNodeBlocks, listener, node, volume, i, nodeVersionTotal, sharedTotal, notifying);
            if(fileNodeBlocks.isEmpty()) {
                break;
            }
        }
        
        return new ByteCounts(sharedTotal.get(), nodeVersionTotal.get());
    }

    /**
     * A current index inside the window is below the loop's start, and one past it already had its
     * blocks claimed by processBucketVersions, so it is skipped here; versions of another inode
     * are skipped too. Each block this version is first to claim is charged once: to version bytes
     * when the node is not deleted and the version is pending, otherwise to shared bytes. Tracked
     * blocks are also reported when a listener is set.
     */
    private static void accumulateVersionCost(Inode bucket, int currentVersionIndex, List<FileVersion> versions, HashSet<BlockMetadata> fileNodeBlocks, UsageTracker listener, FileNode node, Volume volume, int i, AtomicLong nodeVersionTotal, AtomicLong sharedTotal, boolean notifying) {
        if(i == currentVersionIndex) {
            return;
        }
        FileVersion versionVersion = versions.get(i);
        if(versionVersion.getInodeNumber() != bucket.getInode()) {
            return;
        }
        int totalBlocks = BlockMath.blockCountFor(versionVersion.getSize());
        for(Map.Entry<Integer,BlockMetadata> entry : versionVersion.getBlocks().entrySet()) {
            Integer index = entry.getKey();
            BlockMetadata bm = entry.getValue();
            if(fileNodeBlocks.remove(bm)) {
                int blockSize = BlockMath.blockSizeInSet(index, bm.getLogicalSize(), totalBlocks, versionVersion.getSize(), versionVersion.getBlockSize());
                if(node.getDeletedAt() == 0 && versionVersion.getPendingSince() > 0 && nodeVersionTotal != null) {
                    nodeVersionTotal.addAndGet(blockSize);
                } else if(sharedTotal != null) {
                    sharedTotal.addAndGet(blockSize);
                }
                if(notifying && bm.isTracked()) {
                    Instant instant = resolveEntryInstant(node, bm, volume);
                    listener.recordAccess(node.getNamespace().getNamespaceId(), blockSize, instant, node.getDeletedAt() == 0);
                }
            }
        }
    }

    /**
     * Removes a node's cost from usage accounting. For a non-bucket node, the tracker is passed as
     * listener, and nodesAdded is set, only when the volume has a minimum storage duration.
     * Positive shared and version amounts are then removed separately. In every case the node's
     * size is removed from the volume total and from the node entry.
     */
    public static void reportCostChange(FileNode node, UsageTracker usageTracker, boolean isBucket, Volume volume) {
        boolean allowTimestamp = volume.hasMinStorageDuration();
        if(!isBucket) {
            ByteCounts costs = computeCostInternal(node, allowTimestamp ? usageTracker : null, allowTimestamp, volume);
            long costShared = costs.getSharedBytes();
            long costVersion = costs.getVersionBytes();
            if(costShared > 0) {
                // Also printed to standard output.
                System.out.println("removed " + costShared);
                usageTracker.removeShared(node, costShared, 0);
            }
            if(costVersion > 0) {
                usageTracker.removeVersioned(node, costVersion, 0);
            }
        }
        usageTracker.removeVolumeSize(node.getNamespace().getNamespaceId(), node.getSize());
        usageTracker.removeNode(node, node.getSize(), 0);
    }

    /**
     * Resize variant: only the shared part of the versioned cost is removed, through the
     * resize-specific tracker calls, before the node's size is removed.
     */
    public static void reportSizeRemoval(FileNode node, UsageTracker usageTracker, Volume volume) {
        boolean allowTimestamp = volume.hasMinStorageDuration();
        long cost = computeCostInternal(node, allowTimestamp ? usageTracker : null, allowTimestamp, volume).getSharedBytes();
        if(cost > 0) {
            usageTracker.removeSharedForResize(node, cost, 0);
        }
        usageTracker.removeVolumeSize(node.getNamespace().getNamespaceId(), node.getSize());
        usageTracker.removeNodeForResize(node, node.getSize(), 0);
    }


    /**
     * A nonzero delta goes to version usage. For a bucket whose changed version is the current
     * one, the node size is updated from the version's size.
     */
    public static void applyVersionDelta(int index, int currentVersionIndex, FileNode fileNode, FileVersion versionVersion, FileSystemCore core, boolean isBucket, Map<Integer,BlockMetadata> versionBlocks, Map<Integer,BlockMetadata> currentVersionBlocks) {
        long delta = computeDeltaForSpace(currentVersionIndex, index, versionBlocks, currentVersionBlocks, fileNode, versionVersion, core);
        if(delta != 0) {
            core.updateVersionUsage(fileNode, 0, delta);
        }
        if(isBucket && index == currentVersionIndex) {
            core.updateNodeSize(fileNode, versionVersion.getSize(), fileNode.getSize());
        }
    }

    /**
     * Computes the delta under the node lock, and a missing volume yields zero. A maxVersions of
     * -1 uses freeVersions alone as the window. The removed case applies when the version is not
     * current and the current index reaches a threshold: effectiveMax-1 for versions past the
     * window, effectiveMax otherwise. For example with effectiveMax 3, index 4 and current index 2
     * give threshold 2 and the removed case, while index 1 and current index 2 give threshold 3
     * and the regular delta.
     */
    private static long computeDeltaForSpace(int currentVersionIndex, int index, Map<Integer,BlockMetadata> versionBlocks, Map<Integer,BlockMetadata> currentVersionBlocks, FileNode fileNode, FileVersion versionVersion, FileSystemCore core) {

        Volume volume = core.getVolume(fileNode);
        if(volume==null)return 0;
        int configuredMax = volume.getVersioningConf().getMaxVersions();
        int effectiveMax;
        if(configuredMax == -1)
            effectiveMax = volume.getVersioningConf().getFreeVersions();
        else
            effectiveMax = Math.min(volume.getVersioningConf().getFreeVersions(), configuredMax);
        long delta;
        synchronized ((fileNode.getId()+"versionCalc").intern()) {

            boolean isUpdate = (index == currentVersionIndex);
            // The removed case prices the whole block map negatively. Otherwise the windowed delta
            // is computed, with block times tracked only for an update on a volume with a minimum
            // storage duration.
            boolean removedCase = !isUpdate && currentVersionIndex >= (index >= effectiveMax ? effectiveMax - 1 : effectiveMax);
            if(removedCase) {
                delta = negatedCost(versionBlocks, versionVersion, fileNode, core, volume.hasMinStorageDuration());
            }
            else {
                delta = computeVersionDeltaWithIndex(fileNode, versionVersion, currentVersionBlocks, effectiveMax, isUpdate && volume.hasMinStorageDuration(), core, true);
            }
        }
        return delta;
    }

    /**
     * Negates the full map cost; the tracking calls inside computeMapCost still happen.
     */
    private static long negatedCost(Map<Integer,BlockMetadata> versionBlocks, FileVersion versionVersion, FileNode fileNode,
                                    FileSystemCore core, boolean allowTimestamp) {
        return -computeMapCost(versionBlocks, versionVersion, fileNode, core, allowTimestamp);
    }

    /**
     * Sums the weighted size of every block in the map. As side effects, each tracked block
     * records its time when allowTimestamp is set, and records the version's ctime, index and size
     * in all cases.
     */
    private static long computeMapCost(Map<Integer,BlockMetadata> map, FileVersion versionVersion, FileNode fileNode,
                                       FileSystemCore core, boolean allowTimestamp) {
        long bytes = 0;
        int totalBlocks = BlockMath.blockCountFor(versionVersion.getSize());
        String volumeId = fileNode.getNamespace().getNamespaceId();
        for(Map.Entry<Integer,BlockMetadata> entry : map.entrySet()) {
            int index = entry.getKey();
            BlockMetadata bm = entry.getValue();
            int size = BlockMath.blockSizeInSet(index, bm.getLogicalSize(), totalBlocks, versionVersion.getSize(), versionVersion.getBlockSize());
            bytes += size;
            if(allowTimestamp && bm.isTracked()) {
                core.trackBlockTime(volumeId, size, resolveEntryTime(fileNode, core, bm, volumeId));
            }
            if(bm.isTracked()) {
                core.trackBlockVersion(volumeId, versionVersion.getCtime(), index, bm, size);
            }
        }
        return bytes;
    }

    /**
     * Windowed delta: the bytes of the version's blocks first matched past the window, minus the
     * cost of the last in-window version. That cost is what remains after pruning against earlier
     * versions and, when the ctime matches, the current blocks. The version's tracked blocks are
     * then reported according to the two notify flags.
     */
    private static long computeVersionDeltaWithIndex(FileNode fileNode, FileVersion versionVersion, Map<Integer,BlockMetadata> currentVersionBlocks, int effectiveMax, boolean notifyTime, FileSystemCore core, boolean notifyVersioning) {
        List<FileVersion> versions = fileNode.getFileVersions();

        long oldVersionFileCost = computeOlderVersionCost(versions, effectiveMax, versionVersion, currentVersionBlocks);
        long removedKeysCost = computeRemovedKeysCost(versions, effectiveMax, versionVersion);

        notifyEntries(versionVersion, notifyTime, fileNode, core, notifyVersioning);

        return removedKeysCost - oldVersionFileCost;
    }

    /**
     * The last in-window version is priced only when its pendingSince is zero, with the changed
     * version as tempCurrent and the current block map as the extra comparison.
     */
    private static long computeOlderVersionCost(List<FileVersion> versions, int effectiveMax, FileVersion versionVersion, Map<Integer,BlockMetadata> currentVersionBlocks) {
        long bytes = 0;
        // a file with fewer versions than the window has no last retained version yet
        FileVersion last = effectiveMax - 1 < versions.size() ? versions.get(effectiveMax -1) : null;
        if(last != null && last.getPendingSince() == 0) {
            bytes = computeRemainingCost(versions, effectiveMax, versionVersion, currentVersionBlocks, last, true);
        }
        return bytes;
    }

    /**
     * Reports tracked blocks: time tracking when notifyTime is set, version tracking when
     * notifyVersioning is set; with neither flag it returns at once.
     */
    private static void notifyEntries(FileVersion versionVersion, boolean notifyTime, FileNode fileNode, FileSystemCore core, boolean notifyVersioning) {
        if(!notifyVersioning && !notifyTime) return;
        Map<Integer,BlockMetadata> map = versionVersion.getBlocks();
        int totalBlocks = BlockMath.blockCountFor(versionVersion.getSize());
        String volumeId = fileNode.getNamespace().getNamespaceId();
        for(Map.Entry<Integer,BlockMetadata> entry : map.entrySet()) {
            int index = entry.getKey();
            BlockMetadata bm = entry.getValue();
            int size = BlockMath.blockSizeInSet(index, bm.getLogicalSize(), totalBlocks, versionVersion.getSize(), versionVersion.getBlockSize());
            if(notifyTime && bm.isTracked()) {
                core.trackBlockTime(volumeId, size, resolveEntryTime(fileNode, core, bm, volumeId));
            }
            if(notifyVersioning && bm.isTracked()) {
                core.trackBlockVersion(volumeId, versionVersion.getCtime(), index, bm, size);
            }
        }
    }

    /**
     * Entry time for a block is its own creation instant, else the node's, raised to the volume's
     * last migration start when that is later.
     */
    private static Instant resolveEntryTime(FileNode fileNode, FileSystemCore core, BlockMetadata bm, String volumeId) {
        Instant instant = bm.getCreatedAt();
        if(instant == null) instant = fileNode.getCreatedAt();
        Volume v = core.getVolume(fileNode);
        return applyMigrationFloor(v, instant);
    }

    /**
     * Same as resolveEntryTime, but the caller supplies the volume instead of it being looked up
     * through the core.
     */
    public static Instant resolveEntryInstant(FileNode fileNode, BlockMetadata bm, Volume volume) {
        Instant instant = bm.getCreatedAt();
        if(instant == null) instant = fileNode.getCreatedAt();
        return applyMigrationFloor(volume, instant);
    }

    /**
     * Returns the later of the instant and the migration start, so a block created before the last
     * migration reports the migration start. With no volume or no migration time the instant
     * passes through unchanged.
     */
    private static Instant applyMigrationFloor(Volume volume, Instant instant) {
        if(volume != null && volume.getLastNodeMigrationMillis() != null) {
            Instant migrationStart = Instant.ofEpochMilli(volume.getLastNodeMigrationMillis());
            if(migrationStart.isAfter(instant)) {
                instant = migrationStart;
            }
        }
        return instant;
    }


    /**
     * Applies a version change to both extra and version usage. Under the node lock, indexOf finds
     * the version's position in the history, returning -1 when absent, and a position at or past
     * the threshold makes the full map cost costAdd. In the removed case costRem is the negated
     * map cost, reusing costAdd when already computed; otherwise it is the windowed delta without
     * any tracking. After the lock is released, positive costAdd goes to extra usage, nonzero
     * costRem to version usage, and the node size is updated when the version is current.
     */
    public static void applyVersionChange(int versionIndex, int currentVersionIndex, FileNode fileNode, FileVersion versionVersion, FileSystemCore core, Map<Integer, BlockMetadata> versionBlocks, Map<Integer, BlockMetadata> currentVersionBlocks) {

        long costAdd = 0;
        long costRem = 0;

        Volume volume = core.getVolume(fileNode);
        if(volume==null)return;
        int configuredMax = volume.getVersioningConf().getMaxVersions();
        int effectiveMax;
        if(configuredMax == -1)
            effectiveMax = volume.getVersioningConf().getFreeVersions();
        else
            effectiveMax = Math.min(volume.getVersioningConf().getFreeVersions(), configuredMax);
        synchronized ((fileNode.getId()+"versionCalc").intern()) {

            boolean isUpdate = (versionIndex == currentVersionIndex);
            // Same threshold rule as computeDeltaForSpace: effectiveMax-1 past the window,
            // effectiveMax inside it.
            int threshold = versionIndex >= effectiveMax ? effectiveMax - 1 : effectiveMax;
            boolean removedCase = !isUpdate && currentVersionIndex >= threshold;

            int index = fileNode.getHistory().getVersions().indexOf(versionVersion);
            boolean added = false;
            if(index >= threshold) {
                costAdd = sumCostForMap(versionVersion, versionBlocks);
                added = true;
            }
            if(removedCase) {
                costRem = added ? -costAdd : -sumCostForMap(versionVersion, versionBlocks);
            }
            else {
                costRem = computeVersionDeltaWithIndex(fileNode, versionVersion, currentVersionBlocks, effectiveMax, false, core, false);
            }
        }

        if(costAdd > 0) core.updateExtraUsage(fileNode, 0, costAdd);
        if(costRem != 0) core.updateVersionUsage(fileNode, 0, costRem);

        if(versionIndex == currentVersionIndex) {
            core.updateNodeSize(fileNode, versionVersion.getSize(), fileNode.getSize());
        }
    }

    /**
     * Pure sum of weighted block sizes, without the tracking calls that computeMapCost makes.
     */
    private static long sumCostForMap(FileVersion versionVersion, Map<Integer,BlockMetadata> map) {
        long bytes = 0;
        int totalBlocks = BlockMath.blockCountFor(versionVersion.getSize());
        for(Map.Entry<Integer,BlockMetadata> entry : map.entrySet()) {
            bytes += BlockMath.blockSizeInSet(entry.getKey(), entry.getValue().getLogicalSize(), totalBlocks, versionVersion.getSize(), versionVersion.getBlockSize());
        }
        return bytes;
    }


}
