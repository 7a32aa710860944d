/*
 * Declares a Vert.x web API service for reading user action log entries and progress records. Each
 * operation receives its parsed parameter and the ServiceRequest context, and replies
 * asynchronously by completing the handler with a ServiceResponse instead of returning a value.
 */
package io.zalnetia.backend.service;

import io.zalnetia.common.model.userActions.log.UserActionLogFilter;
import io.zalnetia.common.model.userActions.progress.ProgressKey;
import io.zalnetia.common.model.userActions.progress.ProgressTypeSet;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.api.service.WebApiServiceGen;

import java.util.List;

/**
 * The annotation has Vert.x generate the code that decodes incoming requests and dispatches them
 * to these methods.
 */
@WebApiServiceGen
public interface ActionsApi
{
	String WEBSERVICE_ADDRESS_ACTIONSAPI = "actionsApi.zalnetia";

	/**
	 * An implementation must complete the handler once, with a succeeded ServiceResponse or a
	 * failure, or the caller gets no reply.
	 */
	void getLogEntries(UserActionLogFilter filter, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler);
	void getLatestProgress(ProgressKey key, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler);
	void getFinishedProgress(String progressId, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler);
	void getActiveProgresses(String ownerId, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler);
	void getFinishedProgresses(String ownerId, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler);
	void getFinishedActionIds(ProgressTypeSet progressTypes, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler);
	/**
	 * Takes progress types as a plain list of strings, unlike getFinishedActionIds, which takes a
	 * ProgressTypeSet.
	 */
	void getTotalActiveProgresses(
		List<String> progressTypes, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler);
}
