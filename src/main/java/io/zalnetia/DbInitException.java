package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * Error that occurs when the metadata DB of the file system cannot be initialized.
 */
public class DbInitException extends UserError {

    /**
     * Reported to the user as CANNOT_INITIALIZE_DB, with the given text as message.
     */
    public DbInitException(String message) {
        super(UserErrorType.CANNOT_INITIALIZE_DB, null, message);
    }

    /**
     * Same error type, keeping the given failure as the cause.
     */
    public DbInitException(Throwable cause) {
        super(UserErrorType.CANNOT_INITIALIZE_DB, null, cause);
    }
}
