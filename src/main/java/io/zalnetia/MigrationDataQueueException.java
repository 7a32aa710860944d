/*
 * Migration error fixed to the MIGRATION_ERROR_DATA_QUEUE user error type, built from either a
 * detail text or a cause.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserErrorType;

public class MigrationDataQueueException extends MigrationException {
    public MigrationDataQueueException(String detail) {
        super(UserErrorType.MIGRATION_ERROR_DATA_QUEUE, detail);
    }

    public MigrationDataQueueException(Throwable cause) {
        super(UserErrorType.MIGRATION_ERROR_DATA_QUEUE, cause);
    }
}
