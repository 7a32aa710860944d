/*
 * Holds the live accounting for one cache disk: its location, size limit, used bytes, bytes
 * reserved by in-flight parallel writes, dirty bytes and the evicting, frozen and offline flags.
 * Writers of limit, diskUsed and parallelWriteBytes take sizeLock, whose sizeChanged condition
 * lets reserveParallelWrite wait until releaseParallelWrite frees room. dirtyBytes has its own
 * dirtyLock, and every getter reads the volatile fields without locking. Each reservation is meant
 * to be paired with a release of the same byte count, and the sync-state methods need setMetadata
 * to have been called first.
 */
package io.zalnetia.core.storageService.cache;

import io.zalnetia.CacheMigrationStatus;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.rocksdb.repository.cache.CacheDbObject;
import io.zalnetia.core.storageService.cache.location.CacheDiskLocation;

import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CacheInstance {

    // Maximum number of bytes allowed to be written in parallel (added to disk_used by the
    // calling tasks).
    private static final long MAX_PARALLEL_WRITE_BYTES = 536870912L;

    private final String id;
    private volatile CacheDiskLocation location;
    private volatile CacheDbObject metadata;
    private volatile boolean evicting;
    private volatile boolean frozen;
    /**
     * Cleared whenever eviction is switched off.
     */
    private volatile int pendingFlushes;
    private final Lock sizeLock;
    private final Condition sizeChanged;
    /**
     * A negative limit means unlimited in the clamp methods; toString prints "unlimited" only for
     * exactly -1.
     */
    private volatile long limit;
    private volatile long diskUsed;
    private volatile long parallelWriteBytes;
    private final Lock dirtyLock;
    private volatile long dirtyBytes;
    private volatile boolean offline;

    public CacheInstance(String id, CacheDiskLocation location, long limit, boolean evicting, boolean frozen) {
        this.id = Objects.requireNonNull(id);
        this.location = Objects.requireNonNull(location);
        this.evicting = evicting;
        this.frozen = frozen;
        this.metadata = null;
        this.sizeLock = new ReentrantLock();
        this.sizeChanged = this.sizeLock.newCondition();
        this.limit = limit;
        this.diskUsed = 0;
        this.parallelWriteBytes = 0;
        this.dirtyLock = new ReentrantLock();
        this.dirtyBytes = 0;
        this.offline = false;
    }

    public String getId() {
        return this.id;
    }

    public CacheDiskLocation getLocation() {
        return this.location;
    }

    public void setLocation(CacheDiskLocation newLocation) {
        this.location = Objects.requireNonNull(newLocation);
    }

    public String getPath() {
        return this.location.getPathString();
    }

    /**
     * Zero while evicting, which makes getFreeBudget at most zero and getUsedBudget the current
     * usage capped at the limit.
     */
    public long getWriteBudget(CacheManager cacheManager) {
        if (this.evicting) {
            return 0;
        }

        return this.location.getUsableSpace(cacheManager);
    }

    /**
     * Example: limit 100, used 80 and a write budget of 50 give min(20, 50) = 20.
     */
    public long getFreeBudget(CacheManager cacheManager) {
        return this.clampToFree(getWriteBudget(cacheManager));
    }

    /**
     * With the same numbers, min(80 + 50, 100) gives 100.
     */
    public long getUsedBudget(CacheManager cacheManager) {
        return this.clampToLimit(getWriteBudget(cacheManager));
    }

    public boolean isEvicting() {
        return this.evicting;
    }

    public void setEvicting(boolean evicting) {
        if (!evicting) {
            this.pendingFlushes = 0;
        }

        this.evicting = evicting;
    }

    public boolean isFrozen() {
        return this.frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /**
     * Any one of the three flags makes the cache unavailable.
     */
    public boolean isAvailable() {
        return !this.evicting && !this.frozen && !this.offline;
    }

    public int getPendingFlushes() {
        return this.pendingFlushes;
    }

    public void setPendingFlushes(int pendingFlushes) {
        this.pendingFlushes = pendingFlushes;
    }

    public CacheDbObject getMetadata() {
        return this.metadata;
    }

    public void setMetadata(CacheDbObject o) {
        this.metadata = o;
    }

    public long getLimit() {
        return this.limit;
    }

    public void setLimit(long limit) {
        this.sizeLock.lock();
        try {
            this.limit = limit;
        } finally {
            this.sizeLock.unlock();
        }
    }

    public long getDiskUsed() {
        return this.diskUsed;
    }

    public void setDiskUsed(long diskUsed) {
        this.sizeLock.lock();
        try {
            this.diskUsed = diskUsed;
        } finally {
            this.sizeLock.unlock();
        }
    }

    /**
     * A negative result is logged and floored at zero rather than stored.
     */
    public void adjustDiskUsed(long bytesDelta) {
        this.sizeLock.lock();
        try {
            long newValue = this.diskUsed + bytesDelta;
            if (newValue < 0) {
                Loggers.systemLogger.warn("!!! NEGATIVE SIZE IN CACHE DISK SIZE !!! {} - {}", newValue, this.location.toString());
                this.diskUsed = 0L;
            } else {
                this.diskUsed = newValue;
            }
        } finally {
            this.sizeLock.unlock();
        }
    }

    /**
     * Blocks until the reservation fits under the cap, or until nothing else is reserved, then
     * returns the new total. If await is
     * interrupted, nothing has been reserved.
     */
    public long reserveParallelWrite(long bytesToWrite) throws InterruptedException {
        if (bytesToWrite < 0) {
            throw new IllegalArgumentException("negative bytesToWrite when starting parallel write");
        }

        this.sizeLock.lock();
        try {
            while (true) {
                long current = this.parallelWriteBytes;
                long updated = current + bytesToWrite;
                // The current == 0 escape admits a single write larger than the cap on an idle
                // cache: with 400 MiB reserved a 200 MiB request waits, but with nothing reserved
                // a 600 MiB request goes through. await releases sizeLock while waiting.
                if (updated <= MAX_PARALLEL_WRITE_BYTES || current == 0) {
                    this.parallelWriteBytes = updated;
                    return updated;
                }

                this.sizeChanged.await();
            }
        } finally {
            this.sizeLock.unlock();
        }
    }

    /**
     * Takes the same count passed to reserveParallelWrite; with addToDiskUsed the bytes move into
     * diskUsed under the same lock, with no zero floor on that side.
     */
    public void releaseParallelWrite(long bytesToWrite, boolean addToDiskUsed) {
        if (bytesToWrite < 0) {
            throw new IllegalArgumentException("negative bytesToWrite when finishing parallel write");
        }

        this.sizeLock.lock();
        try {
            long updated = this.parallelWriteBytes - bytesToWrite;
            if (updated < 0) {
                Loggers.systemLogger.warn("!!! NEGATIVE SIZE IN CACHE DISK PARALLEL WRITE SIZE !!! {} - {}", updated, this.location.toString());
                this.parallelWriteBytes = 0L;
            } else {
                this.parallelWriteBytes = updated;
            }
            if (addToDiskUsed) {
                this.diskUsed += bytesToWrite;
            }
            // signalAll rather than signal, since one release can make room for several waiting
            // reservations.
            this.sizeChanged.signalAll();
        } finally {
            this.sizeLock.unlock();
        }
    }

    public long getParallelWriteBytes() {
        return this.parallelWriteBytes;
    }

    /**
     * Can go negative: limit 100 and used 120 give -20 for any non-negative request.
     */
    public long clampToFree(long requested) {
        long limit = this.limit;
        long diskUsed = this.diskUsed;
        if (limit < 0) {
            return requested;
        }
        return Math.min(limit - diskUsed, requested);
    }

    /**
     * Unlimited caches just add the request to the current usage.
     */
    public long clampToLimit(long requested) {
        long limit = this.limit;
        long diskUsed = this.diskUsed;
        if (limit < 0) {
            return diskUsed + requested;
        }
        return Math.min(diskUsed + requested, limit);
    }

    public long getDirtyBytes() {
        return this.dirtyBytes;
    }

    /**
     * Unlike subtraction, additions are neither floored nor checked.
     */
    public void addDirtyBytes(long bytesToAdd) {
        this.dirtyLock.lock();
        try {
            this.dirtyBytes = this.dirtyBytes + bytesToAdd;
        } finally {
            this.dirtyLock.unlock();
        }
    }

    public void subtractDirtyBytes(long bytesToSubtract) {
        this.dirtyLock.lock();
        try {
            long newValue = this.dirtyBytes - bytesToSubtract;
            if (newValue < 0) {
                Loggers.systemLogger.warn("!!! NEGATIVE SIZE IN CACHE DISK DIRTY SIZE !!! {} - {}", newValue, this.location.toString());
                this.dirtyBytes = 0L;
            } else {
                this.dirtyBytes = newValue;
            }
        } finally {
            this.dirtyLock.unlock();
        }
    }

    /**
     * Throws NullPointerException until setMetadata has supplied a non-null object; the two
     * sync-state methods below have the same precondition.
     */
    public boolean isMetadataReady() {
        return this.metadata.hasMetadata();
    }

    public void setSyncState(CacheMigrationStatus status) {
        this.metadata.setMetadata(status);
    }

    public CacheMigrationStatus getSyncState() {
        return this.metadata.getMetadata();
    }

    @Override
    public String toString() {
        CacheDiskLocation local = this.location;
        long localLimit = this.limit;
        long localUsed = this.diskUsed;

        String limitString = localLimit == -1 ? "unlimited" : Long.toString(localLimit);
        return "Cache id " + this.id
                + " " + local.toString()
                + "  size " + localUsed
                + " (" + limitString + ")";
    }

    @Override
    public boolean equals(Object other) {
        // Identity is the id alone, so two instances for one id are equal even with different
        // locations or sizes.
        return other instanceof CacheInstance && Objects.equals(this.id, ((CacheInstance) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id);
    }

    public boolean isOffline() {
        return this.offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}
