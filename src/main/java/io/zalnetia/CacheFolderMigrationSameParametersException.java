package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * The requested cache level is the one already set.
 */
public class CacheFolderMigrationSameParametersException extends UserError {
    public CacheFolderMigrationSameParametersException() {
        super(UserErrorType.CACHE_MIGRATION_SAME_LEVEL);
    }
}
