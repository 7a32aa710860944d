/*
 * User error of type NOT_EMPTY_DIRECTORY, created only with a message supplied by the caller.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class NotEmptyDirectoryException extends UserError {

    private static final long serialVersionUID = 2744517450903565470L;

    public NotEmptyDirectoryException(String message) {
        super(UserErrorType.NOT_EMPTY_DIRECTORY, message);
    }

}
