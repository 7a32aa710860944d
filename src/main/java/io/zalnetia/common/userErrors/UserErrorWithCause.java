package io.zalnetia.common.userErrors;

/**
 * A user error that keeps the failure that caused it.
 */
public class UserErrorWithCause extends UserError {

	public UserErrorWithCause(UserErrorType type) {
		super(type);
	}

	public UserErrorWithCause(UserErrorType type, String detail, Throwable cause) {
		super(type, detail, cause);
	}
}
