/*
 * Migration error fixed to the MIGRATION_ERROR_FOLDER_STRUCTURE user error type, built from either
 * a detail text or a cause.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserErrorType;

public class MigrationFolderStructureException extends MigrationException {
    public MigrationFolderStructureException(String detail) {
        super(UserErrorType.MIGRATION_ERROR_FOLDER_STRUCTURE, detail);
    }

    public MigrationFolderStructureException(Throwable cause) {
        super(UserErrorType.MIGRATION_ERROR_FOLDER_STRUCTURE, cause);
    }
}
