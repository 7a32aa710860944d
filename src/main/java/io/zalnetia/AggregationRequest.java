package io.zalnetia;

import javax.crypto.SecretKey;

/**
 * An aggregation still open for blocks: a CacheSegmentGroup holding the volume it belongs to, the
 * key and shard of the block that started it and the blocks (segments) gathered so far, in upload
 * order.
 */
public class AggregationRequest extends CacheSegmentGroup {
    public AggregationRequest(String name, SecretKey key, short version) {
        super(name, key, version);
    }
}
