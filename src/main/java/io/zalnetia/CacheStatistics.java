package io.zalnetia;

import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.CacheManager;

/**
 * The caches' space figures summed over every cache: the bytes in use and the bytes that may still
 * be written, each capped by the cache's limit.
 */
public record CacheStatistics(int cacheCount, long usedSpace, long freeSpace) {

    public static CacheStatistics of(CacheManager cacheManager) {
        int count = 0;
        long used = 0;
        long free = 0;
        for (CacheInstance cache : cacheManager.getCaches()) {
            count++;
            used += cache.getDiskUsed();
            free += Math.max(0, cache.getFreeBudget(cacheManager));
        }
        return new CacheStatistics(count, used, free);
    }
}
