package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * A cache migration is already in progress.
 */
public class CacheFolderMigrationAlreadyRunningException extends UserError {
    public CacheFolderMigrationAlreadyRunningException() {
        super(UserErrorType.CACHE_MIGRATION_IN_PROGRESS);
    }
}
