package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * A user error of any type raised by a file operation, such as a full disk.
 */
public class GenericUserException extends UserError {

	public GenericUserException(UserErrorType type) {
		super(type);
	}

	public GenericUserException(UserErrorType type, String detail) {
		super(type, detail);
	}
}
