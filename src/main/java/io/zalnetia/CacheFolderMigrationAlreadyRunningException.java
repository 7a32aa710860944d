package io.zalnetia;

import io.zalnetia.common.UserMessages;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * A cache migration is already in progress.
 */
public class CacheFolderMigrationAlreadyRunningException extends UserError {
    public CacheFolderMigrationAlreadyRunningException() {
        super(UserErrorType.BAD_VALUE, null, UserMessages.cacheLevelChangeDuringMigration);
    }
}
