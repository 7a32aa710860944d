/*
 * Abstract root of the migration errors: its four constructors hand a UserErrorType plus a detail,
 * message or cause straight to UserError, and each subclass shown fixes the type.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public abstract class MigrationException extends UserError {
    public MigrationException(UserErrorType type, String detail) {
        super(type, detail);
    }

    public MigrationException(UserErrorType type, Throwable cause) {
        super(type, cause);
    }

    public MigrationException(UserErrorType type, String detail, String message) {
        super(type, detail, message);
    }

    public MigrationException(UserErrorType type, String detail, Throwable cause) {
        super(type, detail, cause);
    }
}
