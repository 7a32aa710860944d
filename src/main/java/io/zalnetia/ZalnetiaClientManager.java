/*
 * Static entry point for authentication: it validates login input, obtains tokens through an
 * EmailAuthenticator, keeps credentials in a file-backed store and publishes the resulting
 * ZalnetiaClientDelegator for the rest of the program. Every successful login path ends in
 * completeLogin, which saves credentials, builds the delegator, fetches the ciphered snapshot,
 * decrypts the key pair with the password and hands both to SessionInfoDecoder. The credential
 * store, connection context and current delegator are shared static state, and logout shuts the
 * delegator down and clears the store.
 */
package io.zalnetia;

import io.zalnetia.client.ApiClientOptions;
import io.zalnetia.client.AuthToken;
import io.zalnetia.client.EmailAuthenticator;
import io.zalnetia.client.ExtendedStaticToken;
import io.zalnetia.client.exceptions.server.TwoFARequiredException;
import io.zalnetia.client.model.CipheredSessionInfo;
import io.zalnetia.client.model.PreAuthResponse;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Rebrand;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.common.util.OSUtil;

import java.security.KeyPair;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ZalnetiaClientManager {
    private static final CredentialsStore credentialStore = new FileCredentialsStore();
    private static final ClientHandle connectionContext = new ClientHandle();
    /**
     * Set only by completeLogin and cleared by logout; volatile so getClient and logout read the
     * latest value without a lock.
     */
    private static volatile ZalnetiaClientDelegator clientInstance;

    private static final ApiClientOptions platformClient;

    static {
        ApiClientOptions.ApiClientOptionsBuilder apiClientOptionsBuilder = ApiClientOptions.builder()
                .basePath(ZalnetiaEnv.PLATFORM_URL.asString());
        // PLATFORM_READ_TIMEOUT_MILLIS applies only when it is zero or more; a negative setting
        // keeps the builder's default read timeout for regular API calls.
        int timeout = ZalnetiaEnv.PLATFORM_READ_TIMEOUT_MILLIS.asInt();
        if (timeout >= 0) {
            apiClientOptionsBuilder.readTimeout(timeout);
        }
        platformClient = apiClientOptionsBuilder.build();
    }

    /**
     * Used for authenticator calls: 45 * 1000 gives 45000 ms for both the read and the connect
     * timeout.
     */
    private static final ApiClientOptions timeoutClient = ApiClientOptions.builder()
            .basePath(ZalnetiaEnv.PLATFORM_URL.asString())
            .readTimeout(45 * 1000)
            .connectionTimeout(45 * 1000)
            .build();

    static ClientHandle getConnectionContext() {
        return connectionContext;
    }

    /**
     * A missing entry, or one failing StoredCredentialsInfo.isComplete, becomes TokenException,
     * which SessionManager.restoreSession treats as nothing to log in with. The stored
     * email-password hash is passed where performLogin expects a password.
     */
    public static SessionInfo loginWithStoredCredentials(boolean allowRetry) throws TokenException, ZalnetiaException, WrappedCredentialsException, ProtocolVersionException {
        StoredCredentialsInfo storedCredentialsInfo = credentialStore.getCredentials();
        if (storedCredentialsInfo == null || !storedCredentialsInfo.isComplete()) {
            throw new TokenException();
        }

        Loggers.systemLogger.info("Connection token found, trying to login");
        return performLogin(storedCredentialsInfo.getEmail(), storedCredentialsInfo.getEmailPasswordHash(),
                storedCredentialsInfo.getRefreshToken(), storedCredentialsInfo.getDeploymentId(),
                allowRetry, null);
    }

    public static SessionInfo loginWithPassword(String email, String password, boolean allowRetry, String deviceName) throws InvalidUserPasswordException, ZalnetiaException, WrappedCredentialsException, ProtocolVersionException {
        if (StringUtils.isEmpty(email)) {
            throw new InvalidUserPasswordException("Invalid email");
        }
        if (StringUtils.isEmpty(password)) {
            throw new InvalidUserPasswordException("Invalid password");
        }

        // If the store holds no id for this email, buildClientInfo receives null and leaves the id
        // field out.
        String fullDeploymentId = credentialStore.getDeploymentId(email);
        return performLogin(email, password, null, fullDeploymentId, allowRetry, deviceName);
    }

    /**
     * Unlike the password login, this one needs a deployment id already stored for this email;
     * performLogin saves one when its login throws TwoFARequiredException.
     */
    public static SessionInfo loginWithVerificationCode(String email, String password, String verificationCode, String nonce, boolean rememberMe, boolean allowRetry) throws InvalidUserPasswordException, ZalnetiaException, WrappedCredentialsException, ProtocolVersionException {
        if (StringUtils.isEmpty(email)) {
            throw new InvalidUserPasswordException("Invalid email");
        }
        if (StringUtils.isEmpty(password)) {
            throw new InvalidUserPasswordException("Invalid password");
        }
        if (StringUtils.isEmpty(verificationCode)) {
            throw new InvalidUserPasswordException("Invalid verification code");
        }
        if (StringUtils.isEmpty(nonce)) {
            throw new InvalidUserPasswordException("Invalid nonce");
        }

        String fullDeploymentId = credentialStore.getDeploymentId(email);
        if (StringUtils.isEmpty(fullDeploymentId)) {
            throw new InvalidUserPasswordException("Invalid deployment id");
        }
        return performVerifiedLogin(email, password, fullDeploymentId, verificationCode, nonce, rememberMe, allowRetry);
    }

    private static SessionInfo performLogin(String email, String password, String refreshToken, String deploymentId, boolean allowRetry, String deviceName) throws ZalnetiaException, ProtocolVersionException, WrappedCredentialsException {
        // requireNonNull fails at once with NullPointerException instead of inside the
        // authenticator.
        Objects.requireNonNull(email);
        Objects.requireNonNull(password);

        EmailAuthenticator tokenAuthenticator = new EmailAuthenticator(timeoutClient, email, password, connectionContext);
        tokenAuthenticator.setDeviceName(deviceName);
        tokenAuthenticator.addHeader(AppHeaders.APP_INFO_HEADER, buildClientInfo(deploymentId));

        // For a remembered login the authenticator starts from a token holding only the refresh
        // token, with its other two fields null.
        if (refreshToken != null) {
            tokenAuthenticator.setAuthToken(new AuthToken(null, refreshToken, null));
        }

        ExtendedStaticToken extendedStaticToken;
        try {
            extendedStaticToken = tokenAuthenticator.login();
        } catch (TwoFARequiredException e) {
            // The deployment id from the two-factor challenge is stored before rethrowing, so
            // loginWithVerificationCode can find it for this email.
            credentialStore.saveDeploymentId(email, e.getData().getDeploymentId());
            throw e;
        }
        return completeLogin(email, password, tokenAuthenticator.getHashedPassword(), extendedStaticToken, tokenAuthenticator, allowRetry);
    }

    private static SessionInfo performVerifiedLogin(String email, String password, String fullDeploymentId, String verificationCode, String nonce, boolean rememberMe, boolean allowRetry) throws ZalnetiaException, ProtocolVersionException, WrappedCredentialsException {
        Objects.requireNonNull(email);
        Objects.requireNonNull(password);
        Objects.requireNonNull(verificationCode);
        Objects.requireNonNull(nonce);

        // Unlike performLogin, no device name is set and no refresh token is used.
        EmailAuthenticator tokenAuthenticator = new EmailAuthenticator(timeoutClient, email, password, connectionContext);
        tokenAuthenticator.addHeader(AppHeaders.APP_INFO_HEADER, buildClientInfo(fullDeploymentId));
        ExtendedStaticToken extendedStaticToken = tokenAuthenticator.loginWithCredentials(verificationCode, nonce, rememberMe);
        return completeLogin(email, password, tokenAuthenticator.getHashedPassword(), extendedStaticToken, tokenAuthenticator, allowRetry);
    }

    @NotNull
    private static SessionInfo completeLogin(String email, String password, String hashedEmailPassword, ExtendedStaticToken extendedStaticToken, EmailAuthenticator tokenAuthenticator, boolean allowRetry) throws ZalnetiaException, ProtocolVersionException, WrappedCredentialsException {
        // The deployment id comes from the server's auth response, not from the caller, and is
        // saved with the credentials before any further call.
        String fullDeploymentId = extendedStaticToken.getAuthResponse().getDeploymentId();
        credentialStore.saveCredentials(email, password, hashedEmailPassword, extendedStaticToken.getTokenData().getRefreshToken(), fullDeploymentId);
        tokenAuthenticator.setAuthToken(extendedStaticToken.getTokenData());
        ZalnetiaClientDelegator client = new ZalnetiaClientDelegator(platformClient, tokenAuthenticator, fullDeploymentId, connectionContext);

        // Published before the snapshot fetch, so the new delegator stays in place even if a later
        // step below throws.
        clientInstance = client;

        // Falls back to asking the authenticator for the KDF parameters when the login response
        // carried none.
        PreAuthResponse preAuth = extendedStaticToken.getPreAuthResponse();
        if (preAuth == null) {
            preAuth = tokenAuthenticator.getAccountKdfParams();
        }

        // nanoTime is read before the fetch, so the stored time never lies after the server's
        // answer; it can only be compared with other nanoTime readings.
        long requestTime = System.nanoTime();
        CipheredSessionInfo cipheredSessionInfo = client.fetchSnapshot(allowRetry).getData();
        KeyPair pair;
        try {
            // Salt, iteration count and protocol version from the pre-auth data drive the key
            // derivation that decrypts the secured key pair. The ValidationException thrown here
            // is answered by SessionManager.restoreSession with clearing stored credentials.
            pair = ZeroKnowledge.decryptKeyPair(password, Base64Codec.decodeBase64(preAuth.getSalt()), preAuth.getIterationCount().intValue(), preAuth.getProtocolVersion().intValue(), cipheredSessionInfo.getSecuredKeyPair());
        } catch (IllegalArgumentException e) {
            // Key pair is not decryptable - password has likely been changed
            throw new ValidationException("Password has been changed");
        }
        // The key pair is stored before decoding, so getKeyPair returns it even if
        // parseSessionInfo then throws.
        credentialStore.setKeyPair(pair);
        SessionInfo sessionInfo = SessionInfoDecoder.parseSessionInfo(cipheredSessionInfo, pair);
        sessionInfo.setRequestedAtNanos(requestTime);
        return sessionInfo;
    }

    /**
     * Builds the semicolon-terminated key=value string sent in APP_INFO_HEADER. With no OS
     * description, no hostname, no rebrand id and a null id it yields
     * os=unknown;hostname=unknown;version=V.R; where V is AppVersion.version and R is
     * AppVersion.CURRENT_BUILD. A rebrand id and then the id are appended only when non-null.
     */
    public static String buildClientInfo(String id) {
        String description = OSUtil.getOsDescription();
        String hostname = OSUtil.getHostName();
        if (description == null) {
            description = "unknown";
        }
        if (hostname == null) {
            hostname = "unknown";
        }
        String version = AppVersion.version;
        String revision = AppVersion.CURRENT_BUILD;

        var builder = new StringBuilder()
                .append("os=").append(description).append(";")
                .append("hostname=").append(hostname).append(";")
                .append("version=").append(version).append(".").append(revision).append(";");

        String rebrandId = Rebrand.getRebrandId();
        if (rebrandId != null) {
            builder.append("rebrandId=").append(rebrandId).append(";");
        }

        if (id != null) {
            builder.append("id=").append(id).append(";");
        }
        return builder.toString();
    }

    public static KeyPair getKeyPair() {
        return credentialStore.getKeyPair();
    }

    /**
     * Returns null rather than an email when the stored entry is missing or fails isComplete.
     */
    public static String getStoredEmail() {
        StoredCredentialsInfo credentialsInfo = credentialStore.getCredentials();
        if (credentialsInfo == null || !credentialsInfo.isComplete()) {
            return null;
        } else {
            return credentialsInfo.getEmail();
        }
    }

    /**
     * The refresh token of the remembered account, or null when no complete credentials are stored.
     */
    public static String getRefreshToken() {
        StoredCredentialsInfo credentialsInfo = credentialStore.getCredentials();
        return credentialsInfo == null || !credentialsInfo.isComplete() ? null : credentialsInfo.getRefreshToken();
    }

    public static void storeCredentials(String email, String password, String emailPasswordHash, String refreshToken, String deploymentId) {
        credentialStore.saveCredentials(email, password, emailPasswordHash, refreshToken, deploymentId);
    }

    public static void clearCredentials() {
        credentialStore.clear();
    }

    public static String getDeploymentId() {
        return credentialStore.getSecretPassword();
    }

    /**
     * Builds a throwaway authenticator from the stored email only to obtain its hashed form of the
     * given password.
     */
    public static String fetchToken(String emailPassword) throws ZalnetiaException {
        EmailAuthenticator tokenAuthenticator = new EmailAuthenticator(timeoutClient, credentialStore.getCredentials().getEmail(), emailPassword, connectionContext);
        return tokenAuthenticator.getHashedPassword();
    }

    /**
     * Throws AppRuntimeException before any login has completed and after logout; the local copy
     * keeps the null check and the return consistent if logout runs at the same time.
     */
    public static ZalnetiaClientDelegator getClient() {
        ZalnetiaClientDelegator clientDelegator = clientInstance;
        if (clientDelegator == null) {
            throw new AppRuntimeException("ZalnetiaClientManager was not initiated.");
        }
        return clientDelegator;
    }

    /**
     * A failed server notification is only logged, so stored credentials are still cleared and the
     * client reference dropped when shutdown fails.
     */
    public static void logout() {
        ZalnetiaClientDelegator client = ZalnetiaClientManager.clientInstance;
        if (client != null) {
            try {
                client.shutdown();
            } catch (Exception e) {
                Loggers.systemLogger.warn("Could not notify server of logout:", e);
            }
        }
        clearCredentials();
        ZalnetiaClientManager.clientInstance = null;
    }
}
