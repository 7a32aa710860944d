package io.zalnetia;

/**
 * A block segment of a file version in a version diff: the block index and its version.
 */
public record SegmentKey(int index, long version) {
}
