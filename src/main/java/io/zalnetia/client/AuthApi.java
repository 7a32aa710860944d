package io.zalnetia.client;

import io.zalnetia.ClientHandle;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.CipheredSessionInfo;
import io.zalnetia.client.model.OTPOperationCodeResponse;
import io.zalnetia.client.model.OTPOperationGenerateCodeRequest;
import io.zalnetia.client.model.OTPOperationVerifyRequest;

/**
 * Maps the SystemApi methods onto auth endpoints. Every call goes through
 * AuthenticatingClient.invokeApi, so authenticated requests reach the authenticator first.
 */
public class AuthApi extends AuthenticatingClient implements SystemApi {

  AuthApi(ApiClientOptions options, Authenticator authenticator, ClientHandle clientHandle) {
    super(options, authenticator, clientHandle);
  }

  // region Session
  /**
   * Returns the current session account information.
   *
   * @param nodeMigrationInProgress value sent as the {@code nodeMigrationInProgress} query param
   * @return An {@code ApiResponseWHttpInfo} containing the HTTP response from the backend
   * @throws io.zalnetia.ZalnetiaException if the API call fails
   */
  @Override
  public ApiResponseWHttpInfo<CipheredSessionInfo> fetchSnapshot(boolean nodeMigrationInProgress)
      throws ZalnetiaException {
    // The flag is always sent as a query value, "true" or "false".
    return invokeApi(AuthRequests.getMe(nodeMigrationInProgress));
  }

  // endregion Session

  /**
   * Makes a ping request to the backend.
   *
   * @return An empty {@code ApiResponseWHttpInfo<Void>} containing the HTTP response from the backend
   * @throws io.zalnetia.ZalnetiaException if the API call fails
   */
  @Override
  public ApiResponseWHttpInfo<Void> ping() throws ZalnetiaException {
    return invokeApi(AuthRequests.ping());
  }

  /**
   * Logs out of the backend.
   *
   * @throws io.zalnetia.ZalnetiaException if the API call fails
   */
  @Override
  public void shutdown() throws ZalnetiaException {
    // The response is discarded, so only a failure is reported, as ZalnetiaException.
    invokeApi(AuthRequests.logout());
  }

  /**
   * Requests an operation OTP code. A null request throws IllegalArgumentException before anything
   * is sent.
   */
  @Override
  public ApiResponseWHttpInfo<OTPOperationCodeResponse> otpOperationGenerateCode(
      OTPOperationGenerateCodeRequest request) throws ZalnetiaException {
    return invokeApi(AuthRequests.otpOperationGenerateCode(request));
  }

  /**
   * Sends the operation OTP for verification. A Void result means success shows only through the
   * absence of an exception.
   */
  @Override
  public ApiResponseWHttpInfo<Void> otpOperationVerify(OTPOperationVerifyRequest request)
      throws ZalnetiaException {
    return invokeApi(AuthRequests.otpOperationVerify(request));
  }
}
