/*
 * User error raised when a folder exists during a restore; it carries no detail.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class FolderExistsOnRestoreException extends UserError {
    public FolderExistsOnRestoreException() {
        super(UserErrorType.FOLDER_EXISTS_ON_RESTORE);
    }
}
