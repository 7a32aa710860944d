/*
 * Combines one DownloadCounters per download source and sums their byte counts across all sources.
 */
package io.zalnetia.core.rocksdb.repository.dataDownload;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public final class DownloadTracker {
    private final Map<DownloadSource, DownloadCounters> bySource;

    public DownloadTracker(final DownloadCounters actionCounters) {
        this.bySource = new EnumMap<>(DownloadSource.class);
        // Every source first gets fresh counters, so getStats never returns null. ACTION is then
        // replaced by the caller's counters, which stay shared with the caller.
        for (final var source : DownloadSource.values()) {
            this.bySource.put(source, new DownloadCounters());
        }
        this.bySource.put(DownloadSource.ACTION, Objects.requireNonNull(actionCounters));
    }

    public long getTotalBytes() {
        // Math::addExact throws ArithmeticException on overflow. Each source is locked separately,
        // so the sum is not one snapshot across sources.
        return this.bySource.values().stream().mapToLong(DownloadCounters::getTotal).reduce(0l, Math::addExact);
    }

    public long getPendingBytes(final String prevent, final boolean alreadyReservedPermit) {
        return this.bySource.values().stream()
            .mapToLong((stats) -> stats.getPendingBytes(prevent, alreadyReservedPermit))
            .reduce(0l, Math::addExact);
    }

    public long getBytesForKey(final String key) {
        return this.bySource.values().stream().mapToLong((stats) -> stats.getBytesForKey(key)).reduce(0l, Math::addExact);
    }

    public void addBytes(final DownloadSource source, final String key, final long size) {
        getStats(source).addBytes(key, size);
    }

    public void removeBytes(final DownloadSource source, final String key, final long size) {
        getStats(source).removeBytes(key, size);
    }

    /**
     * Used by addBytes and removeBytes to route a change to that source's counters.
     */
    public DownloadCounters getStats(final DownloadSource source) {
        return bySource.get(source);
    }
}
