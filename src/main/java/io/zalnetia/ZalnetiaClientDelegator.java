/*
 * Wraps one shared ZalnetiaClient and EmailAuthenticator behind the exchange, system, caches,
 * notifications, record and item API interfaces, adding a token refresh and one retry to each
 * call. Both objects sit in static fields, so the newest constructed instance replaces them for
 * every instance; ZalnetiaClientManager.completeLogin builds it after each login. Each API method
 * checks setup, calls the underlying sub-API, and on GenericServerException or
 * InvalidStateException runs reauthenticate and repeats the call once. After shutdown, every other
 * method throws until a new instance is built.
 */
package io.zalnetia;

import io.zalnetia.client.ApiClientOptions;
import io.zalnetia.client.ApiResponseWHttpInfo;
import io.zalnetia.client.AuthToken;
import io.zalnetia.client.CachesApi;
import io.zalnetia.client.EmailAuthenticator;
import io.zalnetia.client.ExchangeApi;
import io.zalnetia.client.ExtendedStaticToken;
import io.zalnetia.client.ItemApi;
import io.zalnetia.client.NotificationsApi;
import io.zalnetia.client.RecordApi;
import io.zalnetia.client.SystemApi;
import io.zalnetia.client.ZalnetiaClient;
import io.zalnetia.client.exceptions.server.GenericServerException;
import io.zalnetia.client.model.AnalyticsRequest;
import io.zalnetia.client.model.CipheredSessionInfo;
import io.zalnetia.client.model.CreateCacheRequest;
import io.zalnetia.client.model.InitCachesRequest;
import io.zalnetia.client.model.OTPOperationCodeResponse;
import io.zalnetia.client.model.OTPOperationGenerateCodeRequest;
import io.zalnetia.client.model.OTPOperationVerifyRequest;
import io.zalnetia.client.model.RollbackInfo;
import io.zalnetia.client.model.RollbackInfoList;
import io.zalnetia.client.model.SendAnalyticsResponse;
import io.zalnetia.client.model.SendNotificationRequest;
import io.zalnetia.client.model.UpdateCacheRequest;
import io.zalnetia.client.model.UpdateVolumeRequest;

import java.time.Instant;

public class ZalnetiaClientDelegator implements ExchangeApi, SystemApi, CachesApi, NotificationsApi, RecordApi, ItemApi {
    /**
     * Shared by all instances and written only by the constructor and shutdown; volatile so a
     * thread calling an API method sees the latest client or the null left by shutdown.
     */
    private static volatile ZalnetiaClient apiClient = null;
    private static volatile EmailAuthenticator emailAuthenticator = null;
    /**
     * Serializes reauthenticate and guards lastRefreshTime, so concurrent failing calls do not all
     * log in again at once.
     */
    private static final Object lock = new Object();
    /**
     * When the last refresh finished; null until the first one, and read and written only inside
     * lock.
     */
    private static Instant lastRefreshTime = null;

    /**
     * Package-private. The options give the base path and timeouts, and impl is the shared
     * connection context. The same client-info string built from deploymentId is added as a header
     * on both the authenticator and the client, so token requests and API requests identify the
     * installation alike.
     */
    ZalnetiaClientDelegator(ApiClientOptions options, EmailAuthenticator emailAuthenticator, String deploymentId, ClientHandle impl) {
        ZalnetiaClientDelegator.emailAuthenticator = emailAuthenticator;
        apiClient = new ZalnetiaClient(options, emailAuthenticator, impl);
        ZalnetiaClientDelegator.emailAuthenticator.addHeader(AppHeaders.APP_INFO_HEADER, ZalnetiaClientManager.buildClientInfo(deploymentId));
        apiClient.addHeader(AppHeaders.APP_INFO_HEADER, ZalnetiaClientManager.buildClientInfo(deploymentId));
    }

    private void assertInitialized() {
        if (apiClient == null) {
            // This is an unchecked exception, not a ZalnetiaException, so the per-call retry handling
            // does not catch it.
            throw new RuntimeException("ZalnetiaClientDelegator must be set up on startup before being used (through ZalnetiaClientManager).");
        }
    }

    /**
     * Deduplicates refreshes by time, taking the request's start before waiting for the lock.
     * Example: calls A and B fail at t=10 and t=11, and A gets the lock first and finishes at
     * t=15, setting lastRefreshTime to 15. B then sees 11 is before 15 and returns, relying on A's
     * new token. An error from login propagates to the caller and skips the retry.
     */
    private static void reauthenticate() throws ZalnetiaException {
        Instant requestTime = Instant.now();
        synchronized (lock) {
            if (lastRefreshTime != null && requestTime.isBefore(lastRefreshTime)) {
                // Another request already refreshed the token after this one started
                return;
            }

            // Fetch a new token
            ExtendedStaticToken extendedStaticToken = emailAuthenticator.login();
            AuthToken token = extendedStaticToken.getTokenData();
            // The new refresh token is written to the credential store before the authenticator
            // switches tokens; the deployment id argument is null here.
            ZalnetiaClientManager.storeCredentials(emailAuthenticator.getEmail(), emailAuthenticator.getEmailPasswordHash(), emailAuthenticator.getHashedPassword(),
                    extendedStaticToken.getTokenData().getRefreshToken(), null);
            emailAuthenticator.setAuthToken(token);

            // Taken after the login, so any request that started while this refresh ran is treated
            // as covered by it.
            lastRefreshTime = Instant.now();
        }
    }

