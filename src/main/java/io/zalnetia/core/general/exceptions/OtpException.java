/*
 * User errors for one-time-code failures; each factory also fixes whether the failure is
 * retryable, and callers read that through isRetryable.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class OtpException extends UserError {

    /**
     * Final and package-private; true only for the expired-code and OTP-disabled cases, false for
     * generation, invalid-code and verification failures.
     */
    final boolean retryable;

    public static OtpException forOtpGenerationFailure() {
        return new OtpException(UserErrorType.COULD_NOT_GENERATE_OTP, false);
    }

    public static OtpException forInvalidOtp() {
        return new OtpException(UserErrorType.INVALID_OTP_CODE, false);
    }

    public static OtpException forExpiredOtp() {
        return new OtpException(UserErrorType.EXPIRED_OPT_CODE_OPERATION, true);
    }

    public static OtpException forOtpVerificationFailure() {
        return new OtpException(UserErrorType.COULD_NOT_VERIFY_OTP, false);
    }

    public static OtpException forOtpDisabled() {
        return new OtpException(UserErrorType.OPT_DISABLED, true);
    }

    private OtpException(UserErrorType type, boolean retryable) {
        super(type);
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
