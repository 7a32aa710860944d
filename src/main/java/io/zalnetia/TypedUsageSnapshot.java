package io.zalnetia;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * The sizes of several analytics types taken at the same instant, e.g. a cache's used and free
 * space in one flush slot.
 */
public final class TypedUsageSnapshot<T> {
    private final Instant timestamp;
    private final Map<T, Long> sizes = new HashMap<>();

    public TypedUsageSnapshot(Instant timestamp) {
        this.timestamp = timestamp;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public void putSize(T type, long size) {
        sizes.put(type, size);
    }

    public long getSize(T type, Long defaultSize) {
        Long size = sizes.get(type);
        return size != null ? size : defaultSize;
    }
}
