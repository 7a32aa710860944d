/*
 * Migration error fixed to the MIGRATION_ERROR_CACHE user error type, built from either a detail
 * text or a cause.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserErrorType;

public class MigrationCacheException extends MigrationException {
    public MigrationCacheException(String detail) {
        super(UserErrorType.MIGRATION_ERROR_CACHE, detail);
    }

    public MigrationCacheException(Throwable cause) {
        super(UserErrorType.MIGRATION_ERROR_CACHE, cause);
    }
}
