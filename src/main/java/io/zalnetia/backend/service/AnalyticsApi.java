package io.zalnetia.backend.service;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.api.service.WebApiServiceGen;

/**
 * Web API service for volume statistics.
 *
 */
@WebApiServiceGen
public interface AnalyticsApi {

  /* service registration */
  String WEBSERVICE_ADDRESS_STATSAPI = "analyticsApi.zalnetia";
	
  /**
   * Current volume values
   * @param context the service client context
   */
  void volumeCurrentValues(String instanceId, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);
  

  /**
   * Cache current values
   * @param context the service client context
   */
  void cacheCurrentValues(String instanceId, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  /**
   * Returns the cache free
   * @param context the service client context
   */
  void listCacheFreeAnalytics(String start, String end, String resolution, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);
  

  /**
   * Returns the cache used
   * @param context the service client context
   */
  void listCacheUsedAnalytics(String start, String end, String resolution, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);
  

  /**
   * Returns the zalnetia throughput read
   * @param context the service client context
   */
  void listZalnetiaThroughputReadAnalytics(String start, String end, String resolution, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);
  

  /**
   * Returns the zalnetia throughput write
   * @param context the service client context
   */
  void listZalnetiaThroughputWriteAnalytics(String start, String end, String resolution, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);
  

  /**
   * Returns the bandwidth usage read
   * @param context the service client context
   */
  void listBandwidthUsageReadAnalytics(String start, String end, String resolution, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);
  

  /**
   * Returns the bandwidth usage write
   * @param context the service client context
   */
  void listBandwidthUsageWriteAnalytics(String start, String end, String resolution, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);
  

  /**
   * Returns the download queue
   * @param context the service client context
   */
  void listDownloadQueueAnalytics(String start, String end, String resolution, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);
  

  /**
   * Returns the upload queue
   * @param context the service client context
   */
  void listUploadQueueAnalytics(String start, String end, String resolution, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  


}
