package io.zalnetia.client;

import io.zalnetia.ClientHandle;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.InvokeApiArgs.HTTPMethod;
import io.zalnetia.client.model.CreateCacheRequest;
import io.zalnetia.client.model.InitCachesRequest;
import io.zalnetia.client.model.UpdateCacheRequest;
import io.zalnetia.client.utils.ParameterEncoder;

import jakarta.ws.rs.core.GenericType;

/**
 * Platform client of the caches: POST /caches/init replaces the whole list, POST /caches adds one,
 * PATCH /caches/{id} changes one and DELETE /caches/{id} removes it.
 */
public class CachesApiImpl extends AuthenticatingClient implements CachesApi {

    CachesApiImpl(ApiClientOptions options, Authenticator authenticator, ClientHandle clientHandle) {
        super(options, authenticator, clientHandle);
    }

    private static InvokeApiArgs<Void> request(HTTPMethod method, String path, Object body) {
        return InvokeApiArgs.<Void>builder(new GenericType<Void>() {
                })
                .setPath(path)
                .setMethod(method)
                .setBody(body)
                .setContentType(new String[]{"application/json"})
                .build();
    }

    private static String cachePath(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Missing the required parameter 'id'");
        }
        return "/caches/" + ParameterEncoder.urlEncode(id);
    }

    @Override
    public ApiResponseWHttpInfo<Void> initCaches(InitCachesRequest initCachesRequest) throws ZalnetiaException {
        return invokeApi(request(HTTPMethod.POST, "/caches/init", initCachesRequest));
    }

    @Override
    public ApiResponseWHttpInfo<Void> createCache(CreateCacheRequest createCacheRequest) throws ZalnetiaException {
        return invokeApi(request(HTTPMethod.POST, "/caches", createCacheRequest));
    }

    @Override
    public ApiResponseWHttpInfo<Void> updateCache(UpdateCacheRequest updateCacheRequest, String id) throws ZalnetiaException {
        return invokeApi(request(HTTPMethod.PATCH, cachePath(id), updateCacheRequest));
    }

    @Override
    public ApiResponseWHttpInfo<Void> deleteCache(String id) throws ZalnetiaException {
        return invokeApi(request(HTTPMethod.DELETE, cachePath(id), null));
    }
}
