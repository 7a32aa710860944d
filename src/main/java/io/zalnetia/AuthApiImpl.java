/*
 * Maps API calls onto one shared ZalnetiaSession. Each endpoint checks session state in a fixed
 * order (logged in, saved-session login pending, locked, volumes mounted), calls one session
 * operation, and answers through the handler with JSON or an empty 204. Login is a two-step flow
 * when a second factor is needed: login throws TFA_REQUIRED carrying a nonce and method, and the
 * client sends that nonce back with a code to otpVerify. Catch clauses are tried top to bottom, so
 * the first matching exception type decides the status code. logout and lock send their 204 before
 * the session operation runs, and stop sends it before shutdown.
 */
package io.zalnetia;

import io.zalnetia.backend.service.AuthApi;
import io.zalnetia.client.exceptions.server.TwoFARequiredException;
import io.zalnetia.client.exceptions.server.ZalnetiaBadRequestException;
import io.zalnetia.client.exceptions.server.ZalnetiaHttpException;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.common.model.BrandingSettings;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.ExternalUserState;
import io.zalnetia.common.model.FeCredentials;
import io.zalnetia.common.model.OtpSetup;
import io.zalnetia.common.model.SignedRequest;
import io.zalnetia.common.model.UrlConfig;
import io.zalnetia.common.model.UserAccount;
import io.zalnetia.common.model.ValueHolder;
import io.zalnetia.common.model.VolumeReport;
import io.zalnetia.common.model.volume.Volume;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.exceptions.OtpException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;
import io.vertx.ext.web.validation.RequestParameter;

import java.io.IOException;

import static io.zalnetia.common.model.ApiError.migrationInProgress;
import static io.zalnetia.common.model.ApiError.newException;
import static io.zalnetia.common.model.ApiError.newExceptionWithData;
import static io.zalnetia.common.model.ApiError.newSimpleException;
import static io.zalnetia.common.model.ApiError.notLoggedIn;
import static io.zalnetia.common.model.ApiError.sessionLocked;
import static io.vertx.core.Future.succeededFuture;
import static io.vertx.ext.web.api.service.ServiceResponse.completedWithJson;

/**
 * Implements the AuthApi endpoints for login, two-factor confirmation, lock and unlock, logout and
 * process control on top of one ZalnetiaSession. Failures are reported by throwing ApiErrors
 * exceptions, never by passing a failed future to the handler.
 */
public class AuthApiImpl implements AuthApi {

    /**
     * Every endpoint reads and changes this one session, so login, lock and logout requests all
     * act on the same account state.
     */
    private final ZalnetiaSession sessionManager;

