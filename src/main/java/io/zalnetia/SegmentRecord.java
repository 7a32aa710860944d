package io.zalnetia;

/**
 * Where a block segment of a version diff lies in the file: its offset and length in bytes.
 */
public record SegmentRecord(long offset, long length) {
}
