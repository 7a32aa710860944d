/*
 * Keeps the pages of cached blocks in memory as byte arrays held by BlockSyncKey entries, and
 * moves them between storage (through CacheOperations) and caller buffers. readPages, writePages,
 * zeroFrom and fillRange lock each page on an interned string built from the block key and page
 * index. Every storage write also locks the page's syncKey. Three shared static queues track page
 * state: loadQueue for pages still to load, lruList for unmodified pages that can be evicted, and
 * flushQueue for modified ones. The combined size of flushQueue and lruList is held against
 * MAX_CACHED_PAGES.
 */
package io.zalnetia.core.storageService.cache;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.FlushQueue;
import io.zalnetia.LoadQueue;
import io.zalnetia.NonDirtyQueue;

import java.io.IOException;

public class MemoryCacheIo {


    /**
     * The cap counts flushQueue and lruList pages together. At 131072 bytes per page, 2048 pages
     * is 256 MiB.
     */
    public static final int MAX_CACHED_PAGES = 1024 * 2; // max 256 MiB is cached

    // non-dirty pages kept in memory, evicted first
    public static final NonDirtyQueue lruList = new NonDirtyQueue();

    // modified pages waiting to be flushed
    public static final FlushQueue flushQueue = new FlushQueue();

    /**
     * initBlocks fills this queue. readPages and writePages take a page out before loading it
     * themselves, and releaseBlocks takes it out on release.
     */
    public static final LoadQueue loadQueue = new LoadQueue();

    /**
     * Creates one data-less entry per page, stores it in blocks and queues it for loading. blocks
     * must have at least chunkCount(blockSize) slots.
     */
    public static void initBlocks(final CachedBlock block, final BlockSyncKey[] blocks) {
        int pages = CommonUtils.chunkCount(block.getBlockSize());
        for(int i = 0; i < pages; i++) {
            BlockSyncKey blockSyncKey = new BlockSyncKey(block, i, null);
            loadQueue.enqueue(blockSyncKey);
            blocks[i] = blockSyncKey;
        }
    }

    /**
     * Copies up to length bytes from position into dest, page by page, loading any page that has
     * no data. length is first clamped to the block size. If position runs past the block size
     * partway, it returns the bytes copied so far; otherwise it returns the clamped length. E.g.
     * block size 120000, position 100000 in page 0, length 50000: page 0 yields min(50000,
     * 131072-100000) = 31072 bytes, then position 131072 is past the end, so 31072 is returned.
     */
    public static int readPages(final CachedBlock block, final BlockSyncKey[] blocks, int position, int length, final DataBuffer dest, int destOffset) throws IOException {
        int read = 0, pi = CommonUtils.chunkIndex(position), filled = 0;
        // Offset inside page pi for 131072-byte pages; it is reset to 0 after the first page.
        int dataPageOffset = position - (pi * 131072);
        int realLen = length;
        if (length > block.getBlockSize()) {
            length = block.getBlockSize();
        }

        while (read < length) {
            boolean lruPageAdded = false;
            boolean populated = false;
            int r;
            // intern() gives every caller using the same key and page the same String object, and
            // so the same monitor.
            synchronized ((block.getKey() + pi + "MEMORYCACHE").intern()){
                if (position < block.getBlockSize()) {	// append my page if not exist
                    int toRead = Math.min(length - read, 131072 - dataPageOffset);
                    byte[] data = null;
                    if (blocks[pi] == null) {
                        blocks[pi] = new BlockSyncKey(block, pi, data);
                    }
                    data = blocks[pi].getData();
                    if(data == null) {
                        populated = true;
                        loadQueue.remove(blocks[pi].buildKey()); // drop the page from the load queue before loading it from storage
                        data = CacheOperations.readRange(block.getCacheContext(), block.getKey(), block.getOpenFile(), (int)block.getOpenFile().getLength(), pi, block.isEncrypted());
                        blocks[pi].setData(data);
                        if (flushQueue.size() + lruList.size() < MAX_CACHED_PAGES) { // room left in cache: keep page as lru page
                            lruList.add(blocks[pi]);
                            lruPageAdded = true;
                        }
                    }
                    try{
                        dest.write(destOffset, data, dataPageOffset, toRead);
                    } catch(Exception e) {
                        e.printStackTrace();
                        throw new IOException(e);
                    }
                    if(!lruPageAdded && populated) {
                        // A freshly loaded page that found no room is kept only when lruList is
                        // within 10 of the cap, by evicting its first page. Otherwise the data is
                        // dropped right after the copy, so the page takes no cache space.
                        if (lruList.size() > MAX_CACHED_PAGES - 10) {
                            //load page to memory after read but queue is full, drop first
                            lruList.evictFirst();
                            lruList.add(blocks[pi]);
                        } else {
                            blocks[pi].setData(null);
                        }
                    } else {
                        lruList.removeIfPresent(blocks[pi]);
                    }
                    r = toRead;
                } else {
                    // reached end of block
                    return filled;
                }
            }

            dataPageOffset = 0;
            read += r;
            filled += r;
            destOffset += r;
            pi++;
            position += r;
        }

        return length;
    }

