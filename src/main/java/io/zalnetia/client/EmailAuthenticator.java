/*
 * Holds an account email and a stored password hash, logs in against the auth endpoints, and signs
 * outgoing requests with the current access token. A password login derives a secured password
 * from the salt, iteration count and protocol version the server returns. When a token is already
 * set, login refreshes it instead. An OTP path verifies a code. No login method stores its result,
 * so the new AuthToken must be handed to setAuthToken before authenticate can add a bearer header.
 */
package io.zalnetia.client;

import io.zalnetia.Base64Codec;
import io.zalnetia.ClientHandle;
import io.zalnetia.InvalidStateException;
import io.zalnetia.ServiceException2;
import io.zalnetia.Sha256;
import io.zalnetia.UnsupportedVersionException;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.ZeroKnowledgeHasher;
import io.zalnetia.client.model.AuthRequest;
import io.zalnetia.client.model.AuthResponse;
import io.zalnetia.client.model.OTPVerifyRequest;
import io.zalnetia.client.model.PreAuthResponse;
import io.zalnetia.client.model.RefreshTokenRequest;

import org.apache.commons.lang3.StringUtils;

public class EmailAuthenticator extends ApiClient implements Authenticator {
    /**
     * Token read by authenticate. It stays null until setAuthToken is called, and when present it
     * also switches login to the refresh path.
     */
    private AuthToken authToken;
    private final String email;
    private final String emailPasswordHash;
    /**
     * Sent as the SSO code on password login, and null unless setDeviceName is called first.
     */
    private String deviceName;

    public EmailAuthenticator(ApiClientOptions options, String email, String emailPasswordHash, ClientHandle clientHandle) {
        // Both credentials are checked once here, so later methods can rely on them being
        // non-empty.
        super(options, clientHandle);

        if (StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("Authenticator was not properly configured. " +
                    String.format("The %s property is required but was not specified.", "email"));
        }

        if (StringUtils.isEmpty(emailPasswordHash)) {
            throw new IllegalArgumentException("Authenticator was not properly configured. " +
                    String.format("The %s property is required but was not specified.", "emailPasswordHash"));
        }

        this.email = email;
        this.emailPasswordHash = emailPasswordHash;
    }

    public void addHeader(String key, String value) {
        if (StringUtils.isEmpty(key) || value == null) {
            throw new IllegalArgumentException("Invalid header key or value.");
        }

        // Adds to the default header map of this authenticator's own ApiClient instance, after
        // rejecting an empty key or a null value.
        this.getDefaultHeaders().put(key, value);
    }

    @Override
    public void authenticate(InvokeApiArgs args) {
        // getAccessToken throws when no valid token is set, so no request goes out unauthenticated by
        // accident; a blank token gives no header.
        var auth = toBearerHeader(getAccessToken());

        if (auth != null) {
            // Writes straight into the args' header map, so that map must accept writes;
            // InvokeApiArgs supplies a HashMap when none was set.
            args.getHeaderParams().put("Authorization", auth);
        }
    }

    /**
     * Returns null for a null, empty or whitespace-only token, so no bare "Bearer " header is
     * produced.
     */
    private String toBearerHeader(String token) {
        if (StringUtils.isNotBlank(token)) {
            return "Bearer " + token;
        }

        return null;
    }

    @Override
    public String getAccessToken() {
        // Check order matters. Because isValid also tests expiry, an expired token reaches the
        // inner branch and raises InvalidStateException. Example: both strings set with expiresAt
        // in the past gives InvalidStateException, while an empty refresh token with no expiry
        // gives IllegalArgumentException.
        if (authToken == null) {
            throw new IllegalArgumentException("Authenticator token data was not set.");
        } else if (!authToken.isValid()) {
            if (authToken.isExpired()) {
                throw new InvalidStateException("Authenticator token data is expired.");
            } else {
                throw new IllegalArgumentException("Authenticator token data is not properly configured.");
            }
        }

        return authToken.getToken();
    }

