package io.zalnetia.backend.service;

import io.zalnetia.common.model.NamedCertificate;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.api.service.WebApiServiceGen;

/**
 * Marks the interface for generation of an event bus proxy handler that dispatches by action name,
 * like the one written out for CachesApi.
 */
@WebApiServiceGen
public interface CertificatesApi {

	/**
	 * Event bus address of this service. The registered handler and its callers must use the same
	 * string.
	 */
	String WEBSERVICE_ADDRESS_CERTIFICATESAPI = "certificatesApi.zalnetia";

	/**
	 * @param context          service request
	 * @param resultHandler    handler returning ServiceResponse
	 */
	void listCertificates(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
	/**
	 * @param context          service request
	 * @param resultHandler    handler returning ServiceResponse
	 */
	void createCertificate(NamedCertificate body, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
	/**
	 * @param context          service request
	 * @param resultHandler    handler returning ServiceResponse
	 */
	void deleteCertificate(String certificateId, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);

}
