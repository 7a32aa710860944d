/*
 * User error fixed to the NO_INTERNET_CONNECTION type, with no further arguments passed.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class NoInternetException extends UserError {

	private static final long serialVersionUID = -5730843462357580038L;

	public NoInternetException() {
		super(UserErrorType.NO_INTERNET_CONNECTION);
	}
}
