/*
 * User errors for a failed restore, created only through three factories that choose the error
 * type for a destination failure, a failed trash-tree build or an aborted operation; none of them
 * carries a detail.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class RestoreFailedException extends UserError {
    private RestoreFailedException(UserErrorType type) {
        super(type);
    }

    public static RestoreFailedException forRestoreDestinationFailure() {
        return new RestoreFailedException(UserErrorType.RESTORE_FAILED_DESTINATION);
    }

    public static RestoreFailedException forBuildTrashTreeFailure() {
        return new RestoreFailedException(UserErrorType.RESTORE_FAILED_BUILD_TRASH_TREE);
    }

    public static RestoreFailedException forRestoreAbortedOperation() {
        return new RestoreFailedException(UserErrorType.RESTORE_FAILED_ABORTED_OPERATION);
    }
}
