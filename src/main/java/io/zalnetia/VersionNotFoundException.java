package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * The expected metadata version was not found. Without a cause it means the version is held
 * by someone else for now, and the caller may retry.
 */
public class VersionNotFoundException extends UserError {

	public VersionNotFoundException() {
		super(UserErrorType.INTERNAL_ERROR);
	}

	public VersionNotFoundException(Throwable cause) {
		super(UserErrorType.INTERNAL_ERROR, cause);
	}
}