    public AuthApiImpl(ZalnetiaSession sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void getPreLoginWhiteLabelInfo(ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        try {
            // When no current account info is found, a BrandingSettings with all seven fields null
            // is returned, so the client always receives an object rather than an error.
            BrandingSettings wl = sessionManager.findCurrentAccountInfo()
                    .map(ModelConverter::convertSession)
                    .orElseGet(() -> new BrandingSettings(null, null, null, null, null, null, null));

            handler.handle(succeededFuture(completedWithJson(wl.toJson())));

        } catch (ZalnetiaException e) {
            // The cause is dropped and only a fixed message reaches the client.
            throw newSimpleException(500, "Internal error !! Something went wrong");
        }

    }

    @Override
    public void ssoLoginUrl(String alias, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        try {
            // Only aliases the session already knows are accepted; any other alias gets a 404
            // before any URL is built.
            if (!sessionManager.isStoredAccount(alias)) {
                throw newSimpleException(404, "The organisation you entered is invalid.");
            }

        } catch (ZalnetiaException e) {
            // The alias and the cause are logged here because the client only sees a generic 500.
            Loggers.systemLogger.error("Failed to check SSO organization name validity for '" + alias + "'", e);
            throw newSimpleException(500, "Internal error !! Something went wrong");
        }
        // Reached only after the alias check passed.
        String url = sessionManager.buildSsoUrl(alias);
        handler.handle(succeededFuture(completedWithJson(new UrlConfig(url).toJson())));
    }

    @Override
    public void preAuth(String email, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        try {
            // The boolean from verifyAccount is wrapped as an ExternalUserState.
            boolean state = sessionManager.verifyAccount(email);
            handler.handle(succeededFuture(
                    completedWithJson(new ExternalUserState(state).toJson())));
        } catch (ZalnetiaHttpException e) {
            // HTTP failures from the server keep their own status code and message.
            throw newSimpleException(e.getStatusCode(), e.getMessage());
        } catch (ZalnetiaException e) {
            throw newSimpleException(500, "Internal error !! Something went wrong");
        }

    }

    @Override
    public void login(FeCredentials feCredentials, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        try {

            // A finished login gives ALREADY_INITIALIZED. A valid session that is not yet logged
            // in means a saved-session login is still running, which gives LOGIN_IN_PROGRESS. Both
            // are 409 and block a second login.
            if (sessionManager.isLoggedIn()) {
                throw newException(409, ErrorCode.ALREADY_INITIALIZED, "An account is already logged in");
            }
            if (sessionManager.isSessionValid()) {
                throw newException(409, ErrorCode.LOGIN_IN_PROGRESS, "Logging in with the saved session. Please, wait");
            }

            // The SSO code is passed along with email and secret. If a second factor is needed,
            // this call throws TwoFARequiredException and the flow continues in otpVerify.
            sessionManager.login(feCredentials.getEmail(), feCredentials.getSecret(), feCredentials.getSsoCode());

            var sessionInfo = sessionManager.getAccount();
            var user = sessionInfo.getUser();
            var platform = ModelConverter.currentPlatform();
            var migrationStatus = ModelConverter.migrationState(sessionManager);

            // The same UserAccount shape is built in otpVerify and getMe, so a field added here
            // must be added there too. It carries the mount state, profile folder, branding link,
            // app version, platform, migration state, connectivity and lock flag.
            handler.handle(succeededFuture(completedWithJson(new UserAccount(
                    user.getEmail(), user.getFirstName(), user.getLastName(),
                    sessionManager.isVolumesMounted(),
                    AppDirs.getProfileFolderName(),
                    ModelConverter.convertLink(sessionInfo.getClient().getWhiteLabel()), AppVersion.VERSION, platform,
                    migrationStatus, ConnectionMonitor.isConnected(), sessionManager.isLocked()
            ).toJson())));

        } catch (ProtocolVersionException e) {
            // Both protocol cases return 400. The error code is DEPRECATED_ZERO_KNOWLEDGE_PROTOCOL
            // only for that exact error type; every other protocol error becomes OUTDATED_APP.
            throw newException(400, (e.getType() == UserErrorType.DEPRECATED_ZERO_KNOWLEDGE_PROTOCOL ? ErrorCode.DEPRECATED_ZERO_KNOWLEDGE_PROTOCOL : ErrorCode.OUTDATED_APP), e.getUserMessage());
        } catch (InvalidUserPasswordException e) {
            throw newSimpleException(401, e.getUserMessage());
        } catch (ZalnetiaBadRequestException e) {
            throw newSimpleException(400, e.getMessage());
        } catch (MigrationException e) {
            throw newException(500, ErrorCode.FAILED_MIGRATION, e.getUserMessage());
        } catch (UserError e) {
            throw newSimpleException(400, e.getUserMessage());
        } catch (TwoFARequiredException e) {
            // The nonce and method are packed into a SignedRequest, encoded as a JSON string in
            // the error data, and sent with the server's status. The client must return this nonce
            // to otpVerify.
            var data = e.getData();
            var tfaInfo = new SignedRequest(data.getNonce(), data.getMethod().toString());
            throw newExceptionWithData(e.getStatusCode(), ErrorCode.TFA_REQUIRED,
                    tfaInfo.toJson().encode(), e.getMessage());
        } catch (ZalnetiaHttpException e) {
            throw newSimpleException(e.getStatusCode(), e.getMessage());
        } catch (ZalnetiaException | WrappedCredentialsException e) {
            // Anything not matched above becomes a 500 with a fixed message, and the cause is
            // dropped.
            throw newSimpleException(500, "Internal error !! Something went wrong");
        }
    }

    @Override
    public void otpVerify(OtpSetup argument, ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> resultHandler) {
        try {

            // Same two 409 guards as login, so a code cannot be verified while an account is
            // active or a saved-session login is running.
            if (sessionManager.isLoggedIn()) {
                throw newException(409, ErrorCode.ALREADY_INITIALIZED, "An account is already logged in");
            }
            if (sessionManager.isSessionValid()) {
                throw newException(409, ErrorCode.LOGIN_IN_PROGRESS, "Logging in with the saved session. Please, wait");
            }

            // Completes the second step using the nonce returned by login's TFA_REQUIRED error.
            // The code is a recovery code instead of an OTP when isRecoveryCode is set.
            sessionManager.loginWithSecret(argument.getEmail(), argument.getSecret(), argument.getOtpCode(),
                    argument.getNonce(), argument.isRecoveryCode());

            var sessionInfo = sessionManager.getAccount();
            var user = sessionInfo.getUser();
            var platform = ModelConverter.currentPlatform();
            var migrationStatus = ModelConverter.migrationState(sessionManager);

            resultHandler.handle(succeededFuture(completedWithJson(new UserAccount(
                    user.getEmail(), user.getFirstName(), user.getLastName(),
                    sessionManager.isVolumesMounted(),
                    AppDirs.getProfileFolderName(),
                    ModelConverter.convertLink(sessionInfo.getClient().getWhiteLabel()), AppVersion.VERSION, platform,
                    migrationStatus, ConnectionMonitor.isConnected(), sessionManager.isLocked()
            ).toJson())));

        } catch (ProtocolVersionException e) {
            throw newException(400, (e.getType() == UserErrorType.DEPRECATED_ZERO_KNOWLEDGE_PROTOCOL ? ErrorCode.DEPRECATED_ZERO_KNOWLEDGE_PROTOCOL : ErrorCode.OUTDATED_APP), e.getUserMessage());
        } catch (InvalidUserPasswordException e) {
            throw newSimpleException(401, e.getUserMessage());
        } catch (MigrationException e) {
            throw newException(400, ErrorCode.FAILED_MIGRATION, e.getUserMessage());
        } catch (UserError e) {
            throw newSimpleException(400, e.getUserMessage());
        } catch (ZalnetiaHttpException e) {
            throw newSimpleException(e.getStatusCode(), e.getMessage());
        } catch (ZalnetiaException | WrappedCredentialsException e) {
            throw newSimpleException(500, "Internal error !! Something went wrong");
        }
    }

    @Override
    public void getMe(ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        // There are three outcomes when not logged in, checked in this order. A running
        // saved-session login gives LOGIN_IN_PROGRESS, a failed remember-me gives
        // REMEMBER_ME_FAILED, and otherwise notLoggedIn. The first two are 401 and carry the
        // session token as data.
        if (!sessionManager.isLoggedIn()) {
            if (sessionManager.isSessionValid()) {
                throw newExceptionWithData(401, ErrorCode.LOGIN_IN_PROGRESS, sessionManager.getSessionToken(), "Logging in with the saved session. Please, wait");
            }
            if (sessionManager.isRememberMeFailed()) {
                throw newExceptionWithData(401, ErrorCode.REMEMBER_ME_FAILED, sessionManager.getSessionToken(), "Automatic login failed.");
            }
            throw notLoggedIn();
        }

        var sessionInfo = sessionManager.getAccount();
        // The account can still be null while the session reports a login, and that case is
        // treated as not logged in.
        if (sessionInfo == null) throw notLoggedIn();
        var platform = ModelConverter.currentPlatform();
        var migrationStatus = ModelConverter.migrationState(sessionManager);

        var user = sessionInfo.getUser();

        handler.handle(succeededFuture(completedWithJson(new UserAccount(
                user.getEmail(), user.getFirstName(), user.getLastName(),
                sessionManager.isVolumesMounted(),
                AppDirs.getProfileFolderName(),
                ModelConverter.convertLink(sessionInfo.getClient().getWhiteLabel()), AppVersion.VERSION, platform,
                migrationStatus, ConnectionMonitor.isConnected(), sessionManager.isLocked()
        ).toJson())));
    }


    @Override
    public void getPeers(ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {

        // Connections are listed only when DEV_MODE is on; otherwise the call is refused with 401.
        if (ZalnetiaEnv.DEV_MODE.asBool()) {
            var conns = ModelConverter.listConnections(sessionManager);
            var arr = new JsonArray();
            conns.forEach(a -> arr.add(a.toJson()));
            handler.handle(succeededFuture(completedWithJson(arr)));
        } else {
            throw newSimpleException(401, "Operation not allowed");
        }
    }

    @Override
    public void logout(RequestParameter expectedErrorParam, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        // Logout needs a logged-in, unlocked session whose volumes are all mounted. A mount still
        // running gives 409 MOUNTING_IN_PROGRESS.
        if (!sessionManager.isLoggedIn())
            throw notLoggedIn();

        if (sessionManager.isLocked()) throw sessionLocked();

        if (!sessionManager.isVolumesMounted())
            throw newException(409, ErrorCode.MOUNTING_IN_PROGRESS, "Please wait for all volumes to be mounted before logging out");


        // The handler is completed before logout runs, so anything logout throws is not reported
        // to this client.
        handler.handle(succeededFuture(new ServiceResponse().setStatusCode(204)));
        sessionManager.logout();
    }



    @Override
    public void stop(RequestParameter expectedErrorParam, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        // stop and restart are both refused while diagnostics are enabled.
        if (sessionManager.isDiagnosticsEnabled()) throw migrationInProgress();
        handler.handle(succeededFuture(new ServiceResponse().setStatusCode(204)));
        // Shutdown starts only after the 204 has been handed to the handler.
        ZalnetiaApp.shutdown(null);
    }

    @Override
    public void restart(RequestParameter expectedErrorParam, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        if (sessionManager.isDiagnosticsEnabled()) throw migrationInProgress();
        try {
            // The 204 is sent only after waitForServices returns. An IOException or an interrupt
            // while waiting becomes a 400.
            ZalnetiaApp.waitForServices();
            handler.handle(succeededFuture(new ServiceResponse().setStatusCode(204)));

        } catch (IOException | InterruptedException e) {
            throw newSimpleException(400, "Cannot restart the storage agent");
        }
    }

    @Override
    public void otpOperationVerify(TwoFactorOperation secret, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> resultHandler) {

        // Needs a logged-in, unlocked session before any code is checked.
        if (!sessionManager.isLoggedIn())
            throw notLoggedIn();

        if (sessionManager.isLocked()) throw sessionLocked();
        try {

            // Checks the code against the pending operation, either an OTP or a recovery code, and
            // returns which operation type it resolved.
            OperationResult result = sessionManager.resolveVolumeStatus(secret.getOperationId(), secret.getOtpCode(), secret.isRecoveryCode());

            // Only an air-gap change returns a body: the volume plus any warnings. The other
            // listed operation types answer with an empty 204.
            switch (result.getOperationType()) {
                case SET_AIR_GAP -> {
                    var warnings = result.getWarnings();
                    // vol is null when the session has no node for the returned volume id.
                    var vol = findVolume(result.getVolumeId());
                    resultHandler.handle(succeededFuture(completedWithJson(new VolumeReport(vol, warnings).toJson())));
                }

                case TRASH_DELETE, SET_IMMUTABILITY, REMOVE_IMMUTABILITY, ROLLBACK ->
                        resultHandler.handle(succeededFuture(new ServiceResponse().setStatusCode(204)));
            }

        } catch (AccessibilityException e) {
            throw newSimpleException(404, e.getUserMessage());
        } catch (WrappedUserErrorException | MountException2 e) {
            throw newSimpleException(400, e.getUserMessage());
        } catch (OperationNotAllowedException e) {
            throw newSimpleException(403, e.getUserMessage());
        } catch (OtpException e) {
            // An expired code gets the TFA_EXPIRED code, unlike every other OTP failure, which
            // gets a plain 400.
            if (e.getType() == UserErrorType.EXPIRED_OPT_CODE_OPERATION) throw newException(400, ErrorCode.TFA_EXPIRED, e.getUserMessage());
            else throw newSimpleException(400, e.getUserMessage());
        } catch (InternalErrorException | MountFailedException e) {
            throw newSimpleException(500, e.getUserMessage());
        }


    }

    @Override
    public void lock(RequestParameter expectedErrorParam, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        if (!sessionManager.isLoggedIn())
            throw notLoggedIn();

        // Locking an already locked session is a 409, not a silent success.
        if (sessionManager.isLocked()) throw newSimpleException(409, "Your session is already locked");

        // The 204 is sent before lockSession runs, so lock failures do not reach this client.
        handler.handle(succeededFuture(new ServiceResponse().setStatusCode(204)));

        sessionManager.lockSession();
    }

    @Override
    public void unlock(ValueHolder argument, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        // Unlock needs a logged-in session that is currently locked; unlocking an unlocked session
        // is a 409.
        if (!sessionManager.isLoggedIn()) {
            throw notLoggedIn();
        }
        if (!sessionManager.isLocked()) {
            throw newSimpleException(409, "Your session is already unlocked");
        }

        try {
            // A wrong password surfaces as InvalidUserPasswordException and maps to 401.
            sessionManager.unlockWithPassword(argument.getValue());
            handler.handle(succeededFuture(new ServiceResponse().setStatusCode(204)));
        } catch (InvalidUserPasswordException e) {
            throw newSimpleException(401, e.getUserMessage());
        } catch (WrappedCredentialsException | ZalnetiaException e) {
            // Unlike the other endpoints, the exception's own message is passed to the client with
            // the 500.
            throw newSimpleException(500, e.getMessage());
        }
    }

    /**
     * Looks up the volume node by id and returns null if there is none; otherwise the node is
     * mapped together with the session into a Volume.
     */
    private Volume findVolume(String volumeId) {
        var vol = sessionManager.getVolumeNode(volumeId);
        if (vol == null) return null;
        return VolumeMapper.toVolume(sessionManager, vol);
    }
}
