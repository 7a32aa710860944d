package io.zalnetia;

import io.zalnetia.common.UserMessages;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * The requested cache level is outside 0 to 4, the range CacheLevelMigrator.requestMigration accepts.
 */
public class CacheFolderMigrationInvalidParametersException extends UserError {
    public CacheFolderMigrationInvalidParametersException() {
        super(UserErrorType.BAD_VALUE, null, String.format(UserMessages.cacheLevelOutOfRange, 4));
    }
}
