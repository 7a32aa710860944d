/*
 * Migration error with the MIGRATION_ERROR_NAMESPACE_METADATA type whose detail is the endpoint,
 * paired with either an error message or a cause.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserErrorType;

public class MigrationNamespaceMetadataException extends MigrationException {
    public MigrationNamespaceMetadataException(String endpoint, String error) {
        super(UserErrorType.MIGRATION_ERROR_NAMESPACE_METADATA, endpoint, error);
    }

    public MigrationNamespaceMetadataException(String endpoint, Throwable cause) {
        super(UserErrorType.MIGRATION_ERROR_NAMESPACE_METADATA, endpoint, cause);
    }
}
