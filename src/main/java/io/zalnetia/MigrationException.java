package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * Base for migration failures. Each subclass fixes the UserErrorType, so throwers pass only detail
 * text or a cause.
 */
public abstract class MigrationException extends UserError {
    public MigrationException(UserErrorType type, String detail) {
        super(type, detail);
    }

    public MigrationException(UserErrorType type, Throwable cause) {
        super(type, cause);
    }

    public MigrationException(UserErrorType type, String detail1, String detail2) {
        super(type, detail1, detail2);
    }

    public MigrationException(UserErrorType type, String detail1, Throwable cause) {
        super(type, detail1, cause);
    }
}
