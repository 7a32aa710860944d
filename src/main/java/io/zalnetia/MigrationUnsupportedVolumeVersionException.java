/*
 * Migration error with the MIGRATION_ERROR_UNSUPPORTED_VOLUME_VERSION user error type, built like
 * its siblings from either a detail text or a cause.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserErrorType;

public class MigrationUnsupportedVolumeVersionException extends MigrationException {
    public MigrationUnsupportedVolumeVersionException(String detail) {
        super(UserErrorType.MIGRATION_ERROR_UNSUPPORTED_VOLUME_VERSION, detail);
    }

    public MigrationUnsupportedVolumeVersionException(Throwable cause) {
        super(UserErrorType.MIGRATION_ERROR_UNSUPPORTED_VOLUME_VERSION, cause);
    }
}
