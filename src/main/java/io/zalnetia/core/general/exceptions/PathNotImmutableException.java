/*
 * User error stating that the given path is not immutable, with the path attached as detail.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class PathNotImmutableException extends UserError {
    public PathNotImmutableException(final String path) {
        super(UserErrorType.PATH_NOT_IMMUTABLE_BY_ACTION, path);
    }
}
