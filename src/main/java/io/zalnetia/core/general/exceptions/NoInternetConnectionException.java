/*
 * User error reporting a missing internet connection, always built with the NO_INTERNET_CONNECTION
 * type and no detail.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class NoInternetConnectionException extends UserError {
    private static final long serialVersionUID = -8111725457866112738L;

    public NoInternetConnectionException() {
        super(UserErrorType.NO_INTERNET_CONNECTION);
    }
}
