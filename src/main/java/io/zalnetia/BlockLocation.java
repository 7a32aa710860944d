package io.zalnetia;

/**
 * Where a block's data is stored in the cloud: the object name (the block's own name, or the
 * aggregation id) and its index inside an aggregation, -1 for an unaggregated block.
 */
public record BlockLocation(String name, short index) {
}
