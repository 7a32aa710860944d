package io.zalnetia.backend.service;

import io.vertx.ext.web.api.service.WebApiServiceGen;

/**
 * Marks this interface for Vert.x Web API service code generation, which produces the event-bus
 * proxy that dispatches on the method name.
 */
@WebApiServiceGen
public  interface RollbackApi {

  /**
   * The event-bus address this service is registered and proxied on. The router and the
   * registration must use the same string, or requests get no handler.
   */
  String WEBSERVICE_ADDRESS_ROLLBACKAPI = "rollbackApi.zalnetia";

  /**
   * List the changes of a specific rollback
   * @param accountId the id of the account
   * @param volumeId the id of the volume
   * @param rollbackId the id of the rollback
   * @param Context web context
   */
  void listRollbackChanges(java.lang.String accountId,java.lang.String volumeId,java.lang.String rollbackId,io.vertx.ext.web.api.service.ServiceRequest Context,io.vertx.core.Handler<io.vertx.core.AsyncResult<io.vertx.ext.web.api.service.ServiceResponse>> resultHandler);

  /**
   * List the rollbacks of a specific volume
   * @param volumeId the id of the volume
   * @param Context web context
   */
  void listRollbacks(java.lang.String volumeId,io.vertx.ext.web.api.service.ServiceRequest Context,io.vertx.core.Handler<io.vertx.core.AsyncResult<io.vertx.ext.web.api.service.ServiceResponse>> resultHandler);

  /**
   * Perform a Rollback operation
   * @param rollback The rollback to perform
   * @param Context web context
   */
  void rollback(io.zalnetia.common.model.VolumeRollback rollback,io.vertx.ext.web.api.service.ServiceRequest Context,io.vertx.core.Handler<io.vertx.core.AsyncResult<io.vertx.ext.web.api.service.ServiceResponse>> resultHandler);

}
