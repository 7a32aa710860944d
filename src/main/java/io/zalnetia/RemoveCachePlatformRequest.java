package io.zalnetia;

/**
 * Removes the cache with the given key.
 */
record RemoveCachePlatformRequest(String key) implements PlatformCacheRequest {
}
