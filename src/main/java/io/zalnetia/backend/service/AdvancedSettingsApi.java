/*
 * Declares the advanced-settings web API operations. Each takes one input (a header parameter or a
 * settings model) plus the ServiceRequest context, and reports a ServiceResponse through the
 * handler. @WebApiServiceGen marks the interface for Vert.x web API service code generation.
 */
package io.zalnetia.backend.service;

import io.zalnetia.common.model.CacheSettings;
import io.zalnetia.common.model.ThrottlingSchedules;
import io.zalnetia.common.model.ServerSettings;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.api.service.WebApiServiceGen;
import io.vertx.ext.web.validation.RequestParameter;

@WebApiServiceGen
public interface AdvancedSettingsApi {

  /**
   * Event-bus address under which this service is bound and reached.
   */
  String WEBSERVICE_ADDRESS_ADVANCEDSETTINGSAPI = "advancedSettingsApi.zalnetia";

  void getPrivateAdvancedSettings(RequestParameter header, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  void getPublicAdvancedSettings(RequestParameter header, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  void updatePrivateAdvancedSettings(CacheSettings cacheSettings, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  void verifyPrivateAdvancedSettings(ThrottlingSchedules schedule, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);

  /**
   * The only operation that declares WrappedUserErrorException, so callers must handle that
   * checked exception as well as failures reported through the handler.
   */
  void updatePublicAdvancedSettings(ServerSettings serverSettings, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler)throws WrappedUserErrorException;

  void getCacheFolderMigrationStatus(RequestParameter header, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler);
}
