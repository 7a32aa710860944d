package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * The requested cache level is outside 0 to 4, the range CacheLevelMigrator.requestMigration accepts.
 */
public class CacheFolderMigrationInvalidParametersException extends UserError {
    public CacheFolderMigrationInvalidParametersException() {
        super(UserErrorType.CACHE_MIGRATION_INVALID_LEVEL, "4");
    }
}
