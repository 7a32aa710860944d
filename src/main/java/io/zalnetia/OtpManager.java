/*
 * Holds volume operations that need OTP confirmation and runs them once the code is verified.
 * createPendingOperation picks a six-digit id, asks the server to generate an OTP code, stores the
 * server's nonce on the operation and caches the operation under that id. verifyOtp looks the
 * operation up, sends the user's code with that nonce to the server, and only on success runs
 * execute and drops the entry. Entries vanish twelve minutes after being stored, whether used or
 * not.
 */
package io.zalnetia;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.client.exceptions.server.PlatformErrorCode;
import io.zalnetia.client.exceptions.server.TFAMethod;
import io.zalnetia.client.exceptions.server.ZalnetiaServerException;
import io.zalnetia.client.model.App2FAOperationEnum;
import io.zalnetia.client.model.OTPOperationGenerateCodeRequest;
import io.zalnetia.client.model.OTPOperationVerifyRequest;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.exceptions.OtpException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;

import java.time.Duration;
import java.util.Objects;
import java.util.Random;

public class OtpManager {

    /**
     * Maps operation id to the operation waiting for its code. Expiry counts from the put, so a
     * verify after 12 minutes fails as expired without reaching the server.
     */
    private final Cache<Integer, VolumeOperation> pendingOperations = CacheBuilder.newBuilder()
            // Pending operations expire after 12 minutes
            .expireAfterWrite(Duration.ofMinutes(12))
            .build();

    /**
     * Saves the operation to memory.
     *
     * @return the numeric code for identifying the operation.
     * @throws OtpException Exception if we couldn't generate the OTP code
     */
    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "The operation id is only a lookup handle for the pending operation; authorisation comes from the separately validated OTP code")
    public ErrorDetails createPendingOperation(VolumeOperation volumeOperation, App2FAOperationEnum operationType)
            throws OtpException {
        var rand = new Random();
        var length = 6;
        // Draws a value in [10^5, 10^6): 100000 plus nextInt(900000), giving 100000 to 999999.
        var operationId = (int) Math.pow(10, length - 1) + rand.nextInt((int) Math.pow(10, length)
                - (int) Math.pow(10, length - 1));
        // If the id is already held by a live entry, probes upward one at a time until a free one
        // is found.
        while (pendingOperations.getIfPresent(operationId) != null) {
            operationId++;
        }

        // We set up the OTP code with the BE
        var generateCodeRequest = new OTPOperationGenerateCodeRequest(operationType);
        String otpToken;
        TFAMethod otpMethod;
        try {
            // The response supplies the nonce that ties this operation to the code the server
            // sent, and the delivery method reported back to the caller.
            var response = ZalnetiaClientManager.getClient().otpOperationGenerateCode(generateCodeRequest).getData();
            otpToken = response.getNonce();
            otpMethod = response.getMethod();
        } catch (ZalnetiaServerException e) {
            Loggers.systemLogger.error("Failed to generate OTP code", e);
            // A TWO_FA_DISABLED error code becomes a dedicated exception; every other server or
            // client failure is reported as a generic generation failure. Nothing is cached in
            // either case.
            if (Objects.equals(e.getError(), PlatformErrorCode.TWO_FA_DISABLED.asString())) {
                throw OtpException.forOtpDisabled();
            } else {
                throw OtpException.forOtpGenerationFailure();
            }
        } catch (ZalnetiaException e) {
            Loggers.systemLogger.error("Failed to generate OTP code", e);
            throw OtpException.forOtpGenerationFailure();
        }

        // The nonce is stored on the operation itself, so verifyOtp needs only the operation id to
        // rebuild the verify request.
        volumeOperation.setOtpToken(otpToken);
        this.pendingOperations.put(operationId, volumeOperation);

        // Returns an ErrorDetails carrying the id and the method name as a string. The caller must
        // send the same id to verifyOtp.
        return new ErrorDetails(operationId, otpMethod.toString());
    }

    private void removePendingOperation(int operationId) {
        this.pendingOperations.invalidate(operationId);
    }

    /**
     * Execute the action identified by operationId if the otpCode is correct.
     *
     * @return result of running the action
     * @throws OtpException Exception if the OTP code is invalid, or if the operation isn't known
     */
    public OperationResult verifyOtp(int operationId, String otpCode, boolean isRecovery)
            throws OtpException, MetadataNotFoundException, OperationNotAllowedException, WrappedUserErrorException, VolumeNotFoundException, UserFacingException, FileSystemNotRunningException {
        // We want to now confirm with the BE that the OTP code is correct
        var volumeOperation = this.pendingOperations.getIfPresent(operationId);
        // A missing entry is reported as an expired OTP, whether it was never created, already run
        // or expired.
        if (volumeOperation == null) {
            throw OtpException.forExpiredOtp();
        }
        var nonce = volumeOperation.getOtpToken();
        var verifyCodeRequest = new OTPOperationVerifyRequest(otpCode, nonce, isRecovery);
        try {
            ZalnetiaClientManager.getClient().otpOperationVerify(verifyCodeRequest);
        } catch (ZalnetiaServerException e) {
            // The disabled and invalid-code error codes map to their own exceptions without
            // logging. Other failures are logged and reported as a verification failure. In every
            // one of these cases the entry stays cached, so the user can retry with the same id
            // until expiry.
            if (Objects.equals(e.getError(), PlatformErrorCode.TWO_FA_DISABLED.asString())) {
                throw OtpException.forOtpDisabled();
            } else if (Objects.equals(e.getError(), PlatformErrorCode.INVALID_2FA_CODE.asString())) {
                throw OtpException.forInvalidOtp();
            } else {
                Loggers.systemLogger.error("Failed to verify OTP code", e);
                throw OtpException.forOtpVerificationFailure();
            }
        } catch (ZalnetiaException e) {
            Loggers.systemLogger.error("Failed to verify OTP code", e);
            throw OtpException.forOtpVerificationFailure();
        }

        Loggers.systemLogger.info("Successfully validated the OTP code for operation {}", operationId);

        // Finally, we can complete the 2FA-protected action!
        var result = volumeOperation.execute();
        removePendingOperation(operationId);
        return result;
    }
}