    public ExtendedStaticToken login() throws ZalnetiaException {
        AuthToken tokenData = null;

        if (authToken != null) {
            tokenData = authToken;
        }

        if (StringUtils.isEmpty(email) || StringUtils.isEmpty(emailPasswordHash)) {
            throw new IllegalArgumentException("Authenticator was not properly configured.");
        } else if (tokenData == null) {
            // The first network call fetches the per-account derivation parameters; the salt
            // arrives Base64-encoded and is decoded before use.
            PreAuthResponse preAuthResponse = invokeApi(AuthRequests.getAuthParams(email)).getData();

            final String securedPassword;
            try {
                // The stored hash is stretched again with the server's salt and iteration count,
                // so the stored value itself is not what is sent.
                securedPassword = ZeroKnowledgeHasher.deriveKey(emailPasswordHash, Base64Codec.decode(preAuthResponse.getSalt()),
                        preAuthResponse.getIterationCount(), preAuthResponse.getProtocolVersion());
            } catch (UnsupportedVersionException e) {
                // An unsupported protocol version is wrapped as ServiceException2, which stops
                // login before the second call.
                throw new ServiceException2("Could not authenticate client.", e);
            }

            AuthResponse authResponse = invokeApi(AuthRequests.login(
                    AuthRequest.builder()
                            .setEmail(email)
                            .setSecuredPassword(securedPassword)
                            .setSsoCode(deviceName)
                            .build()
            )).getData();

            // Only this path fills preAuthResponse; the refresh and OTP results do not set it.
            return ExtendedStaticToken.builder().tokenData(new AuthToken(authResponse)).preAuthResponse(preAuthResponse).authResponse(authResponse).build();
        } else {
            // A refresh sends only the stored refresh token, and neither email nor password is
            // used.
            AuthResponse authResponse = invokeApi(AuthRequests.refreshToken(
                    RefreshTokenRequest.builder()
                            .refreshToken(tokenData.getRefreshToken())
                            .build()
            )).getData();

            return ExtendedStaticToken.builder().tokenData(new AuthToken(authResponse)).authResponse(authResponse).build();
        }
    }

    public String getHashedPassword() throws ZalnetiaException {
        // Every call makes a network request for fresh parameters, since nothing is cached.
        return hashPassword(emailPasswordHash);
    }

    private String hashPassword(String password) throws ZalnetiaException {
        PreAuthResponse preAuthResponse = invokeApi(AuthRequests.getAuthParams(email)).getData();

        try {
            // Uses the same derivation as login, then SHA-256 with Base64 output, so the result is
            // a hash of the value login sends, not that value.
            return Sha256.sha256Base64(ZeroKnowledgeHasher.deriveKey(password, Base64Codec.decode(preAuthResponse.getSalt()),
                    preAuthResponse.getIterationCount(), preAuthResponse.getProtocolVersion()));
        } catch (UnsupportedVersionException e) {
            throw new ServiceException2("Could not verify token", e);
        }
    }

    /**
     * Sends the email, code, nonce and recovery flag to the OTP-verify endpoint. The password hash
     * is checked for presence but is not sent.
     */
    public ExtendedStaticToken loginWithCredentials(String otpCode, String nonce, boolean isRecoveryCode) throws ZalnetiaException {
        if (StringUtils.isEmpty(email) || StringUtils.isEmpty(emailPasswordHash)) {
            throw new IllegalArgumentException("Authenticator was not properly configured.");
        } else {
            AuthResponse authResponse = invokeApi(AuthRequests.otpVerify(
                    OTPVerifyRequest.builder()
                            .email(email)
                            .otpCode(otpCode)
                            .nonce(nonce)
                            .isRecoveryCode(isRecoveryCode)
                            .build()
            )).getData();

            return ExtendedStaticToken.builder().tokenData(new AuthToken(authResponse)).authResponse(authResponse).build();
        }
    }

    public PreAuthResponse getAccountKdfParams() throws ZalnetiaException {
        // Makes a network call every time and returns the derivation parameters for this email.
        return invokeApi(AuthRequests.getAuthParams(email)).getData();
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public void setAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailPasswordHash() {
        return emailPasswordHash;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
