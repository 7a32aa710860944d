package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * A request that is not allowed in its current form; reported as a bad request.
 */
public class OperationNotAllowedException2 extends UserError {

	public OperationNotAllowedException2(String detail) {
		super(UserErrorType.OPERATION_NOT_ALLOWED, detail);
	}

	public OperationNotAllowedException2(UserErrorType type, String detail) {
		super(type, detail);
	}
}
