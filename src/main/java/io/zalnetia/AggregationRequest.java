package io.zalnetia;

import io.zalnetia.core.storageService.cache.CachedBlock;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * An aggregation still open for blocks: the volume it belongs to, the key and shard of the block
 * that started it and the blocks (segments) gathered so far, in upload order.
 */
public class AggregationRequest {
    private final String name;
    private final SecretKey key;
    private final short version;
    private final List<CachedBlock> segments = new ArrayList<>();

    public AggregationRequest(String name, SecretKey key, short version) {
        this.name = name;
        this.key = key;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public SecretKey getKey() {
        return key;
    }

    /**
     * The shard of the block that started the aggregation.
     */
    public short getVersion() {
        return version;
    }

    public List<CachedBlock> getSegments() {
        return segments;
    }
}
