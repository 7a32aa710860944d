/*
 * User error of type NO_LOCK_AVAILABLE, created either without a cause or wrapping a given cause.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class NoLockAvailableException extends UserError {

    public NoLockAvailableException() {
        super(UserErrorType.NO_LOCK_AVAILABLE);
    }

    public NoLockAvailableException(Throwable cause) {
        super(UserErrorType.NO_LOCK_AVAILABLE, cause);
    }
}