    /**
     * renew is passed through unchanged; completeLogin supplies SessionManager.isLoggedIn() for
     * it. Only the first failure triggers reauthenticate, and an exception from the retry goes to
     * the caller.
     */
    @Override
    public ApiResponseWHttpInfo<CipheredSessionInfo> fetchSnapshot(boolean renew) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getAccountApi().fetchSnapshot(renew);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getAccountApi().fetchSnapshot(renew);
    }

    @Override
    public ApiResponseWHttpInfo<Void> ping() throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getAccountApi().ping();
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getAccountApi().ping();
    }

    /**
     * Unlike the other methods it returns quietly when nothing is set up. The finally block closes
     * and clears both shared objects whether the call succeeds, succeeds after a refresh or fails,
     * so ZalnetiaClientManager.logout can log an error and still go on.
     */
    @Override
    public void shutdown() throws ZalnetiaException {
        if (apiClient == null) {
            return;
        }
        try {
            apiClient.getAccountApi().shutdown();
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
            // Retry
            apiClient.getAccountApi().shutdown();
            return;
        } finally {
            apiClient.close();
            apiClient = null;
            emailAuthenticator.close();
            emailAuthenticator = null;
        }
    }

    @Override
    public ApiResponseWHttpInfo<OTPOperationCodeResponse> otpOperationGenerateCode(OTPOperationGenerateCodeRequest otpOperationGenerateCodeRequest) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getAccountApi().otpOperationGenerateCode(otpOperationGenerateCodeRequest);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getAccountApi().otpOperationGenerateCode(otpOperationGenerateCodeRequest);
    }

    @Override
    public ApiResponseWHttpInfo<Void> otpOperationVerify(OTPOperationVerifyRequest otpOperationVerifyRequest) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getAccountApi().otpOperationVerify(otpOperationVerifyRequest);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getAccountApi().otpOperationVerify(otpOperationVerifyRequest);
    }

    /**
     * Same refresh-and-retry pattern as fetchSnapshot, through the analytics sub-API.
     */
    @Override
    public ApiResponseWHttpInfo<SendAnalyticsResponse> exchange(AnalyticsRequest analyticsRequest) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getAnalyticsApi().exchange(analyticsRequest);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getAnalyticsApi().exchange(analyticsRequest);
    }

    /**
     * Goes through the volume sub-API.
     */
    @Override
    public ApiResponseWHttpInfo<Void> updateItem(UpdateVolumeRequest updateVolumeRequest, String id) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getVolumeApi().updateItem(updateVolumeRequest, id);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getVolumeApi().updateItem(updateVolumeRequest, id);
    }

    @Override
    public ApiResponseWHttpInfo<Void> initCaches(InitCachesRequest initCachesRequest) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getCachesApi().initCaches(initCachesRequest);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getCachesApi().initCaches(initCachesRequest);
    }

    @Override
    public ApiResponseWHttpInfo<Void> createCache(CreateCacheRequest createCacheRequest) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getCachesApi().createCache(createCacheRequest);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getCachesApi().createCache(createCacheRequest);
    }

    @Override
    public ApiResponseWHttpInfo<Void> updateCache(UpdateCacheRequest updateCacheRequest, String id) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getCachesApi().updateCache(updateCacheRequest, id);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getCachesApi().updateCache(updateCacheRequest, id);
    }

    @Override
    public ApiResponseWHttpInfo<Void> deleteCache(String id) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getCachesApi().deleteCache(id);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getCachesApi().deleteCache(id);
    }

    /**
     * Record calls use the rollback sub-API.
     */
    @Override
    public ApiResponseWHttpInfo<Void> saveRecord(RollbackInfo rollbackInfo) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getRollbackApi().saveRecord(rollbackInfo);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getRollbackApi().saveRecord(rollbackInfo);
    }

    @Override
    public ApiResponseWHttpInfo<RollbackInfoList> findRecord(String filePath) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getRollbackApi().findRecord(filePath);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getRollbackApi().findRecord(filePath);
    }

    /**
     * Notifications follow the same single refresh and retry.
     */
    @Override
    public ApiResponseWHttpInfo<Void> sendNotification(SendNotificationRequest notification) throws ZalnetiaException {
        assertInitialized();
        try {
            return apiClient.getNotificationsApi().sendNotification(notification);
        } catch (GenericServerException | InvalidStateException e) {
            reauthenticate();
        }

        // Retry
        return apiClient.getNotificationsApi().sendNotification(notification);
    }
}
