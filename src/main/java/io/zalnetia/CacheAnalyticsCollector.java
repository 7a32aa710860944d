package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.AnalyticsStore;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCache;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.CacheManager;

import java.time.Instant;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the used and free space of every cache at each flush and keeps the last values.
 */
public final class CacheAnalyticsCollector {
    public static final List<AnalyticsTypeForCache> cacheTypes = List.of(AnalyticsTypeForCache.values());

    private final FileEventNotifier fileEventNotifier;
    private final Map<String, Map<AnalyticsTypeForCache, Long>> lastUsage = new ConcurrentHashMap<>();

    public CacheAnalyticsCollector(FileEventNotifier fileEventNotifier) {
        this.fileEventNotifier = fileEventNotifier;
    }

    /**
     * The values of this slot per cache and their sums; a cache whose slot is already stored is
     * left out of usageByCache.
     */
    public record CacheAnalyticsReport(Map<String, Map<AnalyticsTypeForCache, Long>> usageByCache,
                                       Map<AnalyticsTypeForCache, Long> totals) {
        public Map<String, Map<AnalyticsTypeForCache, Long>> getUsageByCache() {
            return usageByCache;
        }

        public Map<AnalyticsTypeForCache, Long> getTotals() {
            return totals;
        }
    }

    public CacheAnalyticsReport collectReport(AnalyticsStore repository, Instant timestamp) {
        Map<String, Map<AnalyticsTypeForCache, Long>> usageByCache = new HashMap<>();
        Map<AnalyticsTypeForCache, Long> totals = new EnumMap<>(AnalyticsTypeForCache.class);
        CacheManager manager = fileEventNotifier == null ? null : fileEventNotifier.getService();
        if (manager == null) {
            return new CacheAnalyticsReport(usageByCache, totals);
        }
        for (CacheInstance cache : manager.getCaches()) {
            Map<AnalyticsTypeForCache, Long> values = new EnumMap<>(AnalyticsTypeForCache.class);
            values.put(AnalyticsTypeForCache.USED_SPACE, cache.getDiskUsed());
            values.put(AnalyticsTypeForCache.FREE_SPACE, cache.getFreeBudget(manager));
            lastUsage.put(cache.getId(), values);
            values.forEach((type, value) -> totals.merge(type, value, Long::sum));
            values.forEach((type, value) -> {
                if (!repository.hasCacheSample(cache.getId(), type, timestamp)) {
                    usageByCache.computeIfAbsent(cache.getId(), k -> new EnumMap<>(AnalyticsTypeForCache.class)).put(type, value);
                }
            });
        }
        return new CacheAnalyticsReport(usageByCache, totals);
    }

    public Set<String> getCacheNames() {
        return lastUsage.keySet();
    }

    public long getCacheUsage(String cacheId, AnalyticsTypeForCache type) {
        Map<AnalyticsTypeForCache, Long> values = lastUsage.get(cacheId);
        return values == null ? 0 : values.getOrDefault(type, 0L);
    }

    public long getTotalUsage(AnalyticsTypeForCache type) {
        return lastUsage.values().stream().mapToLong(v -> v.getOrDefault(type, 0L)).sum();
    }

    /**
     * Forgets a cache that was removed or changed; its next values come with the next flush.
     */
    public void onCacheChanged(String cacheId) {
        lastUsage.remove(cacheId);
    }
}
