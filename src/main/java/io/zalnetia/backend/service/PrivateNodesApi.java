package io.zalnetia.backend.service;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.api.service.WebApiServiceGen;
import io.vertx.ext.web.validation.RequestParameter;

/**
 * Generated-proxy contract. Method names are the dispatched action values and must stay unique,
 * and results come back through resultHandler.
 */
@WebApiServiceGen
public interface PrivateNodesApi  {
  /**
   * Event-bus address that the handler and clients must share exactly.
   */
  String WEBSERVICE_ADDRESS_PRIVATENODESAPI = "privateNodesApi.zalnetia";
  /**
   * Get node details      <br>
   * @param nodeid The unique identifier of the node
   */
  public void getPrivateNodeById(String nodeid ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * List private nodes      <br>
   */
  public void listPrivateNodes(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Verify private node      <br>
   * @param nodeid The unique identifier of the node
   */
  public void verifyPrivateNode(String nodeid,RequestParameter ignored ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Update private node      <br>
   * @param node The unique identifier of the node
   */
  public void updatePrivateNode(String node,RequestParameter ignored ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  
}
