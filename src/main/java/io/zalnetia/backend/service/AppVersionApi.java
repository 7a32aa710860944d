/*
 * Declares the event-bus service contract for reading and updating the app version. Both
 * operations receive the ServiceRequest context and answer asynchronously with a ServiceResponse.
 */
package io.zalnetia.backend.service;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.api.service.WebApiServiceGen;
import io.vertx.ext.web.validation.RequestParameter;

/**
 * Marks the interface as a Vert.x Web API service.
 */
@WebApiServiceGen
public interface AppVersionApi
{

  /**
   * Event-bus address string for this service.
   */
  public static final String WEBSERVICE_ADDRESS_APPVERSIONAPI = "appVersionApi.zalnetia";

  /**
   * Get current appVersion
   */
  void getAppVersion( ServiceRequest context,
                      Handler<AsyncResult<ServiceResponse>> resultHandler );

  /**
   * Update appVersion
   */
  void update( RequestParameter body,
               ServiceRequest context,
               Handler<AsyncResult<ServiceResponse>> resultHandler );
}
