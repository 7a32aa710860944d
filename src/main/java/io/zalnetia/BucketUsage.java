/*
 * Keeps one namespace's storage and traffic accounting and turns it into two reports: a
 * current-state VolumeAnalytics from toStats and a list of timestamped PlatformVolumeAnalytics
 * snapshots from getSnapshots. Absolute totals are either overwritten by set methods or moved by
 * add methods that never go below zero, while a second group of counters and maps collects deltas
 * that each snapshot captures and then resets. Sizes awaiting release are kept per UTC day in four
 * maps: scheduleExpiry fills the pending pair, promotePending moves them to the live pair,
 * settlePending moves them back, and expireLive empties the live pair into the expired maps. None
 * of the maps or the snapshot list is synchronized, so callers must keep writers apart, as
 * UsageTracker does with its lock.
 */
package io.zalnetia;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;

import io.zalnetia.client.model.GhostSpaceReleaseInfo;
import io.zalnetia.client.model.Volume;
import io.zalnetia.client.model.VolumeUsage;
import io.zalnetia.objectStorage.client.messages.ResponseType;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.SequencedMap;
import java.util.SequencedSet;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

final class BucketUsage {

    /**
     * Namespace id written into every snapshot as namespaceId; the constructor rejects null.
     */
    private final String key;

    /**
     * Reported as live space in both reports; snapshots add the pending and live-tier day maps to
     * it.
     */
    private final AtomicLong liveBytes;
    /**
     * Reported as live versioning space in both reports.
     */
    private final AtomicLong trashBytes;
    /**
     * Appears only in snapshots, as liveNumOfFiles; coldBytes likewise appears as liveNumOfBlocks.
     */
    private final AtomicLong hotBytes;
    private final AtomicLong coldBytes;
    /**
     * Reported as trash space; snapshots add the trash-tier day maps to it.
     */
    private final AtomicLong liveCount;
    /**
     * Reported as trash versioning space.
     */
    private final AtomicLong trashCount;
    /**
     * Appears only in snapshots, as trashNumOfFiles; coldCount likewise as trashNumOfBlocks.
     */
    private final AtomicLong hotCount;
    private final AtomicLong coldCount;
    /**
     * From here through demotions, plus expiringBytes, providerStats, uploadedCount and
     * deletedCount, the fields are deltas: each snapshot reports them once and then zeroes or
     * empties them, and any non-zero one makes isUnchanged false.
     */
    private final AtomicLong uploadedBytes;
    private final AtomicLong deletedBytes;
    private final AtomicLong pendingCount;
    private final AtomicLong promotions;
    private final AtomicLong demotions;
    /**
     * Per-day sizes moved out by expireLive since the last snapshot; emitted as newGhostSpace.
     */
    private final NavigableMap<Instant, Long> expiringBytes;
    /**
     * Per UTC day, per provider id accumulators filled by the record methods; emitted as
     * newCloudObjectUpdates.
     */
    private final Map<Instant, Map<Integer, CloudObjectUpdates>> providerStats;
    private final AtomicLong uploadedCount;
    private final AtomicLong deletedCount;
    /**
     * Keys are UTC midnights computed by scheduleExpiry; the pending maps are filled first and the
     * live ones only through promotePending.
     */
    private final NavigableMap<Instant, Long> pendingLiveByDay;
    private final NavigableMap<Instant, Long> liveByDay;
    private final NavigableMap<Instant, Long> pendingTrashByDay;
    private final NavigableMap<Instant, Long> trashByDay;
    /**
     * From here through quotaOverflow, plus expiryByDay and accessedBytes, the values are
     * overwritten by load from the volume's usage.
     */
    private final AtomicLong capacityLimit;
    private final AtomicLong quota;
    private final AtomicLong threshold;
    private final AtomicLong retentionDays;
    private final AtomicLong retainedBytes;
    /**
     * Grows through addDeletion up to quota; whatever would push it past quota is added to
     * quotaOverflow instead.
     */
    private final AtomicLong quotaUsed;
    private final AtomicLong quotaOverflow;
    /**
     * Release schedule loaded from the volume plus whatever expireLive moves in; counted in ghost
     * space.
     */
    private final NavigableMap<Instant, Long> expiryByDay;
    /**
     * Raised by addDeletedCount and lowered, never below zero, by addDeleteCount; reported as last
     * cloud used size.
     */
    private final AtomicLong accessedBytes;
    private final List<PlatformVolumeAnalytics> snapshots;
    /**
     * Baseline for isUnchanged; clearSnapshots leaves it in place, so clearing the list does not
     * by itself force a fresh snapshot.
     */
    private volatile PlatformVolumeAnalytics latestSnapshot;

