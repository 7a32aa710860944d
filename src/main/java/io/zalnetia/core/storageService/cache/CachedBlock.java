/*
 * Serves byte-range reads and writes on one cached block through in-memory pages over a lazily
 * opened cache location. Whole-block reads and writes bypass the pages and go through
 * CacheOperations to a separately opened location. The first readBlock, writeBlock or truncate
 * opens the location and builds the pages. flush writes the pages back and drops only the
 * location, while close and writeFully drop both, so the next ranged access reopens and, after
 * those two, rebuilds pages.
 */
package io.zalnetia.core.storageService.cache;

import io.zalnetia.BlockDataSource;
import io.zalnetia.BlockVersionId;
import io.zalnetia.CacheContext;
import io.zalnetia.NamedException;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.rocksdb.repository.cache.CacheEntry;
import io.zalnetia.core.storageService.cache.location.CacheLocation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One cached block version, holding its open cache location and in-memory pages. readBlock and
 * writeBlock share the read lock and serialize on the page array, while truncate, flush, close and
 * writeFully take the write lock. The block size is kept in the cache entry ref count.
 */
public class CachedBlock {
    private final long blockId;
    private final int version;
    /**
     * Version id built from blockId and version, passed as the key to the CacheOperations sync,
     * read and write calls.
     */
    private final String key;
    private final CacheEntry cacheEntry;
    private final CacheContext cacheContext;
    private volatile CacheLocation location;
    /**
     * 128 page slots, null until open and again after close or writeFully; ranged reads and writes
     * also lock on this array.
     */
    private BlockSyncKey[] loadedPages;
    /**
     * Fair mode, so a waiting writer such as flush is not overtaken indefinitely by newly arriving
     * readers.
     */
    private final ReentrantReadWriteLock lock;
    /**
     * May run ahead of the cache entry size: growCachedSize only raises it, and setSize and
     * syncCachedSize reset it.
     */
    private int cachedSize;

    public CachedBlock(
            long blockId,
            int blockVersion,
            CacheEntry cacheEntry,
            CacheContext cacheContext
    ) {
        this.blockId = blockId;
        this.version = blockVersion;
        this.key = BlockVersionId.formatBlockId(blockId, blockVersion);
        this.lock = new ReentrantReadWriteLock(true);
        this.cacheContext = cacheContext;
        this.cacheEntry = cacheEntry;
        // cachedSize begins equal to the tracked block size.
        this.cachedSize = cacheEntry.getRefCount();
    }

    public long getBlockId() {
        return blockId;
    }

    public int getVersion() {
        return this.version;
    }

    public String getKey() {
        return this.key;
    }

    public CacheEntry getCacheEntry() {
        return cacheEntry;
    }

    public String getName() {
        return this.cacheEntry.getName();
    }

    public CacheInstance getCache() {
        return cacheEntry.getStorageCache();
    }

    public boolean isEncrypted() {
        return cacheEntry.isPinned();
    }

    public CacheContext getCacheContext() {
        return cacheContext;
    }

    public int getBlockSize() {
        return this.cacheEntry.getRefCount();
    }

    public AtomicInteger getUsageCount() {
        return this.cacheEntry.getRefCounter();
    }

    public int getCachedSize() {
        return cachedSize;
    }

    public CacheLocation getOpenFile() {
        return location;
    }

    /**
     * Raises cachedSize only when the new size is larger.
     */
    public void setBlockSize(int size) {
        cacheEntry.setRefCount(size);
        growCachedSize(size);
    }

    /**
     * Leaves cachedSize untouched.
     */
    public void updateMetadataSize(int size) {
        cacheEntry.setRefCount(size);
    }

    /**
     * Sets both sizes exactly, so cachedSize can shrink here.
     */
    public void setSize(int size) {
        cacheEntry.setRefCount(size);
        this.cachedSize = size;
    }

    public void growCachedSize(int size) {
        if (size > cachedSize) {
            this.cachedSize = size;
        }
    }

    public void syncCachedSize() {
        this.cachedSize = getBlockSize();
    }

