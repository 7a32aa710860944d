/*
 * User error of type NOT_A_CONTAINER that carries the offending path as its only argument.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class NotContainerException extends UserError {

	private static final long serialVersionUID = 1253098190141074207L;

	public NotContainerException(String path) {
		super(UserErrorType.NOT_A_CONTAINER, path);
	}
}
