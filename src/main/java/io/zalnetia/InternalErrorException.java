/*
 * User error for internal failures. The no-argument and message constructors fix the type to
 * INTERNAL_ERROR, while the other two take any UserErrorType from the caller.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class InternalErrorException extends UserError {

    private static final long serialVersionUID = 1394081554804056522L;

    public InternalErrorException() {
        super(UserErrorType.INTERNAL_ERROR);
    }

    public InternalErrorException(String message) {
        super(UserErrorType.INTERNAL_ERROR, null, message);
    }

    public InternalErrorException(UserErrorType type) {
        super(type);
    }

    public InternalErrorException(UserErrorType type, String message) {
        super(type, message);
    }

}
