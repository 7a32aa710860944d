package io.zalnetia;

import io.zalnetia.client.model.CreateCacheRequest;

/**
 * Announces a new cache, keyed by its app cache id.
 */
record CreateCachePlatformRequest(CreateCacheRequest request) implements PlatformCacheRequest {
    @Override
    public String key() {
        return request.getAppCacheId();
    }
}
