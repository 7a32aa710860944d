/*
 * User error for an aborted rehydration; the private constructor leaves create() as the only way
 * to build one.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class RehydrateFailedException extends UserError {
    private RehydrateFailedException(UserErrorType type) {
        super(type);
    }

    public static RehydrateFailedException create() {
        return new RehydrateFailedException(UserErrorType.REHYDRATE_FAILED_ABORTED_OPERATION);
    }
}