    /**
     * Exceptions are logged and rethrown; the read lock is released on every path.
     */
    public int readBlock(int offset, int length, DataBuffer buffer, int buffOffset) throws IOException {
        try {
            lock.readLock().lock();

            // Opens after taking the read lock. open synchronizes on this object, which is separate
            // from the read-write lock.
            open();

            int read = 0;

            if (loadedPages == null) {
                Loggers.systemLogger.error("LoadedPages == null. Not supposed to happen !!");
            }

            // Ranged reads and writes hold only the shared read lock, so this monitor keeps them
            // off the same pages at once.
            synchronized (loadedPages) {
                read += MemoryCacheIo.readPages(this, loadedPages, offset, length, buffer, buffOffset);

                // Short reads are padded with zeros: asking for 4096 bytes when readPages yields
                // 1000 writes 3096 zero bytes at buffOffset + 1000 and returns 4096.
                if (length > read) {
                    var delta = length - read;
                    Loggers.systemLogger.info(getName() + " wanted to read more: " + delta + " because need to read " + length + " and only read " + read + ". block Size: " + getBlockSize() + " buffOffset: " + buffOffset);

                    if (delta > 0) {
                        var zeros = new byte[delta];
                        buffer.write(buffOffset + read, zeros, 0, delta);
                        read += delta;
                    }
                }
            }

            return read;
        } catch (Exception e) {
            Loggers.systemLogger.error(
                    "BlockVersionData: block data read exception [block_id: {}]",
                    this.getName(),
                    e
            );
            throw e;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void writeBlock(int offset, int length, DataBuffer buffer, int bufferOffset) throws IOException {
        try {
            lock.readLock().lock();
            open();

            if (loadedPages == null) {
                Loggers.systemLogger.error("LoadedPages == null. Not supposed to happen !!");
            }

            if (loadedPages != null) {
                synchronized (loadedPages) {
                    int size = getBlockSize();

                    // A write starting past the end first zero-fills the gap; with size 100,
                    // offset 150 and length 50, bytes 100 to 150 become zero and the tracked size
                    // becomes 200.
                    if (offset > size) {
                        MemoryCacheIo.fillRange(this, loadedPages, size, offset);
                        updateMetadataSize(offset + length); //New size = old size + zeros + writen bytes
                    }

                    MemoryCacheIo.writePages(this, loadedPages, offset, length, buffer, bufferOffset);
                }
            }
        } catch (IOException e) {
            Loggers.systemLogger.error(
                    "BlockVersionData: write block error [block_id: {}]",
                    this.getName(),
                    e
            );
            throw e;
        } finally {
            lock.readLock().unlock();
        }
    }

    // Returns the new size minus the previous block size
    public int truncate(int size) throws IOException {
        open();

        // Computed from the size before the write lock is taken.
        int delta = size - getBlockSize();

        try {
            lock.writeLock().lock();

            // Only shrinking does work; a larger size returns a positive delta and changes
            // nothing. For example, size 1000 truncated to 600 zeroes pages from 600, syncs the
            // location to 600 and returns -400.
            if (delta < 0) {
                setSize(size);

                if (loadedPages != null) {
                    MemoryCacheIo.zeroFrom(this, loadedPages, size);
                }

                if (location != null) {
                    CacheOperations.syncBlock(getCacheContext(), getKey(), location, size, isEncrypted());
                }
            }
        } catch (IOException e) {
            Loggers.systemLogger.error(
                    "BlockVersionData: truncate exception [block_id: {}, new_size: {}]",
                    getName(),
                    size,
                    e
            );
            throw e;
        } finally {
            lock.writeLock().unlock();
        }

        return delta;
    }

    /**
     * Pages stay in memory, so the next ranged access reopens the location but reuses them.
     */
    public void flush() throws IOException {
        lock.writeLock().lock();

        try {
            if (location != null) {
                Loggers.systemLogger.debug(
                        "Syncing block + " + this.getName() + " on cache: " + this.getCacheEntry().getStorageCache().getLocation()
                );

                MemoryCacheIo.flushBlocks(this, loadedPages);
                CacheOperations.releaseLocation(location);
                location = null;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Drops both the location and the pages, so the next ranged access starts from a fresh open.
     */
    public void close() throws IOException {
        try {
            lock.writeLock().lock();

            if (location != null) {
                CacheOperations.releaseLocation(location);
            }

            location = null;

            if (loadedPages != null) {
                MemoryCacheIo.releaseBlocks(loadedPages);
            }

            loadedPages = null;

        } catch (IOException e) {
            Loggers.systemLogger.error(
                    "BlockVersionData: close error [block_id: {}]",
                    this.getName(),
                    e
            );
            throw e;
        } finally {
            lock.writeLock().unlock();
            // Clears location again even when releasing threw.
            location = null;
        }
    }

    /**
     * Returns null when the cache file is missing or a retry fails; other I/O errors propagate.
     */
    public byte[] readFullBlock(boolean checkLength) throws IOException, NamedException {
        // Interning makes every block with the same name lock the same string, so full reads of
        // one name run one at a time even across CachedBlock instances.
        synchronized ((getName() + "readFully").intern()) {
            // Expected length is the tracked size rounded by alignTo16Bytes, and verifySize
            // compares the file length against it.
            int blockSize = CommonUtils.alignTo16Bytes(getBlockSize());
            try {
                CacheLocation location = CacheOperations.openWriter(getCache(), getCacheContext(), this.getName(), new BlockDataSource(blockId));

                try {
                    verifySize(location, blockSize, checkLength);

                    byte[] block = CacheOperations.readAll(getCacheContext(), getKey(), location, isEncrypted(), blockSize);

                    return block;
                } finally {
                    CacheOperations.releaseLocation(location);
                }
            } catch (FileNotFoundException e) {
                Loggers.systemLogger.error(
                        "BlockVersionData: get full block data, file not found [block_id: {}]",
                        this.getName(),
                        e
                );

                // A missing cache file is reported as null rather than as an exception.
                return null;
            } catch (IOException e) {
                Loggers.systemLogger.error(
                        "BlockVersionData: get full block data [block_id: {}]",
                        this.getName(),
                        e
                );

                // A "Stream Closed" failure gets one retry with a newly opened location; any retry
                // failure other than NamedException is logged and yields null.
                if ("Stream Closed".equals(e.getLocalizedMessage())) {
                    try {
                        CacheLocation location = CacheOperations.openWriter(getCache(), getCacheContext(), this.getName(), new BlockDataSource(blockId));

                        try {
                            verifySize(location, blockSize, checkLength);

                            byte[] block = CacheOperations.readAll(getCacheContext(), getKey(), location, isEncrypted(), blockSize);

                            return block;
                        } finally {
                            CacheOperations.releaseLocation(location);
                        }
                    } catch (NamedException namedException) {
                        throw namedException;
                    } catch (Exception ex) {
                        Loggers.systemLogger.error(
                                "BlockVersionData: internal read exception [block_id: {}]",
                                this.getName(),
                                ex
                        );
                    }

                    return null;
                } else {
                    Loggers.systemLogger.error("Read error", e);
                    throw e;
                }
            }
        }
    }

    /**
     * A mismatch is always logged but throws only when checkLength is set.
     */
    private void verifySize(CacheLocation location, int expectedLength, boolean checkLength) throws IOException, NamedException {
        var locationLength = location.getLength();
        if (locationLength == expectedLength) {
            return;
        }

        Loggers.systemLogger.error(
                "BlockVersionData: cache file size differs from the size tracked for the block [block_id: {}, size-from-disk: {}, size-from-db: {}, expected: {}, encrypted: {}]",
                this.getName(),
                locationLength,
                getBlockSize(),
                expectedLength,
                isEncrypted()
        );

        if (checkLength) {
            throw new NamedException(getName(), "Cache file has %d bytes but %d were tracked for the block".formatted(locationLength, expectedLength));
        }
    }

    public void writeFully(byte[] content) throws IOException {
        try {
            lock.writeLock().lock();

            try {
                // Sets the size before writing, so cachedSize grows to at least the content
                // length.
                setBlockSize(content.length);
                CacheLocation location = CacheOperations.openReader(getCache(), getCacheContext(), this.getName(), new BlockDataSource(blockId));

                try {
                    var locationLength = location.getLength();
                    // A leftover file's bytes are taken out of the cache's disk usage and the file
                    // synced to zero length before the new content is written.
                    if (locationLength > 0) {
                        getCache().adjustDiskUsed(-locationLength);

                        Loggers.systemLogger.info("Overwriting lost cached block for a WriteFully on block {}", this.getName());
                        CacheOperations.syncBlock(getCacheContext(), getKey(), location, 0, false);
                    }

                    CacheOperations.writeAll(getCacheContext(), getKey(), location, content, isEncrypted());
                } finally {
                    CacheOperations.releaseLocation(location);
                }

                // Drops the ranged-access location and pages so the next readBlock or writeBlock
                // reopens and rebuilds them over the new content.
                if (this.location != null) {
                    CacheOperations.releaseLocation(this.location);
                    this.location = null;
                }

                if (loadedPages != null) {
                    MemoryCacheIo.releaseBlocks(loadedPages);
                }

                loadedPages = null;
            } catch (Exception ex) {
                Loggers.systemLogger.error(
                        "BlockVersionData: write fully [block_id: {}, version: {}, data size: {}]",
                        this.getName(),
                        this.getName(),
                        content.length,
                        ex
                );
                throw ex;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Opens the location only once and builds pages only if none exist. readBlock and writeBlock
     * call it while holding the read lock; truncate calls it before taking its lock.
     */
    private synchronized void open() throws IOException {
        if (location == null) {
            this.location = CacheOperations.openReader(cacheEntry.getStorageCache(), cacheContext, cacheEntry.getName(), new BlockDataSource(blockId));


            Loggers.systemLogger.debug("Open block: {} on location {} with block size {}. Fd size = {}",
                    getName(),
                    cacheEntry.getStorageCache().getLocation(),
                    cacheEntry.getRefCount(),
                    location.getLength()
            );

            // Pages kept across flush are reused rather than rebuilt.
            if (loadedPages == null) {
                initLoadedPages();
            }
        }
    }

    private void initLoadedPages() {
        if (loadedPages == null) {
            loadedPages = new BlockSyncKey[128];
            MemoryCacheIo.initBlocks(this, loadedPages);
        }
    }
}
