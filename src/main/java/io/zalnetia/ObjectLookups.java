/*
 * Fetches stored object metadata through a session and turns its lookup failures into API errors
 * that carry an HTTP status and the exception's message. Both methods use the same status mapping
 * and differ only in which session call they make.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.object.StoredObject;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;

public class ObjectLookups {

  /**
   * Not-found becomes 404, another internal error 500, an inconsistent volume list 400, and not-allowed becomes 403. Any
   * other exception propagates unchanged.
   */
  public static StoredObject lookupObject(ZalnetiaSession session, String path) {
    try {
      return session.getObjectInfo(path);
    } catch (MetadataNotFoundException e) {
      // Only the status and message are passed on here, not the caught exception.
      throw ApiError.newSimpleException(404, e.getErrorMessage());
    } catch (InternalErrorException e) {
      throw ApiError.newSimpleException(500, e.getErrorMessage());
    } catch (InconsistentVolumeListException e) {
      // This is the only branch that logs: it records the cause at info level before raising the
      // 400 error.
      Loggers.systemLogger.info("Could not find namespace data cache", e);
      throw ApiError.newSimpleException(400, e.getErrorMessage());
    } catch (OperationNotAllowedException e) {
      throw ApiError.newSimpleException(403, e.getErrorMessage());
    }
  }

  /**
   * Same status mapping as lookupObject, but reads through getObjectInfoForPath instead of
   * getObjectInfo.
   */
  public static StoredObject lookupObjectChecked(ZalnetiaSession session, String path) {
    try {
      return session.getObjectInfoForPath(path);
    } catch (MetadataNotFoundException e) {
      throw ApiError.newSimpleException(404, e.getErrorMessage());
    } catch (InternalErrorException e) {
      throw ApiError.newSimpleException(500, e.getErrorMessage());
    } catch (InconsistentVolumeListException e) {
      Loggers.systemLogger.info("Could not find namespace data cache", e);
      throw ApiError.newSimpleException(400, e.getErrorMessage());
    } catch (OperationNotAllowedException e) {
      throw ApiError.newSimpleException(403, e.getErrorMessage());
    }
  }

}
