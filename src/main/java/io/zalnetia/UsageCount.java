package io.zalnetia;

/**
 * A point-in-time copy of one namespace's upload queue counters: bytes still queued, bytes still
 * to reach the storage platform, and blocks queued (null when blocks are not counted).
 */
public record UsageCount(long queuedBytes, long platformBytes, Integer blockCount) {
}
