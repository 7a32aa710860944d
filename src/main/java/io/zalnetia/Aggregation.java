/*
 * Holds the cached blocks, namespace name, inode key and shard of one upload, which is either a
 * single block or several blocks sent as one aggregated object. The constructor sums the block
 * sizes once. The aggregation id and the upload target (mode, response bitmap, summary, block
 * offsets) stay null until setId and setUploadTarget are called, and UploadQueue.markUploaded
 * reads them after the upload. The object name and the first-block accessors all read the head of
 * the list, so the list must not be empty.
 */
package io.zalnetia;

import io.zalnetia.core.storageService.cache.CachedBlock;
import io.zalnetia.objectStorage.client.ResponseBitmap;
import io.zalnetia.objectStorage.client.ResponseSummary;
import io.zalnetia.objectStorage.client.UploadMode;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.SecretKey;

public class Aggregation {
    private final String name;
    private final SecretKey key;
    private final List<CachedBlock> blocks;
    private int totalSize;
    private final short shard;
    private AggregationKey id;
    private UploadMode uploadMode;
    private ResponseBitmap client;
    private ResponseSummary clientConfig;
    private Map<Integer, Long> blockOffsets;

    /**
     * The last argument is kept as the shard that getShard returns and that getObjectName puts in
     * front of a single block's name.
     */
    public Aggregation(String name, List<CachedBlock> blocks, SecretKey key, short unused) {
        this.name = name;
        this.key = key;
        this.blocks = blocks;
        this.shard = unused;
        computeTotalSize();
    }

    /**
     * Sums the raw block sizes into an int, without the 16-byte alignment that markUploaded
     * applies to offsets: blocks of 100 and 30 bytes give 130.
     */
    private void computeTotalSize() {
        totalSize = 0;
        for (CachedBlock b : blocks) {
            totalSize += b.getBlockSize();
        }
    }

    public String getName() {
        return name;
    }

    public SecretKey getKey() {
        return key;
    }

    public short getShard() {
        return shard;
    }

    public List<CachedBlock> getBlocks() {
        return blocks;
    }

    /**
     * Returns the first block's name, which getObjectName uses for aggregations; getFirstBlockName
     * below returns the block's key instead.
     */
    public String getFirstBlockKey() {
        return blocks.getFirst().getName();
    }

    public AggregationKey getId() {
        return id;
    }

    public void setId(AggregationKey id) {
        this.id = id;
    }

    public UploadMode getUploadMode() {
        return uploadMode;
    }

    public ResponseBitmap getClient() {
        return client;
    }

    public ResponseSummary getClientConfig() {
        return clientConfig;
    }

    public Map<Integer, Long> getBlockOffsets() {
        return blockOffsets;
    }

    /**
     * Each argument is checked for null in turn, and the first null one throws
     * NullPointerException.
     */
    public void setUploadTarget(UploadMode uploadMode, ResponseBitmap client, ResponseSummary clientConfig, Map<Integer, Long> blockOffsets) {
        this.uploadMode = Objects.requireNonNull(uploadMode);
        this.client = Objects.requireNonNull(client);
        this.clientConfig = Objects.requireNonNull(clientConfig);
        this.blockOffsets = Objects.requireNonNull(blockOffsets);
    }

    public void setClientConfig(ResponseSummary clientConfig) {
        this.clientConfig = Objects.requireNonNull(clientConfig);
    }

    public int getTotalSize() {
        return totalSize;
    }

    public String getFirstBlockName() {
        return blocks.getFirst().getKey();
    }

    public long getFirstBlockIndex() {
        return BlockVersionId.parseVersion(blocks.getFirst().getName());
    }

    /**
     * For example, shard 3 and a first block 7_0 in version 9 give "3.7_0" for a single block, or
     * "ag.7_0_9" for several blocks: the block version id their aggregation key records.
     */
    public String getObjectName() {
        if (blocks.size() == 1) {
            return shard + "." + getFirstBlockName();
        } else {
            return "ag." + getFirstBlockKey();
        }
    }
}
