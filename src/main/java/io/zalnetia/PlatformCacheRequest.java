package io.zalnetia;

/**
 * Cache requests that will be sent to the platform.
 */
sealed interface PlatformCacheRequest
                    permits InitCachesPlatformRequest,
                    CreateCachePlatformRequest,
                    UpdateCachePlatformRequest,
                    RemoveCachePlatformRequest {

    /**
     * The coalescing key in CachePublisher, also passed to updateCache and removeCache.
     */
    public String key();
}
