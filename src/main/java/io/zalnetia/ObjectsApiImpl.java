/*
 * Implements the ObjectsApi service proxy for live objects, trash and versions by checking session
 * state, validating the request, delegating to ObjectLookups, ObjectActionHandler or the session,
 * and completing the Vert.x handler. Every endpoint calls checkAvailability first, so a session in
 * diagnostics mode, logged out or locked is refused before its arguments are examined. Successful
 * calls answer with the JSON of the returned node or page, or with an empty 204 for several delete
 * and abort endpoints. Failures are thrown as ServiceException values built by ApiError instead of
 * being passed to the handler, so the handler is only ever completed with success; ambiguous trash
 * paths become a 409 that carries the candidate list.
 */
package io.zalnetia;

import io.zalnetia.backend.service.ObjectsApi;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.object.ObjectIdContainer;
import io.zalnetia.common.model.object.ObjectIdHolder;
import io.zalnetia.common.model.object.ObjectIdReference;
import io.zalnetia.common.model.object.ObjectIdValue;
import io.zalnetia.common.model.object.ObjectReference;
import io.zalnetia.common.model.object.ObjectLink;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.common.model.object.ObjectHandle;
import io.zalnetia.common.model.object.ObjectRef;
import io.zalnetia.common.model.object.ObjectSearchParams;
import io.zalnetia.common.model.object.ObjectTarget;
import io.zalnetia.common.model.object.ObjectVersions;
import io.zalnetia.common.model.object.SearchFilter;
import io.zalnetia.common.model.object.SearchPage;
import io.zalnetia.common.model.object.VersionRef;
import io.zalnetia.common.model.object.PathCandidate;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.exceptions.PathAmbiguousException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.serviceproxy.ServiceException;

public class ObjectsApiImpl implements ObjectsApi {
    /**
     * One session serves every call; it supplies the availability flags and is passed to each
     * lookup and action helper.
     */
    private final ZalnetiaSession session;

    public ObjectsApiImpl(ZalnetiaSession session) {
        this.session = session;
    }

