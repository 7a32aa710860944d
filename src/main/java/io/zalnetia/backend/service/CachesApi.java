/*
 * Declares the cache-management operations offered as a Vert.x web API service. Each method
 * receives its decoded arguments plus the originating ServiceRequest and reports a ServiceResponse
 * through the handler. The @WebApiServiceGen annotation drives generation of the matching
 * event-bus proxy handler.
 */
package io.zalnetia.backend.service;

import io.zalnetia.common.model.cache.CacheLocationInfo;
import io.zalnetia.common.model.cache.FeCacheSettings;
import io.zalnetia.common.model.cache.ShareMountConfig;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.api.service.WebApiServiceGen;

@WebApiServiceGen
public interface CachesApi {

  String WEBSERVICE_ADDRESS_CACHESAPI = "cachesApi.zalnetia";

  void cleanCache(String id, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  void createCache(FeCacheSettings body, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  void deleteCache(String id, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  void getCacheById(String id, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  void listCaches(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  /**
   * Takes both the cache id and a ShareMountConfig body, whereas createCache takes a
   * FeCacheSettings body.
   */
  void updateCache(String id, ShareMountConfig body, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  void recoverCache(CacheLocationInfo cacheLoc, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  void recoverCacheStatus(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  void getAllCacheRecoveryHistory(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  void abortCacheRecover(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

}
