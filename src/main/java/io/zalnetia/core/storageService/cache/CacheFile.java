/*
 * Keeps the cached blocks of one file in two concurrent maps: blocksByName maps a block name to
 * its open CachedBlock, and blocksByIndex maps a block index to its BlockMetadata plus a
 * dirty-byte counter. Writes and resizes add to that counter and to the owning CacheInstance's
 * disk and dirty totals, while eviction, draining and collecting subtract the counter from the
 * cache again. syncBlocks, drainBlocks and collectBlocks walk blocksByIndex, rebuild each name
 * with BlockVersionId.formatVersionId and look the block up by that name, so they reach a block
 * only when both maps agree on it. openCounts is a separate reference count per name.
 */
package io.zalnetia.core.storageService.cache;

import io.zalnetia.BlockDataSource;
import io.zalnetia.BlockMappingException;
import io.zalnetia.BlockSnapshot;
import io.zalnetia.BlockVersionId;
import io.zalnetia.CacheContext;
import io.zalnetia.FileEventNotifier;
import io.zalnetia.SequenceTracker;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.rocksdb.repository.cache.CacheEntry;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class CacheFile
{
    private final long fileId;
    private final CacheContext cacheContext;
    private final Map<String, CachedBlock> blocksByName;
    /**
     * The AtomicLong is the dirty byte count of that index; it is the amount later subtracted from
     * the cache's dirty total when the entry is evicted, drained or collected.
     */
    private final Map<Integer, ZalnetiaPair<BlockMetadata, AtomicLong>> blocksByIndex;
    /**
     * A name is present only while its count is above zero: acquireReference creates it and
     * releaseReference removes it when the count reaches zero.
     */
    private final Map<String, AtomicInteger> openCounts;

    public CacheFile(long fileId, CacheContext cacheContext)
    {
        this.fileId = fileId;
        this.cacheContext = cacheContext;
        this.blocksByName = new ConcurrentHashMap<>();
        this.blocksByIndex = new ConcurrentHashMap<>();
        this.openCounts = new ConcurrentHashMap<>();
    }

    public CacheContext getCacheContext()
    {
        return cacheContext;
    }

    public long getFileId()
    {
        return fileId;
    }

    public boolean containsIndex(int versionId)
    {
        return blocksByIndex.containsKey(versionId);
    }

    public boolean containsName(String key)
    {
        // ConcurrentHashMap holds no null values, so this matches containsKey.
        return blocksByName.get(key) != null;
    }

    /**
     * This fills only blocksByName. Without an index entry the block has no dirty counter, and
     * syncBlocks never sees it. The block keeps the inode of its name (an older version's block
     * read through this file is stored under its own inode).
     */
    public void putBlock(int index, CacheEntry source)
    {
        blocksByName.put(source.getName(), new CachedBlock(BlockVersionId.parseInode(source.getName()), index, source, cacheContext));
    }

    public int getBlockSize(String key)
    {
        CachedBlock block = blocksByName.get(key);
        if (block == null)
        {
            // An unknown name reports size 0 instead of failing.
            return 0;
        }
        return block.getBlockSize();
    }

    public int getBlockCapacity(String key)
    {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException on a
        // null key; a null key reports capacity 0.
        CachedBlock block = key != null ? blocksByName.get(key) : null;
        if (block == null)
        {
            return 0;
        }
        return block.getCachedSize();
    }

    /**
     * Disk usage and dirty bytes are added only when diff is positive. In that case an index entry
     * for versionId must exist, or this throws a NullPointerException.
     */
    public void updateBlockSize(String key, int versionId, int size, int diff)
    {
        CachedBlock block = key != null ? blocksByName.get(key) : null;
        if (block != null)
        {
            // The new total is passed, e.g. size 4096 with diff 512 gives 4608; this runs even
            // when diff is zero or negative, and only the accounting below depends on a positive
            // diff.
            block.growCachedSize(size + diff);
            if(diff > 0)
            {
                block.getCache().adjustDiskUsed(diff);
                block.getCache().addDirtyBytes(diff);
                blocksByIndex.get(versionId).getV().addAndGet(diff);
            }
        }
    }

    public CacheInstance getBlockLocation(String key)
    {
        CachedBlock block = blocksByName.get(key);
        if (block == null)
        {
            return null;
        }
        return block.getCache();
    }

    public void replaceBlock(int versionId, long version, CacheEntry newSource, short flags, String oldKey) throws IOException
    {
        // The new block is keyed by this file's id, while putBlock and loadBlock take the inode
        // from the entry's name.
        CachedBlock toBlock = new CachedBlock(fileId, versionId, newSource, cacheContext);
        BlockMetadata metadata = new BlockMetadata(version, flags);
        CachedBlock fromBlock = blocksByName.get(oldKey);
        // With no block under oldKey the index entry starts at zero dirty bytes and the new block
        // is only registered; otherwise the old block's file is copied to the new entry's cache,
        // the old name is dropped, closed and released, and the copied size counts as dirty.
        if (fromBlock == null)
        {
            blocksByIndex.put(versionId, new ZalnetiaPair<>(metadata, new AtomicLong(0L)));
            blocksByName.put(toBlock.getName(), toBlock);
        }
        else
        {
            CacheOperations.copyFile(cacheContext,
                    fromBlock.getCache(), fromBlock.getName(), new BlockDataSource(fileId),
                    newSource.getStorageCache(), newSource.getName(), new BlockDataSource(fileId)
            );
            // The size is read here, before fromBlock is closed below.
            toBlock.setBlockSize(fromBlock.getBlockSize());
            // The new name is registered before the old one is removed, so a lookup in between
            // finds at least one of the two.
            blocksByName.put(toBlock.getName(), toBlock);
            blocksByName.remove(fromBlock.getName());
            fromBlock.close();
            releaseReference(fromBlock.getName());
            // The counter starts at the copied size, e.g. a copied block of 1048576 bytes counts
            // 1048576 dirty bytes both here and in the target cache.
            blocksByIndex.put(versionId, new ZalnetiaPair<>(metadata, new AtomicLong(toBlock.getBlockSize())));
            newSource.getStorageCache().addDirtyBytes(toBlock.getBlockSize());
        }
    }

    public void loadBlock(int versionId, byte[] packet, CacheEntry newSource, boolean store) throws IOException
    {
        // The block is created and filled even when store is false; no index entry is made either
        // way, so the block has no dirty counter.
        CachedBlock block = createBlock(BlockVersionId.parseInode(newSource.getName()), versionId, packet, newSource, cacheContext);
        if(store)
        {
            // With store, a previous block under the same name is replaced and closed.
            CachedBlock oldBlock = blocksByName.put(newSource.getName(), block);
            if (oldBlock != null)
                oldBlock.close();
        }
    }

    public int readBlock(int offset, int length, DataBuffer data, int dataOffset, String key)
            throws IOException
    {
        CachedBlock block = key != null ? blocksByName.get(key) : null;
        if (block == null)
        {
            // A missing block reads as zeros: length zero bytes are written to data at dataOffset
            // and length is returned as if it had been read.
            Loggers.systemLogger.info("Special non-existent read! " + key);
            data.write(dataOffset, new byte[length], 0, length);
            return length;
        }
        else
        {
            return block.readBlock(offset, length, data, dataOffset);
        }
    }

    public void writeBlock(String key, int versionId, int offset, int length, DataBuffer data, int dataOffset, int size) throws IOException
    {
        CachedBlock block = key != null ? blocksByName.get(key) : null;
        if (block == null)
        {
            // Unlike readBlock, a write needs an existing block.
            throw new IOException("No Block to write: " + fileId + "_" + versionId);
        }
        else
        {
            try
            {
                block.writeBlock(offset, length, data, dataOffset);
            }
            catch (IOException ex)
            {
                // On failure the cached size is resynced and size bytes are taken back from the
                // cache's dirty total and from this index's counter, which must exist; the
                // original exception is then rethrown.
                block.syncCachedSize();
                block.getCache().subtractDirtyBytes(size);
                blocksByIndex.get(versionId).getV().addAndGet(-size);
                throw ex;
            }
        }
    }

    public void truncateBlock(String key, int versionId, int size) throws IOException
    {
        CachedBlock block = key != null ? blocksByName.get(key) : null;
        if (block == null)
        {
            System.out.println("no block for " + fileId + "_" + versionId + ", nothing to truncate");
        }
        else
        {
            // Only a negative diff changes the accounting: adding it lowers disk use, dirty bytes
            // and the index counter, e.g. a diff of -4096 lowers each by 4096. Unlike
            // updateBlockSize, a missing index entry is tolerated.
            int diff = block.truncate(size);
            if(diff < 0)
            {
                block.getCache().adjustDiskUsed(diff);
                block.getCache().addDirtyBytes(diff);
                ZalnetiaPair<BlockMetadata, AtomicLong> entry = blocksByIndex.get(versionId);
                if (entry != null)
                    entry.getV().addAndGet(diff);
            }
        }
    }

    /**
     * Removes each block whose version is greater than keepVersion, e.g. keepVersion 3 removes
     * versions 4 and 5 and keeps 0 to 3. Each removed block is closed, dropped through the
     * iterator and its index entry removed; only blocks that had an index entry and a non-null
     * cache are returned and have their dirty bytes subtracted.
     */
    public List<CacheEntry> evictBlocksAbove(int keepVersion) throws IOException
    {
        List<CacheEntry> evicted = new ArrayList<>();
        Iterator<Map.Entry<String, CachedBlock>> iterator = blocksByName.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, CachedBlock> entry = iterator.next();
            int version = entry.getValue().getVersion();
            if (version > keepVersion)
            {
                CachedBlock block = entry.getValue();
                block.close();
                ZalnetiaPair<BlockMetadata, AtomicLong> old = blocksByIndex.remove(version);
                if (old != null)
                {
                    long dirty = old.getV().get();
                    CacheInstance cache = block.getCache();
                    if (cache != null)
                    {
                        cache.subtractDirtyBytes(dirty);
                        evicted.add(block.getCacheEntry());
                    }
                }
                iterator.remove();
            }
        }
        return evicted;
    }

    /**
     * Same steps as evictBlocksAbove, but a block is chosen by its version being in versions; an
     * empty set removes nothing.
     */
    public List<CacheEntry> evictBlocks(Set<Integer> versions) throws IOException
    {
        List<CacheEntry> evicted = new ArrayList<>();
        Iterator<Map.Entry<String, CachedBlock>> iterator = blocksByName.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, CachedBlock> entry = iterator.next();
            int version = entry.getValue().getVersion();
            if (versions.contains(version))
            {
                CachedBlock block = entry.getValue();
                block.close();
                ZalnetiaPair<BlockMetadata, AtomicLong> old = blocksByIndex.remove(version);
                if (old != null)
                {
                    long dirty = old.getV().get();
                    CacheInstance cache = block.getCache();
                    if (cache != null)
                    {
                        cache.subtractDirtyBytes(dirty);
                        evicted.add(block.getCacheEntry());
                    }
                }
                iterator.remove();
            }
        }
        return evicted;
    }

    public void closeAllBlocks() throws IOException
    {
        // Only closes the blocks; both maps keep their entries.
        for(CachedBlock block: blocksByName.values())
        {
            block.close();
        }
    }

    public Map<Integer, BlockMetadata> syncBlocks(SequenceTracker sequenceTracker) throws IOException, BlockMappingException
    {
        // With a tracker, indexes missing from its history are skipped; without one every index is
        // synced.
        boolean shouldFilter = sequenceTracker != null;
        Map<CacheInstance, AtomicInteger> writeErrorsByCache = Collections.synchronizedMap(new LinkedHashMap<>());
        List<IOException> ioErrors = Collections.synchronizedList(new LinkedList<>());
        Map<Integer, BlockMetadata> syncedBlocks;
        // The lock is an interned string, so every caller syncing the same file id locks the same
        // object and these syncs run one at a time.
        synchronized ((fileId + "_IO").intern())
        {
            syncedBlocks = blocksByIndex.keySet()
                    .parallelStream()
                    .map(blockVersion ->
                    {
                        if(shouldFilter && !sequenceTracker.getHistory().contains(blockVersion))
                        {
                            return null;
                        }
                        BlockMetadata pair = blocksByIndex.get(blockVersion).getK();
                        String blockKey = BlockVersionId.formatVersionId(fileId, blockVersion, pair.getVersion());
                        CachedBlock block = blocksByName.get(blockKey);
                        try
                        {
                            if(block == null)
                            {
                                Loggers.systemLogger.info("Not on loaded blocks on sync, skipping block {}", blockVersion);
                                // An index whose block is not loaded under the formatted name is
                                // logged and left out of the result without counting as an error.
                                return null;
                            }

                            block.flush();
                            // The result maps the block's version to its metadata;
                            // Collectors.toMap throws IllegalStateException if two blocks give the
                            // same version.
                            return new AbstractMap.SimpleEntry<>(block.getVersion(), pair);
                        }
                        catch(IOException ex)
                        {
                            // block is not null here, since the null case returns before flush.
                            String name = block.getName();
                            writeErrorsByCache.computeIfAbsent(block.getCache(), c -> new AtomicInteger())
                                    .incrementAndGet();
                            ioErrors.add(ex);
                            Loggers.systemLogger.error("IO error syncing block: {}", name, ex);
                        }
                        catch(Throwable ex)
                        {
                            // Errors other than IOException are only logged: the block is left out
                            // of the result and the call does not fail for it.
                            String blockTag = block == null ? "" + blockVersion : block.getName();
                            Loggers.systemLogger.error("error syncing block: {}", blockTag, ex);
                        }
                        return null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        }

        if(ioErrors.size() > 0)
        {
            // The error count is multiplied by a fixed constant, e.g. 2 errors give 33554432; if
            // the first error is retryable for that amount, a BlockMappingException carries the
            // blocks that did sync and the error count per cache, otherwise the first error is
            // rethrown.
            long failedBytes = ioErrors.size() * 16777216L;
            IOException original = ioErrors.get(0);
            if(FileEventNotifier.isRetryable(original, failedBytes))
            {
                throw new BlockMappingException(syncedBlocks, writeErrorsByCache);
            }
            throw original;
        }

        return syncedBlocks;
    }

    /**
     * Removes every index entry, subtracts its dirty count from the block's cache and returns the
     * entries, while blocksByName keeps the blocks; each index needs a loaded block under its
     * formatted name, or blocksByName.get returns null and the call throws NullPointerException.
     */
    public List<CacheEntry> drainBlocks()
    {
        List<CacheEntry> drained = new ArrayList<>();
        Iterator<Map.Entry<Integer, ZalnetiaPair<BlockMetadata, AtomicLong>>> iterator = blocksByIndex.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<Integer, ZalnetiaPair<BlockMetadata, AtomicLong>> entry = iterator.next();
            String key = BlockVersionId.formatVersionId(fileId, entry.getKey(), entry.getValue().getK().getVersion());
            CacheInstance loc = blocksByName.get(key).getCache();
            if (loc != null)
                loc.subtractDirtyBytes(entry.getValue().getV().get());
            drained.add(blocksByName.get(key).getCacheEntry());
            iterator.remove();
        }
        return drained;
    }

    public CacheEntry drainBlock(int versionId)
    {
        // For one index: the dirty count is subtracted and the entry returned, while the index
        // entry and the block stay in place; with no index entry it returns null.
        ZalnetiaPair<BlockMetadata, AtomicLong> entry = blocksByIndex.get(versionId);
        if(entry != null)
        {
            String key = BlockVersionId.formatVersionId(fileId, versionId, entry.getK().getVersion());
            CacheInstance loc = blocksByName.get(key).getCache();
            if (loc != null)
                loc.subtractDirtyBytes(entry.getV().get());
            return blocksByName.get(key).getCacheEntry();
        }
        else
        {
            return null;
        }
    }

    public void discardBlocks(Set<Integer> versions)
    {
        // Drops only the index entries, so the blocks stay loaded but are no longer synced or
        // snapshotted, and their dirty bytes are not subtracted.
        versions.forEach(blocksByIndex::remove);
    }

    public List<CacheEntry> collectBlocks()
    {
        // Like drainBlocks, but the index entries are kept.
        List<CacheEntry> collected = new ArrayList<>();
        for (Map.Entry<Integer, ZalnetiaPair<BlockMetadata, AtomicLong>> entry : blocksByIndex.entrySet())
        {
            String key = BlockVersionId.formatVersionId(fileId, entry.getKey(), entry.getValue().getK().getVersion());
            CacheInstance loc = blocksByName.get(key).getCache();
            if (loc != null)
                loc.subtractDirtyBytes(entry.getValue().getV().get());
            collected.add(blocksByName.get(key).getCacheEntry());
        }
        return collected;
    }

    public CachedBlock touchBlock(String name, int version)
    {
        CachedBlock block = blocksByName.get(name);
        if (block == null)
        {
            return null;
        }
        block.setBlockSize(version);
        return block;
    }

    public boolean hasOpenReference(String name)
    {
        return openCounts.containsKey(name);
    }

    public void acquireReference(String name)
    {
        // For example, two acquires and then one release leave a count of 1; a second release
        // removes the name so hasOpenReference becomes false, and releasing an unknown name does
        // nothing.
        openCounts.computeIfAbsent(name, k -> new AtomicInteger(0)).incrementAndGet();
    }

    public void releaseReference(String name)
    {
        openCounts.computeIfPresent(name, (k, v) ->
        {
            if (v.decrementAndGet() == 0) return null;
            return v;
        });
    }

    public BlockSnapshot snapshotBlocks(SequenceTracker sequenceTracker)
    {
        boolean hasMissing;
        ConcurrentMap<Integer, BlockMetadata> blocks;
        // Without a tracker all metadata is copied and hasMissing is false; with one only indexes
        // in its history are kept, and hasMissing is true if any index was left out.
        if (sequenceTracker == null)
        {
            hasMissing = false;
            blocks = blocksByIndex
                    .entrySet()
                    .parallelStream()
                    .collect(Collectors.toConcurrentMap(Map.Entry::getKey, e -> e.getValue().getK()));
        }
        else
        {
            AtomicBoolean found = new AtomicBoolean(false);
            blocks = blocksByIndex
                    .entrySet()
                    .parallelStream()
                    .filter(entry ->
                    {
                        boolean contains = sequenceTracker.getHistory().contains(entry.getKey());
                        if (!contains)
                        {
                            // The filter runs on several threads, so the flag is an AtomicBoolean.
                            found.set(true);
                        }
                        return contains;
                    })
                    .collect(Collectors.toConcurrentMap(Map.Entry::getKey, e -> e.getValue().getK()));
            hasMissing = found.get();
        }
        return new BlockSnapshot(blocks, hasMissing);
    }

    public String getBlockKey(int version)
    {
        ZalnetiaPair<BlockMetadata, AtomicLong> entry = blocksByIndex.get(version);
        if(entry != null && entry.getK() != null)
            return BlockVersionId.formatVersionId(fileId, version, entry.getK().getVersion());
        else
            return null;
    }

    public boolean matchesVersion(int versionId, long version)
    {
        ZalnetiaPair<BlockMetadata, AtomicLong> entry = blocksByIndex.get(versionId);
        if(entry == null)
            return false;
        else
            return entry.getK().getVersion() == version;
    }

    public void removeBlock(String key) throws IOException
    {
        CachedBlock block = blocksByName.get(key);
        if (block != null)
        {
            // Only the name is removed and the block closed; an index entry for it stays.
            blocksByName.remove(key);
            block.close();
        }
    }

    public CachedBlock findBlock(String key)
    {
        return blocksByName.get(key);
    }

    public void replaceBlockData(int version, BlockMetadata pair, byte[] packet, CacheEntry info) throws IOException
    {
        // The block is filled from packet and keyed by fileId; its index counter and the cache's
        // dirty total both grow by packet.length, e.g. 65536 bytes gives 65536 dirty bytes.
        CachedBlock block = createBlock(fileId, version, packet, info, cacheContext);
        blocksByName.put(info.getName(), block);
        blocksByIndex.put(version, new ZalnetiaPair<>(new BlockMetadata(pair.getVersion(), pair.getFlags()), new AtomicLong(packet.length)));
        info.getStorageCache().addDirtyBytes(packet.length);
    }

    public static CachedBlock createBlock(long fileId, int version, byte[] packet, CacheEntry info, CacheContext cacheContext) throws IOException
    {
        CachedBlock block = new CachedBlock(fileId, version, info, cacheContext);
        // The whole packet is written before the block is returned; if writeFully throws, no block
        // is returned.
        block.writeFully(packet);
        return block;
    }

    public CacheEntry getBlockSource(String key)
    {
        CachedBlock block = blocksByName.get(key);
        if (block == null)
        {
            return null;
        }
        return block.getCacheEntry();
    }
}
