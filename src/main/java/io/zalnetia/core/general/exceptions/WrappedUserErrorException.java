/*
 * Wraps another user error and keeps its type and detail, prefixing its message. For example,
 * prefix "Upload" and message "denied" give "Upload: denied".
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class WrappedUserErrorException extends UserError {
    public WrappedUserErrorException(String prefix, UserError error) {
        super(error.getType(), error.getDetail(), prefix + ": " + error.getMessage());
    }

    public WrappedUserErrorException(UserErrorType type, String detail) {
        super(type, detail);
    }

    public WrappedUserErrorException(UserErrorType type) {
        super(type);
    }
}
