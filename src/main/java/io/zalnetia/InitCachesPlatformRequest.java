package io.zalnetia;

import io.zalnetia.client.model.InitCachesRequest;

/**
 * Sends the whole list of caches; CachePublisher keeps only the latest one.
 */
record InitCachesPlatformRequest(InitCachesRequest request) implements PlatformCacheRequest {
    @Override
    public String key() {
        return "init";
    }
}