    /**
     * Everything starts at zero or empty with no baseline snapshot, so the first getSnapshots call
     * always builds one.
     */
    BucketUsage(String key) {
        this.key = Objects.requireNonNull(key);
        this.liveBytes = new AtomicLong(0);
        this.trashBytes = new AtomicLong(0);
        this.hotBytes = new AtomicLong(0);
        this.coldBytes = new AtomicLong(0);
        this.liveCount = new AtomicLong(0);
        this.trashCount = new AtomicLong(0);
        this.hotCount = new AtomicLong(0);
        this.coldCount = new AtomicLong(0);
        this.uploadedBytes = new AtomicLong(0);
        this.deletedBytes = new AtomicLong(0);
        this.pendingCount = new AtomicLong(0);
        this.promotions = new AtomicLong(0);
        this.demotions = new AtomicLong(0);
        this.expiringBytes = new TreeMap<>();
        this.providerStats = new HashMap<>();
        this.uploadedCount = new AtomicLong(0);
        this.deletedCount = new AtomicLong(0);
        this.pendingLiveByDay = new TreeMap<>();
        this.liveByDay = new TreeMap<>();
        this.pendingTrashByDay = new TreeMap<>();
        this.trashByDay = new TreeMap<>();
        this.capacityLimit = new AtomicLong(0);
        this.quota = new AtomicLong(0);
        this.threshold = new AtomicLong(0);
        this.retentionDays = new AtomicLong(0);
        this.retainedBytes = new AtomicLong(0);
        this.quotaUsed = new AtomicLong(0);
        this.quotaOverflow = new AtomicLong(0);
        this.expiryByDay = new TreeMap<>();
        this.accessedBytes = new AtomicLong(0);
        this.snapshots = new ArrayList<>();
        this.latestSnapshot = null;
    }

    /**
     * Clamps at zero: with 50 stored, a delta of -80 leaves 0, not -30.
     */
    void addLiveBytes(long delta) {
        liveBytes.accumulateAndGet(delta, (cur, d) -> Math.max(cur + d, 0));
    }

    /**
     * Overwrites without clamping, so a negative value is stored as given.
     */
    void setLiveBytes(long value) {
        liveBytes.set(value);
    }

    void addTrashBytes(long delta) {
        trashBytes.accumulateAndGet(delta, (cur, d) -> Math.max(cur + d, 0));
    }

    void setTrashBytes(long value) {
        trashBytes.set(value);
    }

    void setHotBytes(long value) {
        hotBytes.set(value);
    }

    /**
     * Same clamped add as addLiveBytes, applied to hotBytes.
     */
    public void addHotBytes(long delta) {
        hotBytes.accumulateAndGet(delta, (cur, d) -> Math.max(cur + d, 0));
    }

    void setColdBytes(long value) {
        coldBytes.set(value);
    }

    /**
     * Writes liveCount, the value reported as trash space.
     */
    void setHotCount(long value) {
        liveCount.set(value);
    }

    /**
     * Clamped add to liveCount, the trash space total.
     */
    void addColdBytes(long delta) {
        liveCount.accumulateAndGet(delta, (cur, d) -> Math.max(cur + d, 0));
    }

    /**
     * Writes trashCount, the trash versioning space.
     */
    void setRetainedCount(long value) {
        trashCount.set(value);
    }

    /**
     * Clamped add to trashCount.
     */
    void addDeletedBytes(long delta) {
        trashCount.accumulateAndGet(delta, (cur, d) -> Math.max(cur + d, 0));
    }

    /**
     * Writes hotCount, reported as trashNumOfFiles.
     */
    void setPendingCount(long value) {
        hotCount.set(value);
    }

    /**
     * Clamped add to hotCount.
     */
    public void addPendingCount(long delta) {
        hotCount.accumulateAndGet(delta, (cur, d) -> Math.max(cur + d, 0));
    }

