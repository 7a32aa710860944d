package io.zalnetia.backend.service;

import io.zalnetia.common.model.SyncJob;
import io.zalnetia.common.model.SyncJob;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.api.service.WebApiServiceGen;
import io.vertx.ext.web.validation.RequestParameter;

@WebApiServiceGen
public interface JobsApi  {
  /**
   * Event-bus address for this service. The registered handler and every client proxy must use
   * this exact string, or messages find no consumer.
   */
  String WEBSERVICE_ADDRESS_JOBSAPI = "jobsApi.zalnetia";
  /**
   * Get a sync job      <br>
   *     Get a sync job by its unique identifier.      <br>
   * @param id The unique identifier of the sync job
   */
  public void getJobById(String id ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Get report details      <br>
   *     Fetch the report details of a sync job execution.      <br>
   * @param id The unique identifier of the sync job
   */
  public void getJobReportById(String id ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * List sync jobs      <br>
   */
  public void listJobs(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * List sync job executions      <br>
   * @param id     The unique identifier of the sync job
   * @param endDate     The end date of the interval
   * @param status     The report status
   * @param startDate     The start date of the interval
   * @param pageToken     The pageToken for listing more pages
   * @param pageSize     The page size for listing
   */
  public void listJobReports(String id,String endDate,String status,String startDate,String pageToken,String pageSize ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Start sync job      <br>
   *     Start a sync job execution.      <br>
   * @param id The unique identifier of the sync job
   */
  public void startJob(String id ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Start object reconciliation      <br>
   *     Start the reconcile process for the given sync job.      <br>
   * @param id The unique identifier of the sync job
   */
  public void startReconciliation(String id ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Stop sync job      <br>
   *     Stop a sync job execution.      <br>
   * @param id The unique identifier of the sync job
   */
  public void stopJob(String id ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Stop object reconciliation      <br>
   *     Stop the reconcile process for the given sync job.      <br>
   * @param id The unique identifier of the sync job
   */
  public void stopReconciliation(String id ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Create a sync job.      <br>
   *     Create a sync job with the given configuration.      <br>
   * @param body body
   */
  public void createJob(SyncJob body ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Update sync job configuration      <br>
   * @param id The unique identifier of the sync job
   * @param body body
   */
  public void updateJob(String id,SyncJob body ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Checks sync job configuration      <br>
   * @param id The unique identifier of the sync job
   * @param body body
   */
  public void verifyJob(String id,SyncJob body ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Delete sync job      <br>
   * @param id The unique identifier of the sync job
   */
  public void deleteJob(String id ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * List sync sources.      <br>
   */
  public void listJobSources(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Get a sync source      <br>
   * @param id The unique identifier of the sync source
   */
  public void getJobSourceById(String id ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Creates a sync source      <br>
   */
  public void createJobSource(RequestParameter ignored ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Update a sync source      <br>
   */
  public void updateJobSource(String id,RequestParameter ignored ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Delete a sync source      <br>
   * @param id The unique identifier of the sync source
   */
  public void deleteJobSource(String id ,ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  
}