    /**
     * Validates the query through its own validate method rather than RequiredParamsValidator,
     * then asks the session for one page of results and replies with that page as JSON.
     */
    @Override
    public void listObjects(
        ObjectListQuery objectListQuery,
        ServiceRequest serviceRequest,
        Handler<AsyncResult<ServiceResponse>> handler
    ) {
        checkAvailability();
        objectListQuery.validate();

        try {
            var searchPage = session.getObject(objectListQuery);
            handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(searchPage.toJson())));
        } catch (MetadataNotFoundException e) {
            // Not-found maps to 404, NotContainerException to 400 and
            // OperationNotAllowedException to 403. If one of the two not-allowed types extends the
            // other, the catch order decides which status is sent.
            throw ApiError.newSimpleException(404, e.getFormattedMessage());
        } catch (InternalErrorException e) {
            // Internal failures surface as 500 with the exception's formatted message.
            throw ApiError.newSimpleException(500, e.getFormattedMessage());
        } catch (NotContainerException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        } catch (OperationNotAllowedException e) {
            throw ApiError.newSimpleException(403, e.getFormattedMessage());
        }
    }

    @Override
    public void getObjectInfo(ObjectIdValue objectIdValue, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        // The required-field check runs on the request's JSON and names objectId before the typed
        // getter supplies the id to the lookup.
        RequiredParamsValidator.requireParameters(objectIdValue.toJson(), "objectId");

        // Fetch the objects info and return it
        var nodeInfo = ObjectLookups.lookupObject(session, objectIdValue.getObjectId());
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(nodeInfo.toJson())));
    }

    /**
     * The version action runs before the lookup, so the returned info reflects the object after
     * the change; if the action throws, the lookup is skipped and no response is sent.
     */
    @Override
    public void setFileDefaultVersion(VersionRef versionRef, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(versionRef.toJsonObject(), "objectId", "versionId");

        ObjectActionHandler.runObjectAction(session, versionRef);

        // Fetch the objects info and return it
        var nodeInfo = ObjectLookups.lookupObject(session, versionRef.getObjectId());
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(nodeInfo.toJson())));
    }

    /**
     * The lookup follows the restore request so the reply shows whatever state that request has
     * set; both steps use the same objectId.
     */
    @Override
    public void rehydrateObject(ObjectRef objectRef, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectRef.toJsonObject(), "objectId");

        // Invoke the rehydrate logic
        ObjectActionHandler.requestFileRestore(session, objectRef.getObjectId());

        // Return the live node info
        var nodeInfo = ObjectLookups.lookupObject(session, objectRef.getObjectId());
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(nodeInfo.toJson())));
    }

    /**
     * Calls requestFolderRestore with the id, then replies with the looked-up node info, in the
     * same two-step pattern as rehydrateObject.
     */
    @Override
    public void downloadObject(ObjectIdReference objectIdReference, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectIdReference.toJson(), "objectId");

        ObjectActionHandler.requestFolderRestore(session, objectIdReference.getObjectId());

        // Return the live node info
        var nodeInfo = ObjectLookups.lookupObject(session, objectIdReference.getObjectId());
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(nodeInfo.toJson())));
    }

    /**
     * Calls startObjectDownload and replies 204 with no body; a WrappedUserErrorException becomes
     * 400, while any other exception propagates unchanged.
     */
    @Override
    public void downloadAbortObject(ObjectIdContainer objectIdContainer, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectIdContainer.toJson(), "objectId");

        try {
            ObjectActionHandler.startObjectDownload(session, objectIdContainer.getObjectId());
            handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
        } catch (WrappedUserErrorException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * Passes the whole permission entry to runObjectRequest, then re-reads the node by its
     * objectId so the reply shows the state after the request.
     */
    @Override
    public void setObjectImmutability(ObjectPermissionEntry objectPermissionEntry, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectPermissionEntry.toJson(), "objectId");

        ObjectActionHandler.runObjectRequest(session, objectPermissionEntry);

        // Return the live node info
        var nodeInfo = ObjectLookups.lookupObject(session, objectPermissionEntry.getObjectId());
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(nodeInfo.toJson())));
    }

    /**
     * Unlike the other single-object endpoints, the reply is the node produced by
     * ObjectActionHandler.fetchNode rather than an ObjectLookups result.
     */
    @Override
    public void removeObjectImmutability(
            ObjectReference objectReference,
            ServiceRequest serviceRequest,
            Handler<AsyncResult<ServiceResponse>> handler
    ) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectReference.toJson(), "objectId");

        // The required-field check names objectId, while the node is fetched by the reference's value.
        var nodeInfo = ObjectActionHandler.fetchNode(session, objectReference.getValue());
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(nodeInfo.toJson())));
    }

    /**
     * Replies 204 once requestObjectUpdate returns; there is no catch, so any exception from it
     * reaches the caller unmapped instead of becoming a status code.
     */
    @Override
    public void deleteObject(ObjectTarget objectTarget, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectTarget.toJsonObject(), "objectId");

        ObjectActionHandler.requestObjectUpdate(session, objectTarget.getObjectId());
        handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
    }

    /**
     * The id is taken from getValue while the required check names objectId;
     * WrappedUserErrorException maps to 400, and success is an empty 204.
     */
    @Override
    public void deleteAbortObject(ObjectHandle objectRef, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectRef.toJson(), "objectId");

        try {
            ObjectActionHandler.deleteObject(session, objectRef.getValue());
            handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
        } catch (WrappedUserErrorException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * TRASH
     */

    @Override
    public void listTrashObjects(
        ObjectListQuery objectListQuery,
        ServiceRequest serviceRequest,
        Handler<AsyncResult<ServiceResponse>> handler
    ) {
        // Same query validation and error mapping as listObjects, but opens through
        // session.openObject and additionally turns PathAmbiguousException into a 409 carrying the
        // candidates.
        checkAvailability();
        objectListQuery.validate();

        try {
            var topLevelFile = session.openObject(objectListQuery);
            handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(topLevelFile.toJson())));
        } catch (PathAmbiguousException e) {
            throw toAmbiguousPathException(e);
        } catch (MetadataNotFoundException e) {
            throw ApiError.newSimpleException(404, e.getFormattedMessage());
        } catch (InternalErrorException e) {
            throw ApiError.newSimpleException(500, e.getFormattedMessage());
        } catch (NotContainerException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        } catch (OperationNotAllowedException e) {
            throw ApiError.newSimpleException(403, e.getFormattedMessage());
        }
    }

    /**
     * Uses lookupObjectChecked rather than lookupObject and replies with the returned info as
     * JSON.
     */
    @Override
    public void getTrashObjectInfo(
        ObjectIdValue objectIdValue,
        ServiceRequest serviceRequest,
        Handler<AsyncResult<ServiceResponse>> handler
    ) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectIdValue.toJson(), "objectId");

        // Find the trashed object/folder
        var objectInfo = ObjectLookups.lookupObjectChecked(session, objectIdValue.getObjectId());

        // Return the trash node info
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(objectInfo.toJson())));
    }

    /**
     * Validation sits inside the try, but only PathAmbiguousException is caught, so a missing
     * objectIds field still propagates as whatever the validator throws. The reply is built with
     * toJsonObject of the created info.
     */
    @Override
    public void restoreTrashObject(
        SearchFilter searchFilter,
        ServiceRequest serviceRequest,
        Handler<AsyncResult<ServiceResponse>> handler
    ) {
        checkAvailability();

        try {
            RequiredParamsValidator.requireParameters(searchFilter.toJsonObject(), "objectIds");

            var objectInfo = ObjectActionHandler.createObject(session, searchFilter);
            handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(objectInfo.toJsonObject())));
        } catch (PathAmbiguousException e) {
            throw toAmbiguousPathException(e);
        }
    }

    /**
     * Same shape as restoreTrashObject, but delegates to createNodeFromRequest and serializes the
     * result with toJson.
     */
    @Override
    public void deleteTrashObject(
        ObjectSearchParams objectSearchParams,
        ServiceRequest serviceRequest,
        Handler<AsyncResult<ServiceResponse>> handler
    ) {
        checkAvailability();

        try {
            RequiredParamsValidator.requireParameters(objectSearchParams.toJson(), "objectIds");

            var objectInfo = ObjectActionHandler.createNodeFromRequest(session, objectSearchParams);
            handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(objectInfo.toJson())));
        } catch (PathAmbiguousException e) {
            throw toAmbiguousPathException(e);
        }
    }

    /**
     * Calls emptyTrash with the single objectId and replies 204; WrappedUserErrorException becomes
     * 400.
     */
    @Override
    public void deleteTrashAbortObject(
        ObjectIdHolder objectIdHolder,
        ServiceRequest serviceRequest,
        Handler<AsyncResult<ServiceResponse>> handler
    ) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectIdHolder.toJson(), "objectId");

        try {
            ObjectActionHandler.emptyTrash(session, objectIdHolder.getObjectId());
            handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
        } catch (WrappedUserErrorException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * Both objectId and versionIds must be present; once updateObjectInfo returns, the reply is
     * 204 with no body.
     */
    @Override
    public void deleteLiveVersions(ObjectVersions objectVersions, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectVersions.toJson(), "objectId", "versionIds");

        ObjectActionHandler.updateObjectInfo(session, objectVersions);
        handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
    }

    /**
     * Needs the same fields as deleteLiveVersions, but replies with the info from fetchObjectInfo
     * as JSON instead of 204.
     */
    @Override
    public void deleteTrashedVersions(ObjectVersions objectVersions, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectVersions.toJson(), "objectId", "versionIds");

        var objectInfo = ObjectActionHandler.fetchObjectInfo(session, objectVersions);
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(objectInfo.toJson())));
    }

    /**
     * Hands the whole link to ObjectActionHandler.deleteTrashedVersions and replies with its
     * result; only objectId is required.
     */
    @Override
    public void deleteAllTrashedVersions(ObjectLink objectLink, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectLink.toJsonObject(), "objectId");

        var objectInfo = ObjectActionHandler.deleteTrashedVersions(session, objectLink);
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(objectInfo.toJson())));
    }

    /**
     * Passes only the objectId to deleteAllTrashedVersions; success gives 204 and
     * WrappedUserErrorException gives 400.
     */
    @Override
    public void deleteAllTrashedVersionsAbort(ObjectLink objectLink, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAvailability();
        RequiredParamsValidator.requireParameters(objectLink.toJsonObject(), "objectId");

        try {
            ObjectActionHandler.deleteAllTrashedVersions(session, objectLink.getObjectId());
            handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
        } catch (WrappedUserErrorException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * Private helpers
     */

    private static ServiceException toAmbiguousPathException(PathAmbiguousException e) {
        // Copies each candidate's token and dtime into a PathCandidate, keeping the exception's
        // order, then wraps them with the path and segment position and the paging data in a
        // SearchPage.
        var candidates = e.getCandidates().stream().map(c -> new PathCandidate(c.getToken(), c.getDtime())).toList();
        var searchPage = new SearchPage(
            e.getPathIndex(),
            e.getSegmentIndex(),
            e.getSegmentName(),
            candidates,
            e.getTotalCount(),
            e.getCurrentPage(),
            e.getNextPageToken()
        );
        // The page travels as a JSON string in the error data under TRASH_PATH_AMBIGUOUS with
        // status 409, so the candidates and next-page token reach the client with the error. The
        // exception is returned, not thrown, so each call site writes throw itself.
        return ApiError.newExceptionWithData(
            409,
            ErrorCode.TRASH_PATH_AMBIGUOUS,
            searchPage.toJsonObject().toString(),
            "Path is ambiguous"
        );
    }

    /**
     * Checks run in a fixed order: diagnostics mode first, then login, then lock. A session that
     * is both logged out and in diagnostics mode therefore gets the migrationInProgress error, not
     * notLoggedIn.
     */
    private void checkAvailability() {
        if (session.isDiagnosticsEnabled()) {
            throw ApiError.migrationInProgress();
        }

        if (!session.isLoggedIn()) {
            throw ApiError.notLoggedIn();
        }

        if (session.isLocked()) {
            throw ApiError.sessionLocked();
        }
    }
}
