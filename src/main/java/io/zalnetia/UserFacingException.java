package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * An interface or mount failure whose message is shown to the user as it is.
 */
public class UserFacingException extends UserError {

	public UserFacingException(UserErrorType type) {
		super(type);
	}

	public UserFacingException(UserErrorType type, String detail) {
		super(type, detail);
	}
}
