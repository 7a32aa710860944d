/*
 * Wraps single object operations on a ZalnetiaSession for the API layer, turning the session's
 * checked exceptions into ApiError responses. InternalErrorException always maps to 404 and
 * OtpException to 500. OperationNotAllowedException maps to 403, except in runObjectAction and
 * createObject where it gives 400, and the other mapped errors give 400. Some methods pass a
 * UserActionProgressStage object to setPreferences or loadPreferences, while the report-style
 * methods pass a FeUserActionProgressType to reportUserAction and let WrappedUserErrorException
 * reach the caller. No state is kept between calls.
 */
package io.zalnetia;

import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.object.ObjectLink;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.common.model.object.ObjectSearchParams;
import io.zalnetia.common.model.object.ObjectVersions;
import io.zalnetia.common.model.object.RestoreResult;
import io.zalnetia.common.model.object.SearchFilter;
import io.zalnetia.common.model.object.VersionRef;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.general.exceptions.DetailedException;
import io.zalnetia.core.general.exceptions.FileVersionRestoreException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.exceptions.OtpException;
import io.zalnetia.core.general.exceptions.PathAmbiguousException;
import io.zalnetia.core.general.exceptions.PathNotImmutableException;
import io.zalnetia.core.general.exceptions.RestoreFailedException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;

