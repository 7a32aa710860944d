/*
 * Extends ApiClient so that, before a request is sent, the Authenticator gets each InvokeApiArgs
 * whose authenticate flag is set; requests with the flag off go straight to the parent. A null
 * authenticator is rejected at construction.
 */
package io.zalnetia.client;

import io.zalnetia.ClientHandle;
import io.zalnetia.ZalnetiaException;

public class AuthenticatingClient extends ApiClient {

  private final Authenticator authenticator;

  AuthenticatingClient(ApiClientOptions options, Authenticator authenticator, ClientHandle clientHandle) {
    super(options, clientHandle);
    if (authenticator == null) {
      throw new IllegalArgumentException(Authenticator.AUTHENTICATOR_CONFIG_MISSING_MESSAGE);
    }
    this.authenticator = authenticator;
  }

  @Override
  protected <T> ApiResponseWHttpInfo<T> invokeApi(InvokeApiArgs<T> args) throws ZalnetiaException {
    if (args.isAuthenticateRequest()) {
      this.authenticator.authenticate(args);
    }
    return super.invokeApi(args);
  }
}
