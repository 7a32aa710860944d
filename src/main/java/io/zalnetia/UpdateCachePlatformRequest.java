package io.zalnetia;

import io.zalnetia.client.model.UpdateCacheRequest;

/**
 * Changes the size limit of the cache with the given key.
 */
record UpdateCachePlatformRequest(UpdateCacheRequest request, String key) implements PlatformCacheRequest {
}
