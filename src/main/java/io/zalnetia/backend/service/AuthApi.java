/*
 * Declares the authentication web API operations, each taking its decoded input plus the
 * ServiceRequest and reporting a ServiceResponse asynchronously through its handler instead of
 * returning a value.
 */
package io.zalnetia.backend.service;

import io.zalnetia.common.model.FeCredentials;
import io.zalnetia.common.model.OtpSetup;
import io.zalnetia.common.model.ValueHolder;
import io.zalnetia.TwoFactorOperation;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.api.service.WebApiServiceGen;
import io.vertx.ext.web.validation.RequestParameter;

/**
 * Vert.x Web API Service generates the event-bus proxy and handler classes for interfaces with
 * this annotation.
 */
@WebApiServiceGen
public interface AuthApi {
  /**
   * The event-bus address under which this service is exposed and reached.
   */
  String WEBSERVICE_ADDRESS_AUTHAPI = "authApi.zalnetia";

  void getPreLoginWhiteLabelInfo(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);

  void ssoLoginUrl(String reqData, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);
  
  void preAuth(String token, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);

  void login(FeCredentials credentials, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);

  void otpVerify(OtpSetup otpCode, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);

  void getMe(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);

  void getPeers(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);

  /**
   * Logout, stop, restart and lock receive the raw RequestParameter rather than a typed model, so
   * the implementation decodes it itself.
   */
  void logout(RequestParameter requestParameter, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);

  void stop(RequestParameter requestParameter, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);

  void restart(RequestParameter requestParameter, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);

  void otpOperationVerify(TwoFactorOperation twoFactorCode, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);
  
  void lock(RequestParameter requestParameter, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);
  
  void unlock(ValueHolder data, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> responseHandler);
}
