package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * Reports a rejected user password as an INVALID_USER_PWD user error.
 */
public class InvalidUserPasswordException extends UserError {

    public InvalidUserPasswordException(String msg) {
        super(UserErrorType.INVALID_USER_PWD, null, msg);
    }
}
