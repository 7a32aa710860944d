/*
 * User error for an aborted file version restore; the constructor is private, so create() is the
 * only way to build one.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class FileVersionRestoreException extends UserError {
    private FileVersionRestoreException(UserErrorType type) {
        super(type);
    }

    public static FileVersionRestoreException create() {
        return new FileVersionRestoreException(UserErrorType.FILE_VERSION_RESTORE_FAILED_ABORTED_OPERATION);
    }
}
