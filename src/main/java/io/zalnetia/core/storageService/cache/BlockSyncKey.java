package io.zalnetia.core.storageService.cache;

import io.zalnetia.Keyed;
import io.zalnetia.core.storageService.cache.location.CacheLocation;

import java.util.Objects;

/**
 * Identity is the volume, the block key and the index. data is left out of equals and hashCode, so setData
 * never moves the key in a hash structure, and volatile keeps the new data visible across threads.
 */
public class BlockSyncKey implements Keyed<String>
{
    public final String syncKey;
    private final CachedBlock block;
    private final int index;
    private volatile byte[] data;

    public BlockSyncKey(CachedBlock block, int index, byte[] data)
    {
        this.block = block;
        this.index = index;
        this.data = data;
        // Interning makes equal keys share one String object, for example "<key>.2_sync" for index
        // 2, so the key can serve as a shared lock.
        this.syncKey = (buildKey() + "_sync").intern();
    }

    public CachedBlock getBlock()
    {
        return block;
    }

    public int getIndex()
    {
        return index;
    }

    public CacheLocation getBlockLocation()
    {
        return block.getOpenFile();
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(block.getCacheContext().getCacheName(), block.getKey(), index);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof BlockSyncKey that && (
                Objects.equals(this.block.getCacheContext().getCacheName(), that.block.getCacheContext().getCacheName()) &&
                Objects.equals(this.block.getKey(), that.block.getKey()) &&
                        this.index == that.index
        );
    }

    public String buildKey()
    {
        // the volume too: the block names of two volumes can be the same
        return block.getCacheContext().getCacheName() + "/" + block.getKey() + "." + index;
    }

    @Override
    public String getKey()
    {
        return buildKey();
    }
}
