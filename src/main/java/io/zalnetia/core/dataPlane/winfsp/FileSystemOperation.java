/*
 * Defines a callable file-system action and a helper that runs it, turning each application
 * exception into an NTStatusException with a fixed status code for WinFsp. Several handlers also
 * report the failure to ClientEventHooks under the caller's hookFailCode, and most print the stack
 * trace. Callers pass their operation body as a lambda to runWithStatus, and a normal result is
 * returned unchanged.
 */
package io.zalnetia.core.dataPlane.winfsp;

import com.github.jnrwinfspteam.jnrwinfsp.api.NTStatusException;

import io.zalnetia.ClientEventHooks;
import io.zalnetia.DownloadQuotaExceededException;
import io.zalnetia.InvalidNamespaceException;
import io.zalnetia.MetadataNotFoundException;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.NotContainerException;
import io.zalnetia.NotEmptyDirectoryException;
import io.zalnetia.OperationNotAllowedException2;
import io.zalnetia.RetryException;
import io.zalnetia.SerializedException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.StorageLimitExceededException;
import io.zalnetia.VersionNotFoundException;
import io.zalnetia.common.error.ZalnetiaCoreError;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.general.OutdatedVersionNotifier;
import io.zalnetia.core.general.exceptions.AccountSuspendedException;
import io.zalnetia.core.general.exceptions.InvalidArchivalStateException;
import io.zalnetia.core.general.exceptions.InvalidFileHandleException;
import io.zalnetia.core.general.exceptions.NoInternetConnectionException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;

import java.io.IOException;
import java.io.SyncFailedException;

@FunctionalInterface
interface FileSystemOperation<R> {
  /**
   * Lists the exceptions an operation body may throw; apart from NTStatusException, runWithStatus
   * has a handler for each of them.
   */
  R run()
      throws NTStatusException, MetadataNotFoundException, RetryException,
      OperationNotAllowedException2, StorageException2, SerializedException,
      UserErrorWithCauseAndDetail, IOException, NoInternetConnectionException,
      VersionNotFoundException, AccountSuspendedException, OperationNotAllowedException,
      StorageLimitExceededException, DownloadQuotaExceededException,
      OutdatedMetadataError, InvalidNamespaceException, InvalidFileHandleException,
      InvalidArchivalStateException, NoLockAvailableException, NotContainerException,
      NotEmptyDirectoryException;

  /**
   * hookFailCode only labels the events sent to ClientEventHooks; status codes are fixed per
   * exception type, so different causes can share one, e.g. SyncFailedException,
   * StorageLimitExceededException and DownloadQuotaExceededException all yield -1073741697.
   */
  static <R> R runWithStatus(String hookFailCode, FileSystemOperation<R> operation)
      throws NTStatusException {
    try {
      return operation.run();
    } catch (MetadataNotFoundException e) {
      throw new NTStatusException(-1073741772);
    } catch (RetryException e) {
      e.printStackTrace();
      throw new NTStatusException(-1073741766);
    } catch (OperationNotAllowedException2 e) {
      e.printStackTrace();
      throw new NTStatusException(-1073741565);
    } catch (StorageException2 e) {
      e.printStackTrace();
      throw new NTStatusException(-1073741567);
    } catch (SerializedException e) {
      e.printStackTrace();
      throw new NTStatusException(-1073741612);
    } catch (SyncFailedException e) {
      e.printStackTrace();
      throw new NTStatusException(-1073741697);
    } catch (UserErrorWithCauseAndDetail | IOException e) {
      e.printStackTrace();
      throw new NTStatusException(-1073741435);
    } catch (NoInternetConnectionException e) {
      e.printStackTrace();
      // Besides failing the call, the lost connection is reported to ClientEventHooks with the
      // exception message.
      ClientEventHooks.getInstance().onError(hookFailCode, ZalnetiaCoreError.NO_CONNECTION, e.getMessage());
      throw new NTStatusException(-1073741251);
    } catch (NotContainerException e) {
      throw new NTStatusException(-1073741565); // STATUS_NOT_A_DIRECTORY
    } catch (NotEmptyDirectoryException e) {
      throw new NTStatusException(0xC0000101); // STATUS_DIRECTORY_NOT_EMPTY
    } catch (NoLockAvailableException e) {
      ClientEventHooks.getInstance().onError(hookFailCode, ZalnetiaCoreError.NO_LOCK, e.getMessage());
      throw new NTStatusException(0xC0000054); // STATUS_FILE_LOCK_CONFLICT
    } catch (VersionNotFoundException e) {
      e.printStackTrace();
      ClientEventHooks.getInstance().onError(hookFailCode, ZalnetiaCoreError.NO_LOCK, e.getMessage());
      throw new NTStatusException(-1073741739);
    } catch (AccountSuspendedException e) {
      e.printStackTrace();
      ClientEventHooks.getInstance().onError(hookFailCode, ZalnetiaCoreError.SUSPENDED, e.getMessage());
      throw new NTStatusException(-1073741790);
    } catch (OperationNotAllowedException e) {
      e.printStackTrace();
      // Only the FILE_SYSTEM subtype raises a client event; every subtype maps to the same status.
      if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
        ClientEventHooks.getInstance().onError(hookFailCode, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
      }
      throw new NTStatusException(-1073741790);
    } catch (StorageLimitExceededException e) {
      e.printStackTrace();
      ClientEventHooks.getInstance().onError(hookFailCode, ZalnetiaCoreError.STORAGE_LIMIT, e.getDetail());
      throw new NTStatusException(-1073741697);
    } catch (DownloadQuotaExceededException e) {
      e.printStackTrace();
      ClientEventHooks.getInstance().onError(hookFailCode, ZalnetiaCoreError.DOWNLOAD_QUOTA, e.getDetail());
      throw new NTStatusException(-1073741697);
    } catch (RuntimeException e) {
      e.printStackTrace();
      throw new NTStatusException(-1073741591);
    } catch (OutdatedMetadataError e) {
      e.printStackTrace();
      // Forwards the carried value to OutdatedVersionNotifier, then fails with the same status as
      // the account, permission and namespace cases.
      OutdatedVersionNotifier.sendNotification(e.getValue());
      throw new NTStatusException(-1073741790);
    } catch (InvalidNamespaceException e) {
      throw new NTStatusException(-1073741790);
    } catch (InvalidFileHandleException e) {
      throw new NTStatusException(-1073741816);
    } catch (InvalidArchivalStateException e) {
      ClientEventHooks.getInstance().onError(hookFailCode, ZalnetiaCoreError.INVALID_OBJECT_STATE, e.getDetail());
      // Shares its status with the IOException and user-error case above.
      throw new NTStatusException(-1073741435);
    }
  }
}