    /**
     * Writes coldCount, reported as trashNumOfBlocks.
     */
    void setExpiringBytes(long value) {
        coldCount.set(value);
    }

    /**
     * Unclamped; reported as newUploads and zeroed by the next snapshot.
     */
    void addUploadedBytes(long delta) {
        uploadedBytes.addAndGet(delta);
    }

    /**
     * Adds delta to deletedBytes, then splits it between quotaUsed and quotaOverflow: with quota
     * 100 and 90 used, a delta of 5 raises used to 95, while a delta of 30 gives overflow
     * 90+30-100 = 20, sets used to 100 and adds 20 to overflow. Once used has reached quota, and
     * before load while quota is 0, each delta goes wholly to overflow.
     */
    void addDeletion(long delta) {
        deletedBytes.addAndGet(delta);
        if (quotaUsed.get() < quota.get() && quotaUsed.get() + delta <= quota.get()) {
            quotaUsed.addAndGet(delta);
        } else {
            long overflow = quotaUsed.get() + delta - quota.get();
            quotaUsed.set(Math.max(quota.get(), quotaUsed.get()));
            quotaOverflow.addAndGet(overflow);
        }
    }

    /**
     * Feeds pendingCount, reported as newDeletes.
     */
    void addUploadedCount(long delta) {
        pendingCount.addAndGet(delta);
    }

    /**
     * Adds to uploadedCount, reported as newLastCloudUsedSize, and the same amount to
     * accessedBytes.
     */
    void addDeletedCount(long delta) {
        uploadedCount.addAndGet(delta);
        accessedBytes.addAndGet(delta);
    }

    /**
     * Adds to deletedCount and takes the same amount from accessedBytes, clamped at zero.
     */
    void addDeleteCount(long delta) {
        deletedCount.addAndGet(delta);
        accessedBytes.accumulateAndGet(delta, (cur, d) -> Math.max(cur - d, 0));
    }

    /**
     * Counted as newAggregations in the next snapshot; demotions likewise as deletedAggregations.
     */
    void recordPromotion() {
        promotions.incrementAndGet();
    }

    void recordDemotion() {
        demotions.incrementAndGet();
    }

    void scheduleExpiry(long sizeBytes, Instant snapshotInstant, boolean liveTier) {
        long days = retentionDays.get();
        // Without a retention period loaded nothing is scheduled.
        if (days <= 0L) {
            return;
        }
        // Whole days since snapshotInstant, with a future instant counting as zero; retention 30
        // and an instant 10.6 days ago give 10 elapsed and 20 remaining.
        long remaining = days - Math.max(0, Duration.between(snapshotInstant, Instant.now()).toDays());
        if (remaining <= 0L) {
            return;
        }
        // The key is the UTC midnight of the day that lies remaining days ahead, so calls landing
        // on the same day share one entry; merge sums sizes and addExact throws
        // ArithmeticException on overflow.
        Instant day = Instant.now().plus(remaining, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS);
        if (liveTier) {
            pendingLiveByDay.merge(day, sizeBytes, Math::addExact);
        } else {
            pendingTrashByDay.merge(day, sizeBytes, Math::addExact);
        }
    }

    /**
     * Empties both pending maps into the live pair; sumLive and sumTrash count pending and live
     * together, so the reported totals stay the same.
     */
    void promotePending() {
        // Entries are merged, so a day already present in liveByDay takes the sum of the two.
        pendingLiveByDay.forEach((day, size) -> liveByDay.merge(day, size, Math::addExact));
        pendingLiveByDay.clear();
        pendingTrashByDay.forEach((day, size) -> trashByDay.merge(day, size, Math::addExact));
        pendingTrashByDay.clear();
    }

    /**
     * Handles only the live pair; entries still pending stay where they are.
     */
    void expireLive() {
        expireDue(liveByDay);
        expireDue(trashByDay);
    }

