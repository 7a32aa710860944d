/*
 * User error of type NO_SPACE_LEFT_FOR_FRAGMENT that passes the path and location through to
 * UserError.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class NoSpaceException extends UserError {

	public NoSpaceException(String path, String location) {
		super(UserErrorType.NO_SPACE_LEFT_FOR_FRAGMENT, path, location);
	}
}