public class ObjectActionHandler {
    /**
     * Passes the version reference to session.updateObject; storage-limit, connectivity,
     * outdated-metadata and version-restore failures are all reported as 400, the same as a
     * disallowed operation.
     */
    public static void runObjectAction(ZalnetiaSession session, VersionRef versionRef) {
        try {
            session.updateObject(versionRef);
        } catch (InternalErrorException e) {
            throw ApiError.newSimpleException(404, e.getFormattedMessage());
        } catch (OperationNotAllowedException | StorageLimitExceededException | NoInternetException |
                 OutdatedMetadataError | FileVersionRestoreException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * Hands a stage-five progress object for the id to setPreferences; only
     * WrappedUserErrorException is mapped, to 400.
     */
    public static void requestFileRestore(ZalnetiaSession session, String objectId) {

        try {
            session.setPreferences(new UserActionProgressStageFive(objectId));
        } catch (WrappedUserErrorException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * Same as requestFileRestore but with the stage-four object.
     */
    public static void requestFolderRestore(ZalnetiaSession session, String objectId) {
        try {
            session.setPreferences(new UserActionProgressStageFour(objectId));
        } catch (WrappedUserErrorException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * Records a DOWNLOAD_OBJECT action for the id; nothing is mapped here, so the caller must
     * handle WrappedUserErrorException.
     */
    public static void startObjectDownload(ZalnetiaSession session, String objectId) throws WrappedUserErrorException {

        session.reportUserAction(FeUserActionProgressType.DOWNLOAD_OBJECT, objectId);
    }

    /**
     * A DetailedException becomes 400 with code TFA_REQUIRED and the exception's details encoded
     * as JSON, so the response carries what the client needs to supply a second-factor code.
     */
    public static void runObjectRequest(ZalnetiaSession session, ObjectPermissionEntry objectPermissionEntry) {
        try {
            session.putObjectMetadata(objectPermissionEntry);
        } catch (InternalErrorException e) {
            throw ApiError.newSimpleException(404, e.getFormattedMessage());
        } catch (OperationNotAllowedException e) {
            throw ApiError.newSimpleException(403, e.getFormattedMessage());
        } catch (DetailedException e) {
            throw ApiError.newExceptionWithData(400,
                    ErrorCode.TFA_REQUIRED,
                    e.getDetails().toJson().encode(),
                    "This operation needs Two-Factor Authentication code."
            );
        } catch (OtpException e) {
            throw ApiError.newSimpleException(500, e.getFormattedMessage());
        }
    }

    /**
     * Looks up the object record by id; a PathNotImmutableException becomes 400.
     */
    public static ErrorDetails fetchNode(ZalnetiaSession session, String objectId) {
        try {
            return session.getObjectRecordById(objectId);
        } catch (InternalErrorException e) {
            throw ApiError.newSimpleException(404, e.getFormattedMessage());
        } catch (OperationNotAllowedException e) {
            throw ApiError.newSimpleException(403, e.getFormattedMessage());
        } catch (OtpException e) {
            throw ApiError.newSimpleException(500, e.getFormattedMessage());
        } catch (PathNotImmutableException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * Same pattern with the stage-three object.
     */
    public static void requestObjectUpdate(ZalnetiaSession session, String objectId) {

        try {
            session.setPreferences(new UserActionProgressStageThree(objectId));
        } catch (WrappedUserErrorException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * Records a DELETE_OBJECT action; WrappedUserErrorException passes to the caller unmapped.
     */
    public static void deleteObject(ZalnetiaSession session, String objectId) throws WrappedUserErrorException {
        session.reportUserAction(FeUserActionProgressType.DELETE_OBJECT, objectId);
    }

    /**
     * PathAmbiguousException is left to the caller, unlike the other session errors.
     */
    public static RestoreResult createObject(ZalnetiaSession session, SearchFilter searchParams)
            throws PathAmbiguousException {
        try {
            return session.createObjectEntry(searchParams);
        } catch (InternalErrorException e) {
            throw ApiError.newSimpleException(404, e.getFormattedMessage());
        } catch (OperationNotAllowedException | RestoreFailedException | OutdatedMetadataError e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * Builds a stage-two object from the search ids, exact-match flag, selections and
     * disambiguation page, and returns what loadPreferences gives back; PathAmbiguousException
     * passes through to the caller.
     */
    public static ErrorDetails createNodeFromRequest(ZalnetiaSession session, ObjectSearchParams params)
            throws PathAmbiguousException {
        try {
            return session.loadPreferences(new UserActionProgressStageTwo(
                    params.getObjectIds(),
                    params.getExactMatch(),
                    params.getSelections(),
                    params.getDisambiguationPage()));
        } catch (WrappedUserErrorException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * Records DELETE_ALL_TRASH_VERSIONS for the id, with errors left to the caller.
     */
    public static void deleteAllTrashedVersions(ZalnetiaSession session, String objectId) throws WrappedUserErrorException {
        session.reportUserAction(FeUserActionProgressType.DELETE_ALL_TRASH_VERSIONS, objectId);
    }

    /**
     * Passes the versions to session.removeObject; only not-found (404) and not-allowed (403) are
     * mapped.
     */
    public static void updateObjectInfo(ZalnetiaSession session, ObjectVersions objectVersions) {
        try {
            session.removeObject(objectVersions);
        } catch (InternalErrorException e) {
            throw ApiError.newSimpleException(404, e.getFormattedMessage());
        } catch (OperationNotAllowedException e) {
            throw ApiError.newSimpleException(403, e.getFormattedMessage());
        }
    }

    /**
     * Reads the record for the given versions; a one-time-password failure is a 500 here, not a
     * client error.
     */
    public static ErrorDetails fetchObjectInfo(ZalnetiaSession session, ObjectVersions versions) {
        try {
            return session.getObjectRecord(versions);
        } catch (InternalErrorException e) {
            throw ApiError.newSimpleException(404, e.getFormattedMessage());
        } catch (OtpException e) {
            throw ApiError.newSimpleException(500, e.getFormattedMessage());
        } catch (OperationNotAllowedException e) {
            throw ApiError.newSimpleException(403, e.getFormattedMessage());
        }
    }

    /**
     * Runs stage seven for the link's object id and returns its result; PathAmbiguousException is
     * rethrown as an unchecked IllegalStateException, so callers need not declare it.
     */
    public static ErrorDetails deleteTrashedVersions(ZalnetiaSession session, ObjectLink objectLink) {
        try {
            return session.loadPreferences(new UserActionProgressStageSeven(objectLink.getObjectId()));
        } catch (WrappedUserErrorException e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        } catch (PathAmbiguousException e) { // Cannot happen here
            throw new IllegalStateException("Unexpected exception during delete-all-trashed-versions", e);
        }
    }

    /**
     * Records DELETE_TRASH for the id, with errors left to the caller.
     */
    public static void emptyTrash(ZalnetiaSession session, String objectId) throws WrappedUserErrorException {
        session.reportUserAction(FeUserActionProgressType.DELETE_TRASH, objectId);
    }
}