    /**
     * Copies length bytes from src into the pages from position on, creating or loading each page
     * under its lock. It then queues the page for flushing, or writes it straight to storage when
     * the cache is full.
     */
    public static void writePages(final CachedBlock block, final BlockSyncKey[] blocks, int position, int length, final DataBuffer src, int srcOffset) throws IOException {
        int written = 0, pi = CommonUtils.chunkIndex(position);
        int dataPageOffset = position - (pi * 131072);
        while (written < length) {
            int toWrite = Math.min(length - written, 131072 - dataPageOffset);
            // acquire lock to single page
            synchronized ((block.getKey() + pi + "MEMORYCACHE").intern()) {
                lruList.remove(blocks[pi]); //simple mark page as non-lru
                byte[] data;
                if (blocks[pi] == null) {
                    data = new byte[131072];
                    blocks[pi] = new BlockSyncKey(block, pi, data);
                } else {
                    data = blocks[pi].getData();
                    if (data == null) {
                        loadQueue.remove(blocks[pi].buildKey());
                        // A write covering the whole page needs none of the old bytes. A partial
                        // write must merge into the stored page, so that page is read first.
                        if (dataPageOffset == 0 && toWrite == 131072) {
                            data = new byte[131072];
                            blocks[pi].setData(data);
                        } else {
                            data = CacheOperations.readRange(block.getCacheContext(), block.getKey(), block.getOpenFile(), (int)block.getOpenFile().getLength(), pi, block.isEncrypted());
                            blocks[pi].setData(data);
                        }
                    }
                }
                try{
                    src.read(srcOffset, data, dataPageOffset, toWrite);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }

                // Writing past the end grows the recorded size to the end of this write. E.g.
                // position 131072 with toWrite 100 on a 131072-byte block sets 131172.
                if (position + toWrite > block.getBlockSize()) {
                    block.updateMetadataSize(position + toWrite);
                }

                // A page already queued stays queued. Otherwise it is queued if there is room, or
                // one lruList page is evicted to make room. When neither works, the page is
                // written to storage at once and its data dropped.
                if (!flushQueue.isQueued(blocks[pi])) {
                    if(flushQueue.size() + lruList.size() < MAX_CACHED_PAGES) {
                        flushQueue.enqueue(blocks[pi]);
                    } else {
                        if(lruList.size() > 0 && flushQueue.size() < MAX_CACHED_PAGES) {
                            lruList.evictFirst();
                            flushQueue.enqueue(blocks[pi]);
                        } else {
                            // flushBlocks, zeroFrom and fillRange take the same syncKey, so this
                            // write does not interleave with theirs on this page.
                            synchronized (blocks[pi].syncKey){
                                flushQueue.remove(blocks[pi].buildKey());
                                try {
                                    CacheOperations.writeRangeCounted(block.getCacheContext(), block.getKey(), block.getOpenFile(), block.getUsageCount(), blocks[pi].getIndex(), data, block.isEncrypted());
                                } catch (Exception e) {
                                    System.out.println(block.getKey() + " - WRITE 22222 --- ERROR -- , blockId = " + block.getKey() + ", page = " + pi + ", toWrite = " + toWrite + ", isNull = " + (data == null) + ", nonDirty = " + lruList.contains(blocks[pi]));
                                    e.printStackTrace();
                                    throw e;
                                }
                                blocks[pi].setData(null);
                            }
                        }
                    }
                }
            }
            dataPageOffset = 0;
            written += toWrite;
            srcOffset += toWrite;
            pi++;
            position += toWrite;

        }
    }

