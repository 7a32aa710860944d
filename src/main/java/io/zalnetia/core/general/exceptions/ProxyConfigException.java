/*
 * User errors for proxy settings that fail validation: an invalid address, only one of host and
 * port, credentials without an address, or only one of user and password.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class ProxyConfigException extends UserError {

    public static ProxyConfigException forInvalidProxyAddress() {
        return new ProxyConfigException(UserErrorType.INVALID_PROXY_ADDRESS);
    }

    public static ProxyConfigException forProxyHostAndPortRequired() {
        return new ProxyConfigException(UserErrorType.BOTH_PROXY_HOST_AND_PORT_MUST_BE_SET);
    }

    public static ProxyConfigException forProxyCredentialsWithoutAddress() {
        return new ProxyConfigException(UserErrorType.PROXY_CREDENTIALS_CONFIGURED_WITHOUT_ADDRESS);
    }

    public static ProxyConfigException forProxyUserAndPasswordRequired() {
        return new ProxyConfigException(UserErrorType.BOTH_PROXY_USER_AND_PASSWORD_MUST_BE_SET);
    }

    /**
     * Private, so the four factories are the only way to create an instance, and none of them
     * attaches a detail.
     */
    private ProxyConfigException(UserErrorType type) {
        super(type);
    }
}
