package io.zalnetia.backend.service;

import io.zalnetia.common.model.AirGapSchedules;
import io.zalnetia.common.model.VolumeConfig;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.api.service.WebApiServiceGen;

/**
 * Interact with volumes and configure volumes
 */
@WebApiServiceGen
public interface VolumesApi {
  /**
   * Event-bus address for this service; the registering side and the proxy side must use the same
   * string, or requests get no handler.
   */
  public static final String WEBSERVICE_ADDRESS_VOLUMESAPI = "volumesApi.zalnetia";
  /**
   * List all volumes
   * @param context Service request context
   */
  void listVolumes (ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Get a volume by id
   * @param volumeId Id of the volume to retrieve
   * @param context Service request context
   */
  void getVolumeById (String volumeId, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Update a volume configuration
   * @param volumeId Id of the volume to update
   * @param body Volume configuration
   * @param context Service request context
   */
  void updateVolume (String volumeId, VolumeConfig body, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Verify a volume
   * @param volumeId Id of the volume to verify
   * @param body Air gap schedule configuration
   * @param context Service request context
   */
  void verifyVolume (String volumeId, AirGapSchedules body, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
}
