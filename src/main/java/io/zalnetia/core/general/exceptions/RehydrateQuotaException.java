/*
 * User error for a rehydration with no download quota; the message is passed on as the error
 * detail.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class RehydrateQuotaException extends UserError {
    public RehydrateQuotaException(final String message) {
        super(
                UserErrorType.NO_DOWNLOAD_QUOTA_FOR_REHYDRATE,
                message
        );
    }
}
