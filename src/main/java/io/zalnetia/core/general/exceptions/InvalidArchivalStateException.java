/*
 * User error for an invalid archival object state, with the affected path attached as the detail.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class InvalidArchivalStateException extends UserError {
    public InvalidArchivalStateException(final String path) {
        super(UserErrorType.INVALID_ARCHIVAL_OBJECT_STATE, path);
    }
}