    /**
     * Cuts in-memory content at offset. The page holding offset keeps its bytes before offset and
     * has the rest zeroed, if it has data. Later pages lose their data. E.g. offset 140000 in page
     * 1 gives dataOffset 8928, so bytes 8928 onward of page 1 become 0. Nothing is written to
     * storage here.
     */
    public static void zeroFrom(final CachedBlock block, final BlockSyncKey[] blocks, int offset) {
        int pi = CommonUtils.chunkIndex(offset), dataOffset = offset - (pi * 131072), start = pi;
        while (pi < blocks.length) {
            synchronized ((block.getKey() + pi + "MEMORYCACHE").intern()) {
                if(blocks[pi] == null && pi == start) {
                    blocks[pi] = new BlockSyncKey(block, pi, null);
                } else if(blocks[pi] != null) {
                    synchronized (blocks[pi].syncKey) {
                        if (pi == start && dataOffset != 0) {
                            byte[] data = blocks[pi].getData();
                            // zero the tail of the first page
                            if(data != null) {
                                for (int i = dataOffset; i < data.length; i++) {
                                    data[i] = (byte) 0;
                                }
                            }
                        } else {
                            // This branch also covers the start page when offset is page-aligned,
                            // so the next read loads it again.
                            blocks[pi].setData(null);
                        }
                    }
                }
            }
            pi++;
        }
    }

    /**
     * Grows the stored block one whole page at a time, writing each page to storage and then
     * dropping it from memory. The loop stops before the page holding newLength. E.g. currentSize
     * 200000 (page 1), newLength 500000 (page 3): page 1 is rewritten with size 262144, then page
     * 2 is written as zeros with size 393216.
     */
    public static void fillRange(final CachedBlock block, final BlockSyncKey[] blocks, int currentSize, int newLength) throws IOException {
        int pi = CommonUtils.chunkIndex(currentSize), end = CommonUtils.chunkIndex(newLength);
        for(int i = pi; i < end;i++) {
            synchronized ((block.getKey() + i + "MEMORYCACHE").intern()) {
                byte[] data;
                // Every page after the first, and the first when currentSize is page-aligned, is
                // replaced by a new zeroed page, and any entry already there is discarded.
                if(i != pi || currentSize % 131072 == 0) {
                    data = new byte[131072];
                    blocks[i] = new BlockSyncKey(block, i, data);
                } else {
                    if(blocks[i] == null) {
                        blocks[i] = new BlockSyncKey(block, i, new byte[131072]);
                    }
                    data = blocks[i].getData();
                    if(data == null) {
                        data = CacheOperations.readRange(block.getCacheContext(), block.getKey(), block.getOpenFile(), (int)block.getOpenFile().getLength(), i, block.isEncrypted());
                        blocks[i].setData(data);
                    }
                }
                synchronized (blocks[i].syncKey){
                    try {
                        block.updateMetadataSize((i+1) * 131072);
                        CacheOperations.writeRangeCounted(block.getCacheContext(), block.getKey(), block.getOpenFile(), block.getUsageCount(), blocks[i].getIndex(), data, block.isEncrypted());
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }
                    blocks[i].setData(null);
                }
            }
        }
    }

    /**
     * Writes each in-memory page that flushQueue reports as pending, then adds it to lruList, so
     * it counts as unmodified and keeps its data. An IOException stops the loop, and later pages
     * stay pending.
     */
    public static void flushBlocks(CachedBlock block, BlockSyncKey[] blocks) throws IOException {
        try {
            int pages = CommonUtils.chunkCount(block.getBlockSize());
            for (int i = 0; i < pages; i++) {
                if (blocks[i] != null) {
                    byte[] buf = blocks[i].getData();
                    if(buf != null && flushQueue.isPending(blocks[i])) {
                        synchronized (blocks[i].syncKey) {
                            flushQueue.remove(blocks[i].buildKey());
                            Loggers.systemLogger.debug("Start flush on block + {}, page: {} - sync", block.getName(), blocks[i].getIndex());
                            CacheOperations.writeRangeCounted(block.getCacheContext(), block.getKey(), block.getOpenFile(), block.getUsageCount(), blocks[i].getIndex(), buf, block.isEncrypted());
                            lruList.add(blocks[i]); // add in any case to be droped first among non-dirty pages
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Drops every page's data and removes the page from all three queues. The entries themselves
     * stay in the array.
     */
    public static void releaseBlocks(BlockSyncKey[] blocks) {
        for(BlockSyncKey dataPage : blocks) {
            if(dataPage != null) {
                dataPage.setData(null); // clean data from memory
                loadQueue.remove(dataPage.buildKey());
                lruList.remove(dataPage);
                flushQueue.remove(dataPage.buildKey());
            }
        }
    }
}
