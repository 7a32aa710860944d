package io.zalnetia.client;

import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.CreateCacheRequest;
import io.zalnetia.client.model.InitCachesRequest;
import io.zalnetia.client.model.UpdateCacheRequest;

/**
 * The caches the agent reports to the platform.
 */
public interface CachesApi {
    ApiResponseWHttpInfo<Void> initCaches(InitCachesRequest initCachesRequest) throws ZalnetiaException;

    ApiResponseWHttpInfo<Void> createCache(CreateCacheRequest createCacheRequest) throws ZalnetiaException;

    ApiResponseWHttpInfo<Void> updateCache(UpdateCacheRequest updateCacheRequest, String id) throws ZalnetiaException;

    ApiResponseWHttpInfo<Void> deleteCache(String id) throws ZalnetiaException;
}
