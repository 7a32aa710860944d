package io.zalnetia.client;

import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.CipheredSessionInfo;
import io.zalnetia.client.model.OTPOperationCodeResponse;
import io.zalnetia.client.model.OTPOperationGenerateCodeRequest;
import io.zalnetia.client.model.OTPOperationVerifyRequest;

/**
 * Session calls of the platform: snapshot (/auth/me), ping, logout and the operation OTP.
 */
public interface SystemApi {
    ApiResponseWHttpInfo<CipheredSessionInfo> fetchSnapshot(boolean nodeMigrationInProgress) throws ZalnetiaException;

    ApiResponseWHttpInfo<Void> ping() throws ZalnetiaException;

    void shutdown() throws ZalnetiaException;

    ApiResponseWHttpInfo<OTPOperationCodeResponse> otpOperationGenerateCode(OTPOperationGenerateCodeRequest request) throws ZalnetiaException;

    ApiResponseWHttpInfo<Void> otpOperationVerify(OTPOperationVerifyRequest request) throws ZalnetiaException;
}
