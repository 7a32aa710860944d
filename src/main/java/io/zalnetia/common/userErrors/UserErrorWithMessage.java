package io.zalnetia.common.userErrors;

/**
 * A user error whose single value fills the type's message.
 */
public class UserErrorWithMessage extends UserError {

	public UserErrorWithMessage(UserErrorType type, String value) {
		super(type, value);
	}
}