    /**
     * Takes every entry whatever its day, adding it both to expiringBytes for the next snapshot
     * and to expiryByDay, which keeps it in ghost space; removing through the iterator is what
     * empties the map during the walk without a ConcurrentModificationException.
     */
    private void expireDue(NavigableMap<Instant, Long> live) {
        Iterator<Map.Entry<Instant, Long>> iterator = live.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Instant, Long> entry = iterator.next();
            Instant day = entry.getKey();
            Long size = entry.getValue();
            this.expiringBytes.merge(day, size, Math::addExact);
            this.expiryByDay.merge(day, size, Math::addExact);
            iterator.remove();
        }
    }

    /**
     * Returns the live pair to pending, the reverse of promotePending; sums are unchanged.
     */
    void settlePending() {
        movePending(liveByDay, pendingLiveByDay);
        movePending(trashByDay, pendingTrashByDay);
    }

    // Moves every entry of the first map back into the second one
    private void movePending(NavigableMap<Instant, Long> live, NavigableMap<Instant, Long> pending) {
        Iterator<Map.Entry<Instant, Long>> iterator = live.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Instant, Long> entry = iterator.next();
            pending.merge(entry.getKey(), entry.getValue(), Math::addExact);
            iterator.remove();
        }
    }

    /**
     * Calls recordAddition(storedBytes) on each provider's accumulator for the UTC day of
     * recordedAt, creating both map levels on first use; the day map is created even for an empty
     * set, which alone makes the next getSnapshots build a snapshot.
     */
    void recordSetAccess(SequencedSet<Integer> assignedProviders, long storedBytes, Instant recordedAt) {
        Instant day = recordedAt.truncatedTo(ChronoUnit.DAYS);
        Map<Integer, CloudObjectUpdates> dailyStats = providerStats.computeIfAbsent(day, k -> new HashMap<>());
        for (Integer prov : assignedProviders) {
            dailyStats.computeIfAbsent(prov, p -> new CloudObjectUpdates())
                    .recordAddition(storedBytes);
        }
    }

    /**
     * Each provider gets recordResponse with its own response type and the shared byte count.
     */
    void recordMapAccess(SequencedMap<Integer, ResponseType> responsesByProvider, long responseBytes, Instant recordedAt) {
        Instant day = recordedAt.truncatedTo(ChronoUnit.DAYS);
        Map<Integer, CloudObjectUpdates> dailyStats = providerStats.computeIfAbsent(day, k -> new HashMap<>());
        for (Map.Entry<Integer, ResponseType> e : responsesByProvider.entrySet()) {
            dailyStats.computeIfAbsent(e.getKey(), p -> new CloudObjectUpdates())
                .recordResponse(e.getValue(), responseBytes);
        }
    }

    /**
     * Same day and provider lookup as recordSetAccess, ending in recordDelete.
     */
    void recordSetDelete(SequencedSet<Integer> assignedProviders, long storedBytes, Instant recordedAt) {
        Instant day = recordedAt.truncatedTo(ChronoUnit.DAYS);
        Map<Integer, CloudObjectUpdates> dailyStats = providerStats.computeIfAbsent(day, k -> new HashMap<>());
        for (Integer prov : assignedProviders) {
            dailyStats.computeIfAbsent(prov, p -> new CloudObjectUpdates())
                    .recordDelete(storedBytes);
        }
    }

    /**
     * Each provider gets recordSize with the shared sizeThreshold and its own expected size; keys
     * are unboxed to int, so a null key throws NullPointerException.
     */
    public void recordSizes(Map<Integer, Long> expectedSizes, long sizeThreshold, Instant penaltyTime) {
        Instant day = penaltyTime.truncatedTo(ChronoUnit.DAYS);
        Map<Integer, CloudObjectUpdates> dailyStats = providerStats.computeIfAbsent(day, k -> new HashMap<>());
        for (int prov : expectedSizes.keySet()) {
            dailyStats.computeIfAbsent(prov, p -> new CloudObjectUpdates())
                    .recordSize(sizeThreshold, expectedSizes.get(prov));
        }
    }

    /**
     * Same lookup again, passing cls to recordRemoval for each provider.
     */
    void recordSetHit(SequencedSet<Integer> providers, long cls, Instant occurredAt) {
        Instant day = occurredAt.truncatedTo(ChronoUnit.DAYS);
        Map<Integer, CloudObjectUpdates> dailyStats = providerStats.computeIfAbsent(day, k -> new HashMap<>());
        for (Integer p : providers) {
            CloudObjectUpdates upd = dailyStats.computeIfAbsent(p, id -> new CloudObjectUpdates());
            upd.recordRemoval(cls);
        }
    }

    /**
     * Overwrites volume settings and quota counters only; size and count totals, the four day
     * maps, deltas and snapshots are left as they are, so a second call refreshes rather than
     * resets.
     */
    void load(Volume volume) {
        VolumeUsage usage = volume.getUsage();
        capacityLimit.set(usage.getStorageBytes());
        quota.set(usage.getDownloadsBytes());
        threshold.set(usage.getExtraDownloadsBytes());
        retentionDays.set(volume.getMinStorageDuration().intValue());
        retainedBytes.set(usage.getLastCloudQuota());
        quotaUsed.set(usage.getDownloadsUsed());
        quotaOverflow.set(usage.getExtraDownloadsUsed());
        // Replaced wholesale, which also drops anything expireLive had added; for duplicate
        // release instants put keeps the last value.
        expiryByDay.clear();
        for (GhostSpaceReleaseInfo releaseInfo : usage.getGhostSpaceReleaseInfo()) {
            expiryByDay.put(releaseInfo.getReleaseAt(), releaseInfo.getValue());
        }
        accessedBytes.set(usage.getLastCloudUsage());
    }

    long getCapacityLimit() {
        return capacityLimit.get();
    }

    /**
     * Same figure as the total size reported by toStats.
     */
    long getTotalSize() {
        return totalWith(sumAll());
    }

    /**
     * Reads without resetting anything; here live space is liveBytes alone, and ghost space holds
     * expiryByDay plus all four day maps. Live 100, live versioning 20, trash 30, trash versioning
     * 10 and 50 in the maps give a total of 210.
     */
    VolumeAnalytics toStats() {
        long pending = sumAll();
        long liveVersioningSize = totalWith(pending);
        return VolumeAnalytics.builder()
                .setStorageQuota(capacityLimit.get())
                .setTotalSize(liveVersioningSize)
                .setLiveSpace(liveBytes.get())
                .setLiveVersioningSpace(trashBytes.get())
                .setTrashSpace(liveCount.get())
                .setTrashVersioningSpace(trashCount.get())
                .setGhostSpace(pending)
                .setGhostSpaceReleaseInfo(ImmutableSortedMap.copyOfSorted(mergedExpiry()))
                .setDownloadQuota(quota.get())
                .setDownloads(quotaUsed.get())
                .setExtraDownloadQuota(threshold.get())
                .setExtraDownloads(quotaOverflow.get())
                .setLastCloudQuota(retainedBytes.get())
                .setLastCloudUsedSize(accessedBytes.get())
                .build();
    }

    /**
     * Sums all five day maps per instant into a fresh TreeMap, so a day found in several maps
     * appears once with the combined size.
     */
    private SortedMap<Instant, Long> mergedExpiry() {
        TreeMap<Instant, Long> merged = new TreeMap<>();
        merged.putAll(this.expiryByDay);
        this.liveByDay.forEach((instant, size) -> merged.merge(instant, size, Math::addExact));
        this.pendingLiveByDay.forEach((instant, size) -> merged.merge(instant, size, Math::addExact));
        this.trashByDay.forEach((instant, size) -> merged.merge(instant, size, Math::addExact));
        this.pendingTrashByDay.forEach((instant, size) -> merged.merge(instant, size, Math::addExact));
        return merged;
    }

    /**
     * Builds a snapshot only when isUnchanged is false, which also zeroes the deltas; calls with
     * nothing new return the same contents. The unmodifiable view is backed by the list, so later
     * additions show through it.
     */
    List<PlatformVolumeAnalytics> getSnapshots() {
        if (!isUnchanged()) {
            latestSnapshot = snapshot();
            snapshots.add(latestSnapshot);
            snapshots.sort(Comparator.comparing(PlatformVolumeAnalytics::getTs));
        }
        return Collections.unmodifiableList(snapshots);
    }

    /**
     * Only the list is cleared; latestSnapshot stays as the comparison baseline.
     */
    void clearSnapshots() {
        snapshots.clear();
    }

    /**
     * addExact guards the sum within each map, but the two additions joining the three sums are
     * plain long additions.
     */
    private long sumAll() {
        return expiryByDay.values().stream().mapToLong(Long::longValue).reduce(0L, Math::addExact)
                + sumLive()
                + sumTrash();
    }

    private long sumLive() {
        return pendingLiveByDay.values().stream().mapToLong(Long::longValue).reduce(0L, Math::addExact)
                + liveByDay.values().stream().mapToLong(Long::longValue).reduce(0L, Math::addExact);
    }

    private long sumTrash() {
        return pendingTrashByDay.values().stream().mapToLong(Long::longValue).reduce(0L, Math::addExact)
                + trashByDay.values().stream().mapToLong(Long::longValue).reduce(0L, Math::addExact);
    }

    /**
     * Adds the four absolute byte totals and the ghost amount, throwing ArithmeticException on
     * overflow.
     */
    private long totalWith(long pending) {
        long total = 0L;
        total = Math.addExact(total, liveBytes.get());
        total = Math.addExact(total, trashBytes.get());
        total = Math.addExact(total, liveCount.get());
        total = Math.addExact(total, trashCount.get());
        total = Math.addExact(total, pending);
        return total;
    }

    /**
     * True only when a baseline exists, each absolute value equals what the baseline recorded
     * (live and trash space computed with the day maps as in snapshot), and every delta counter
     * and map is empty; promotePending and settlePending leave those sums equal, so on their own
     * they do not lead to a new snapshot.
     */
    private boolean isUnchanged() {
        return latestSnapshot != null
                && liveBytes.get() + sumLive() == latestSnapshot.getLiveSpace()
                && trashBytes.get() == latestSnapshot.getLiveVersioningSpace()
                && hotBytes.get() == latestSnapshot.getLiveNumOfFiles()
                && coldBytes.get() == latestSnapshot.getLiveNumOfBlocks()
                && liveCount.get() + sumTrash() == latestSnapshot.getTrashSpace()
                && trashCount.get() == latestSnapshot.getTrashVersioningSpace()
                && hotCount.get() == latestSnapshot.getTrashNumOfFiles()
                && coldCount.get() == latestSnapshot.getTrashNumOfBlocks()
                && uploadedBytes.get() == 0L
                && deletedBytes.get() == 0L
                && pendingCount.get() == 0L
                && promotions.get() == 0L
                && demotions.get() == 0L
                && uploadedCount.get() == 0L
                && deletedCount.get() == 0L
                && expiringBytes.isEmpty()
                && providerStats.isEmpty();
    }

    private PlatformVolumeAnalytics snapshot() {
        // Timestamp cut to milliseconds is the sort key in getSnapshots.
        PlatformVolumeAnalytics result = PlatformVolumeAnalytics.builder()
                .ts(Instant.now().truncatedTo(ChronoUnit.MILLIS))
                .namespaceId(this.key)
                .liveSpace(liveBytes.get() + sumLive())
                .liveVersioningSpace(trashBytes.get())
                .liveNumOfFiles(hotBytes.get())
                .liveNumOfBlocks(coldBytes.get())
                .trashSpace(liveCount.get() + sumTrash())
                .trashVersioningSpace(trashCount.get())
                .trashNumOfFiles(hotCount.get())
                .trashNumOfBlocks(coldCount.get())
                .newUploads(uploadedBytes.get())
                .newDownloads(deletedBytes.get())
                .newDeletes(pendingCount.get())
                .newAggregations(promotions.get())
                .deletedAggregations(demotions.get())
                .newGhostSpace(ImmutableSortedMap.copyOfSorted(expiringBytes))
                .newCloudObjectUpdates(ImmutableMap.copyOf(providerStats))
                .newLastCloudUsedSize(uploadedCount.get())
                .deletedLastCloudUsedSize(deletedCount.get())
                .build();

        // Resets run after build, and the immutable copies taken above keep the snapshot's maps
        // intact when the fields are cleared; a write between the reads and these resets would be
        // lost unless the caller holds writers off.
        uploadedBytes.set(0);
        deletedBytes.set(0);
        pendingCount.set(0);
        promotions.set(0);
        demotions.set(0);
        expiringBytes.clear();
        providerStats.clear();
        uploadedCount.set(0);
        deletedCount.set(0);
        return result;
    }
}
