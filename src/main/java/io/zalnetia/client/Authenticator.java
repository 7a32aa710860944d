package io.zalnetia.client;

public interface Authenticator {
  // Common error messages.
  String PROPERTY_REQUIRED_MESSAGE = "The %s property is required but was not specified.";

  String TOKEN_FETCH_ERROR_PREFIX = "Error while fetching access token from token service: ";

  String AUTHENTICATOR_NOT_CONFIGURED_MESSAGE = "Authenticator was not properly configured.";

  String AUTHENTICATOR_CONFIG_MISSING_MESSAGE = "Authenticator configuration missing.";

  String CRYPTO_MISSING_MESSAGE =
      "Operation not allowed because your account is missing cryptographic information.";

  /**
   * Takes raw InvokeApiArgs and is called with the args of each flagged request before sending.
   */
  void authenticate(InvokeApiArgs args);

  /**
   * The access token that authenticate sends, or null when there is none.
   */
  String getAccessToken();
}
