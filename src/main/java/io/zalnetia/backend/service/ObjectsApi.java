package io.zalnetia.backend.service;

import io.zalnetia.common.model.object.ObjectHandle;
import io.zalnetia.common.model.object.ObjectReference;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.common.model.object.ObjectRef;
import io.zalnetia.common.model.object.SearchFilter;
import io.zalnetia.common.model.object.VersionRef;
import io.zalnetia.common.model.object.ObjectLink;
import io.zalnetia.common.model.object.ObjectTarget;
import io.zalnetia.common.model.object.ObjectIdHolder;
import io.zalnetia.common.model.object.ObjectSearchParams;
import io.zalnetia.common.model.object.ObjectVersions;
import io.zalnetia.common.model.object.ObjectIdContainer;
import io.zalnetia.common.model.object.ObjectIdReference;
import io.zalnetia.common.model.object.ObjectIdValue;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.api.service.WebApiServiceGen;

@WebApiServiceGen
public interface ObjectsApi  {
  /**
   * Event-bus address for this service. The registered handler and client proxies must agree on it
   * exactly.
   */
  String WEBSERVICE_ADDRESS_OBJECTSAPI = "objectsApi.zalnetia";
  /**
   * List objects      <br>
   */
  public void listObjects(ObjectListQuery query, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Object details      <br>
   * @param object      - The object to describe
   */
  public void getObjectInfo(ObjectIdValue object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Set default version of an object      <br>
   * @param version      - The object version to make default
   */
  public void setFileDefaultVersion(VersionRef version, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Rehydrate Object.      <br>
   * @param object      - The object to rehydrate
   */
  public void rehydrateObject(ObjectRef object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Download Object.      <br>
   * @param object      - The object to download
   */
  public void downloadObject(ObjectIdReference object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Download Abort Object.      <br>
   * @param object      - The object under download
   */
  public void downloadAbortObject(ObjectIdContainer object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Set Object immutability period      <br>
   * @param object      - The object to make immutable
   */
  public void setObjectImmutability(ObjectPermissionEntry object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Remove Object immutability period      <br>
   * @param object      - The object to remove immutability from
   */
  public void removeObjectImmutability(ObjectReference object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Delete Object(s).      <br>
   * @param object      - The object to delete
   */
  public void deleteObject(ObjectTarget object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Abort scheduled deletion of an object.      <br>
   * @param object      - The object whose deletion is aborted
   */
  public void deleteAbortObject(ObjectHandle object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * List of objects in trash.      <br>
   */
  public void listTrashObjects(ObjectListQuery query, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Object details of a trashed object.      <br>
   * @param object      - The trashed object to describe
   */
  public void getTrashObjectInfo(ObjectIdValue object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Restore objects from trash.      <br>
   * @param filter      - Selects the objects to restore
   */
  public void restoreTrashObject(SearchFilter filter, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Purge objects from trash.      <br>
   * @param object      - Selects the objects to purge
   */
  public void deleteTrashObject(ObjectSearchParams object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Abort purging objects from trash.      <br>
   * @param object      - The object whose purge is aborted
   */
  public void deleteTrashAbortObject(ObjectIdHolder object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Delete specific versions of an object.      <br>
   * @param object      - The object and the versions to delete
   */
  public void deleteLiveVersions(ObjectVersions object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Delete specific trashed versions.      <br>
   * @param object      - The object and the versions to delete
   */
  public void deleteTrashedVersions(ObjectVersions object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Delete all trashed versions of an object.      <br>
   * @param object      - The object whose trashed versions are deleted
   */
  public void deleteAllTrashedVersions(ObjectLink object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  /**
   * Abort deleting all trashed versions of an object.      <br>
   * @param object      - The object whose pending deletion is aborted
   */
  public void deleteAllTrashedVersionsAbort(ObjectLink object, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> resultHandler);
  
}
