/*
 * Holds a BucketUsage per namespace id and routes size, count, quota, expiry and per-provider
 * events into it under one fair read-write lock. Buckets appear only through update, which loads a
 * Volume, and leave through remove; every other method that changes a bucket returns quietly when
 * the namespace is unknown. Methods that change bucket state, including getSnapshots since
 * building a snapshot zeroes its deltas, take the write lock, while getStats, totalCapacity and
 * totalSize take the read lock. The FileNode delta methods also pass the same delta to the node's
 * Fragment after releasing the lock, and the static helpers touch only a Fragment.
 */
package io.zalnetia;

import io.zalnetia.client.model.Volume;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.objectStorage.client.messages.ResponseType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import java.util.SequencedSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UsageTracker implements AnalyticsBackend {

    /**
     * Fair mode grants the lock to the longest-waiting thread; it guards both the map and the
     * unsynchronized bucket state.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * Keyed by namespace id; a plain HashMap, so it is read and written only under the lock.
     */
    private final Map<String, BucketUsage> buckets = new HashMap<>();

    @Override
    public List<PlatformVolumeAnalytics> getSnapshots() {
        // Write lock because each bucket may build a snapshot and zero its deltas.
        lock.writeLock().lock();
        try {
            // A fresh list in map iteration order, each bucket's part sorted by timestamp; empty
            // when no buckets exist.
            var all = new ArrayList<PlatformVolumeAnalytics>();
            for (BucketUsage bucket : buckets.values()) {
                var list = bucket.getSnapshots();
                all.addAll(list);
            }
            return all;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void clearSnapshots(String key) {
        lock.writeLock().lock();
        try {
            // Unknown key is a no-op.
            BucketUsage bucket = buckets.get(key);
            if (bucket == null) {
                return;
            }
            bucket.clearSnapshots();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public VolumeAnalytics getStats(String key) {
        lock.readLock().lock();
        try {
            BucketUsage bucket = buckets.get(key);
            if (bucket == null) {
                // Unknown key yields VolumeAnalytics.EMPTY rather than null.
                return VolumeAnalytics.EMPTY;
            }
            return bucket.toStats();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public long totalCapacity() {
        lock.readLock().lock();
        try {
            // 0 with no buckets; addExact throws ArithmeticException if the sum overflows.
            return buckets.values().stream().mapToLong(BucketUsage::getCapacityLimit).reduce(0L, Math::addExact);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public long totalSize() {
        lock.readLock().lock();
        try {
            // Each bucket contributes its toStats total, summed with the same overflow check.
            return buckets.values().stream().mapToLong(BucketUsage::getTotalSize).reduce(0L, Math::addExact);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void update(Volume volume) {
        lock.writeLock().lock();
        try {
            // Creates the bucket on first sight of the namespace id, then loads it; an existing
            // bucket keeps its totals and takes only the loaded fields.
            buckets.computeIfAbsent(volume.getNamespaceId(), BucketUsage::new).load(volume);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void remove(String key) {
        lock.writeLock().lock();
        try {
            // Drops all of the namespace's state, including snapshots not yet read.
            buckets.remove(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void applyLiveDelta(FileNode fileNode, long before, long after) {
        var ns = fileNode.getNamespace().getNamespaceId();
        // Both sides receive after - before: 300 then 120 gives -180; the bucket clamps at zero
        // while the fragment gets the raw delta.
        var delta = after - before;
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(ns);
            if (bucket == null) {
                // Returning here leaves the whole method, so the fragment is not updated for an
                // unknown namespace.
                return;
            }
            bucket.addLiveBytes(delta);
        } finally {
            lock.writeLock().unlock();
        }

        // Runs after the lock is released, so fragment updates are not serialized by this lock.
        var fragment = fileNode.getFragment();
        if (fragment != null) {
            fragment.addNamespaceSize(delta);
        }
    }

    public void applyTrashDelta(FileNode fileNode, long before, long after) {
        var ns = fileNode.getNamespace().getNamespaceId();
        var delta = after - before;
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(ns);
            if (bucket == null) {
                return;
            }
            // Moves the bucket's trash space, while the fragment takes the delta in namespace
            // size, the same field applyLiveDelta changes.
            bucket.addColdBytes(delta);
        } finally {
            lock.writeLock().unlock();
        }
        var fragment = fileNode.getFragment();
        if (fragment != null) {
            fragment.addNamespaceSize(delta);
        }
    }

    public void applyHotDelta(FileNode fileNode, long before, long after) {
        var ns = fileNode.getNamespace().getNamespaceId();
        var delta = after - before;
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(ns);
            if (bucket == null) {
                return;
            }
            // Moves live versioning space; the fragment takes it in versioning size.
            bucket.addTrashBytes(delta);
        } finally {
            lock.writeLock().unlock();
        }
        var fragment = fileNode.getFragment();
        if (fragment != null) {
            fragment.addVersioningSize(delta);
        }
    }

    public void applyColdDelta(FileNode fileNode, long before, long after) {
        var ns = fileNode.getNamespace().getNamespaceId();
        var delta = after - before;
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(ns);
            if (bucket == null) {
                return;
            }
            // Moves trash versioning space; the fragment takes it in versioning size.
            bucket.addDeletedBytes(delta);
        } finally {
            lock.writeLock().unlock();
        }
        var fragment = fileNode.getFragment();
        if (fragment != null) {
            fragment.addVersioningSize(delta);
        }
    }

    public void applyPendingDelta(FileNode fileNode, long before, long after) {
        var ns = fileNode.getNamespace().getNamespaceId();
        var delta = after - before;
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(ns);
            if (bucket == null) {
                return;
            }
            // Same bucket counter as applyColdDelta, but the fragment takes the delta in trash
            // versions size.
            bucket.addDeletedBytes(delta);
        } finally {
            lock.writeLock().unlock();
        }
        var fragment = fileNode.getFragment();
        if (fragment != null) {
            fragment.addTrashVersionsSize(delta);
        }
    }

    /**
     * The removal calls of VersionCostCalc: each moves the node's counter from before to after,
     * through the matching delta above (live size, kept versions, extra charges).
     */
    public void removeNode(FileNode fileNode, long before, long after) {
        // Live space path, including skipping the fragment when the namespace is unknown.
        applyLiveDelta(fileNode, before, after);
    }

    public void removeNodeForResize(FileNode fileNode, long before, long after) {
        // Same path as removeNode.
        applyLiveDelta(fileNode, before, after);
    }

    public void removeVersioned(FileNode fileNode, long before, long after) {
        // Trash space path through applyTrashDelta.
        applyTrashDelta(fileNode, before, after);
    }

    public void removeShared(FileNode fileNode, long before, long after) {
        // Trash versioning path whose fragment side is trash versions size.
        applyPendingDelta(fileNode, before, after);
    }

    public void removeSharedForResize(FileNode fileNode, long before, long after) {
        // Same path as removeShared.
        applyPendingDelta(fileNode, before, after);
    }

    /**
     * size bytes left the volume: counted as a deletion against its quota.
     */
    public void removeVolumeSize(String bucketName, long size) {
        // Goes through setThreshold, so an unknown bucket is ignored and addDeletion splits the
        // size between downloads and extra downloads.
        setThreshold(bucketName, size);
    }

    /**
     * Fragment-only helpers, with no lock and no bucket; release ones subtract and add ones add,
     * except addTrash, addCold and addUpload, which overwrite the field.
     */
    public static void releaseLive(Fragment fragment, long size) {
        fragment.addNamespaceSize(-size);
    }

    public static void addLive(Fragment fragment, long size) {
        fragment.addNamespaceSize(size);
    }

    public static void addTrash(Fragment fragment, long size) {
        // Overwrites: a fragment holding 500 ends with size, say 40, not 540.
        fragment.setNamespaceSize(size);
    }

    public static void releaseHot(Fragment fragment, long size) {
        fragment.addVersioningSize(-size);
    }

    public static void addHot(Fragment fragment, long size) {
        fragment.addVersioningSize(size);
    }

    public static void addCold(Fragment fragment, long size) {
        // Overwrites versioning size with size.
        fragment.setVersioningSize(size);
    }

    public static void releaseCold(Fragment fragment, long size) {
        fragment.addTrashVersionsSize(-size);
    }

    public static void addPending(Fragment fragment, long size) {
        fragment.addTrashVersionsSize(size);
    }

    public static void addUpload(Fragment fragment, long size) {
        // Overwrites trash versions size with size.
        fragment.setTrashVersionsSize(size);
    }

    /**
     * Rebuilds the bucket's eight absolute totals from fragment counters, overwriting what the
     * delta methods had accumulated; quota, expiry and delta counters stay untouched. Both LIVE
     * and TRASH entries must be present, since a missing one makes sumFragments iterate null and
     * throw NullPointerException.
     */
    public void recalculate(DirectoryNamespace dn, Map<FragmentType, Collection<Fragment>> counters) {
        lock.writeLock().lock();
        try {
            var key = dn.getNamespaceId();
            var bucket = buckets.get(key);
            if (bucket == null) {
                return;
            }

            // AtomicLong serves as a mutable out-parameter for sumFragments.
            AtomicLong liveSizeSum = new AtomicLong(0);
            AtomicLong liveVersionSum = new AtomicLong(0);
            AtomicLong liveFileSum = new AtomicLong(0);
            AtomicLong liveObjectSum = new AtomicLong(0);
            AtomicLong liveTrashVersionSum = new AtomicLong(0);
            sumFragments(counters.get(FragmentType.LIVE), liveSizeSum, liveVersionSum, liveFileSum, liveObjectSum,
                    liveTrashVersionSum);

            AtomicLong trashSizeSum = new AtomicLong(0);
            AtomicLong trashVersionSum = new AtomicLong(0);
            AtomicLong trashFileSum = new AtomicLong(0);
            AtomicLong trashObjectSum = new AtomicLong(0);
            // Passing null skips trash versions of trash fragments, so only live fragments
            // contribute that field.
            sumFragments(counters.get(FragmentType.TRASH), trashSizeSum, trashVersionSum, trashFileSum, trashObjectSum,
                    null);

            // Trashed versions of live fragments count as trash versioning space
            trashVersionSum.accumulateAndGet(liveTrashVersionSum.get(), Math::addExact);

            // Live sums become live space, live versioning space and the live file and block
            // counts; trash sums become the trash equivalents, with live trash versions of 40 and
            // trash versioning of 60 giving trash versioning space 100.
            bucket.setLiveBytes(liveSizeSum.get());
            bucket.setTrashBytes(liveVersionSum.get());
            bucket.setHotBytes(liveFileSum.get());
            bucket.setColdBytes(liveObjectSum.get());
            bucket.setHotCount(trashSizeSum.get());
            bucket.setRetainedCount(trashVersionSum.get());
            bucket.setPendingCount(trashFileSum.get());
            bucket.setExpiringBytes(trashObjectSum.get());
        } finally {
            lock.writeLock().unlock();
        }
    }

    private static void sumFragments(Collection<Fragment> fragments, AtomicLong size, AtomicLong versions,
            AtomicLong files, AtomicLong objects, AtomicLong trashVersions) {
        // Each sum uses addExact, so overflow throws ArithmeticException partway and the caller
        // then sets nothing.
        for (Fragment fragment : fragments) {
            size.accumulateAndGet(fragment.getNamespaceSize(), Math::addExact);
            versions.accumulateAndGet(fragment.getVersioningSize(), Math::addExact);
            files.accumulateAndGet(fragment.getNumOfFiles(), Math::addExact);
            objects.accumulateAndGet(fragment.getNumOfDataObjects(), Math::addExact);
            if (trashVersions != null) {
                trashVersions.accumulateAndGet(fragment.getTrashVersionsSize(), Math::addExact);
            }
        }
    }

    /**
     * Fragment-only setters, like the static helpers above.
     */
    public static void setNumOfFiles(Fragment fragment, long size) {
        fragment.setNumOfFiles(size);
    }

    public static void setNumOfDataObjects(Fragment fragment, long size) {
        fragment.setNumOfDataObjects(size);
    }

    public void applyLiveFileDelta(FileNode fileNode, long before, long after) {
        var ns = fileNode.getNamespace().getNamespaceId();
        var delta = after - before;
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(ns);
            if (bucket == null) {
                return;
            }
            // Moves the live file count, clamped at zero; the fragment's file count takes the raw
            // delta.
            bucket.addHotBytes(delta);
        } finally {
            lock.writeLock().unlock();
        }
        var fragment = fileNode.getFragment();
        if (fragment != null) {
            fragment.addNumOfFiles(delta);
        }
    }

    public void applyTrashFileDelta(FileNode fileNode, long before, long after) {
        var ns = fileNode.getNamespace().getNamespaceId();
        var delta = after - before;
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(ns);
            if (bucket == null) {
                return;
            }
            // Moves the trash file count, while the fragment gets the same addNumOfFiles call as
            // the live version.
            bucket.addPendingCount(delta);
        } finally {
            lock.writeLock().unlock();
        }
        var fragment = fileNode.getFragment();
        if (fragment != null) {
            fragment.addNumOfFiles(delta);
        }
    }

    public void setQuota(String bucketName, long delta) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // Adds delta to uploadedBytes, reported once as newUploads; quota and threshold stay
            // unchanged.
            bucket.addUploadedBytes(delta);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void setThreshold(String bucketName, long delta) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // Counts the delta as newDownloads and applies the quota and overflow split.
            bucket.addDeletion(delta);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void setRetention(String bucketName, long delta) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // Adds to the counter reported as newDeletes.
            bucket.addUploadedCount(delta);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void recordAccess(String bucketName, int size, Instant creationTime, boolean live) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // Nothing is scheduled when no retention period is loaded or the period has already
            // passed; size widens from int to long.
            bucket.scheduleExpiry(size, creationTime, live);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void promoteBuckets(String bucketName) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // Pending expiry entries become live ones; the reported totals stay the same.
            bucket.promotePending();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void demoteBuckets(String bucketName) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // Moves every live and trash entry into the expired maps, whatever its day.
            bucket.expireLive();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void expireBuckets(String bucketName) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // Sends live entries back to pending.
            bucket.settlePending();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void addUploaded(String bucketName, long delta) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // Raises newLastCloudUsedSize and last cloud used size together.
            bucket.addDeletedCount(delta);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void addDeleted(String bucketName, long delta) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // Raises deletedLastCloudUsedSize and lowers last cloud used size, clamped at zero.
            bucket.addDeleteCount(delta);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void recordHits(String bucketName, SequencedSet<Integer> providers, long size, boolean promotion,
            Instant timestamp) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // Records the removal for each provider; a true promotion flag then increments the
            // counter reported as deletedAggregations.
            bucket.recordSetHit(providers, size, timestamp);
            if (promotion) {
                bucket.recordDemotion();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void recordRequests(String bucketName, SequencedSet<Integer> appends,  long sizes, boolean deletions,
                               Instant appliedTimestamp, SequencedMap<Integer, ResponseType> responses, SequencedSet<Integer> updates,
                               Map<Integer, Long> penalties) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // All four calls share sizes and the UTC day of appliedTimestamp, and each creates
            // that day's map, so every call on a known bucket leads to a new snapshot; deletions
            // increments the counter reported as newAggregations.
            bucket.recordSetAccess(appends, sizes, appliedTimestamp);
            bucket.recordMapAccess(responses, sizes, appliedTimestamp);
            bucket.recordSetDelete(updates, sizes, appliedTimestamp);
            bucket.recordSizes(penalties, sizes, appliedTimestamp);
            if (deletions) {
                bucket.recordPromotion();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void recordTimed(String bucketName, SequencedMap<Integer, ResponseType> expected, Long provider, SequencedSet<Integer> actual,
            Long increments, Instant responseTimestamp) {
        lock.writeLock().lock();
        try {
            var bucket = buckets.get(bucketName);
            if (bucket == null) {
                return;
            }
            // provider is the byte count for each expected response and increments the byte count
            // for recordDelete on actual; both Longs are unboxed, so a null one throws
            // NullPointerException.
            bucket.recordMapAccess(expected, provider, responseTimestamp);
            bucket.recordSetDelete(actual, increments, responseTimestamp);
        } finally {
            lock.writeLock().unlock();
        }
    }
}
