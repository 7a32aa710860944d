/*
 * Migration error fixed to the MIGRATION_ERROR_FILE_SYNC user error type, built from either a
 * detail text or a cause.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserErrorType;

public class MigrationFileSyncException extends MigrationException {
    public MigrationFileSyncException(String detail) {
        super(UserErrorType.MIGRATION_ERROR_FILE_SYNC, detail);
    }

    public MigrationFileSyncException(Throwable cause) {
        super(UserErrorType.MIGRATION_ERROR_FILE_SYNC, cause);
    }
}
