/*
 * User error for a suspended account, always created with the ACCOUNT_IS_SUSPENDED_ERROR_MESSAGE
 * type and no detail.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class AccountSuspendedException extends UserError {
    private static final long serialVersionUID = -5826786485409932299L;

    public AccountSuspendedException() {
        super(UserErrorType.ACCOUNT_IS_SUSPENDED_ERROR_MESSAGE);
    }
}
