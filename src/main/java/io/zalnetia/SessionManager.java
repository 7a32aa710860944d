/*
 * Holds the signed-in session and the two background workers tied to it, and offers login,
 * remember-me restore, logout and a few unauthenticated platform lookups. Each login method gets a
 * SessionInfo from ZalnetiaClientManager, stores it and then starts a fresh keep-alive and poll
 * worker pair; a failed login and clearSession stop the workers and log out. The session and
 * worker references share one lock, while thread joins happen outside it. Version and rebrand
 * lookups go through time-limited caches, and every platform client is built from the shared
 * connection context whose proxy applyConfig sets.
 */
package io.zalnetia;

import io.zalnetia.client.ApiClientOptions;
import io.zalnetia.client.AppVersionApi;
import io.zalnetia.client.NoOpListener;
import io.zalnetia.client.OrganizationApi;
import io.zalnetia.client.WhiteLabelApi;
import io.zalnetia.client.exceptions.server.GenericServerException;
import io.zalnetia.client.model.AppVersion;
import io.zalnetia.client.model.ClientPreLoginWhiteLabel;
import io.zalnetia.client.model.PreAuthResponse;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.SsoOrganizationValid;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Rebrand;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.common.util.structs.TimedCache;
import io.zalnetia.core.general.FileSystemCore;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    /**
     * Both cache TTLs are five minutes.
     */
    private static final Duration versionCacheTtl = Duration.ofMinutes(5);

    private static final Duration rebrandCacheTtl = Duration.ofMinutes(5);

    /**
     * Guards sessionInfo, keepAliveWorker and pollWorker.
     */
    private final Object lock = new Object();

    private SessionInfo sessionInfo = null;

    private PingThread keepAliveWorker = null;
    private AnalyticsThread pollWorker = null;

    private final TimedCache<AppVersion> versionCache = new TimedCache<>(versionCacheTtl);
    /**
     * One cache per rebrand id, created on first request; computeIfAbsent on the concurrent map is
     * atomic, so two threads cannot create two caches for the same id.
     */
    private final Map<String, TimedCache<ClientPreLoginWhiteLabel>> rebrandCaches = new ConcurrentHashMap<>();

    /**
     * Constructing a manager sets the proxy on the shared connection context right away.
     */
    public SessionManager(ProxyConfig proxyConfig) {
        applyConfig(proxyConfig);
    }

    public SessionInfo getSessionInfo() {
        synchronized (lock) {
            return sessionInfo;
        }
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        synchronized (lock) {
            this.sessionInfo = sessionInfo;
        }
    }

    /**
     * stopWorkers is called before this method takes the lock, because stopWorkers joins the old
     * threads and must not hold the lock while it waits.
     */
    private void startWorkers() {
        stopWorkers();

        synchronized (lock) {
            if (keepAliveWorker != null || pollWorker != null) {
                // Another caller started a pair after the stop above; keep that pair.
                return;
            }
            // The keep-alive worker is given this manager; the poll worker gets nothing here and
            // receives a core only through publishEvent.
            keepAliveWorker = new PingThread(this);
            keepAliveWorker.start();
            pollWorker = new AnalyticsThread();
            pollWorker.start();
        }
    }

    /**
     * References are set to null and the threads interrupted under the lock, then joined after the
     * lock is released, so other lock users are not blocked while the threads finish. If the
     * current thread is interrupted during the first join, the second join is skipped and the
     * interrupt flag is set again for the caller.
     */
    public void stopWorkers() {
        PingThread keepAlive;
        AnalyticsThread poll;
        synchronized (lock) {
            keepAlive = keepAliveWorker;
            if (keepAlive != null) {
                keepAlive.interrupt();
                keepAliveWorker = null;
            }
            poll = pollWorker;
            if (poll != null) {
                poll.interrupt();
                pollWorker = null;
            }
        }
        try {
            if (keepAlive != null) {
                keepAlive.join();
            }
            if (poll != null) {
                poll.join();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True only with a session whose volume list has at least one volume marked mounted; an empty
     * list, or isMounted null or false, counts as not logged in. The login methods pass this value
     * down to fetchSnapshot as its renew flag.
     */
    public boolean isLoggedIn() {
        SessionInfo current = getSessionInfo();
        return current != null && current.getVolumes().stream().anyMatch(volume -> Boolean.TRUE.equals(volume.getIsMounted()));
    }

    /**
     * Passes the core to whichever workers are running; with none running the core is dropped, and
     * workers started later do not receive it.
     */
    public void publishEvent(FileSystemCore core) {
        synchronized (lock) {
            if (keepAliveWorker != null) {
                keepAliveWorker.setCore(core);
            }
            if (pollWorker != null) {
                pollWorker.setCore(core);
            }
        }
    }

    /**
     * Tries the stored credentials and, on success, stores the session and starts the workers.
     * Stored-credential failures are handled here: server or validation errors clear the saved
     * credentials, missing credentials are ignored, and other login errors are logged.
     * InterruptedException from the retry sleep reaches the caller.
     */
    public void restoreSession(int attempts, Duration retryDelay, Runnable onRetry) throws InterruptedException {
        try {
            var sessionInfo = attemptRememberMeLogin(attempts, retryDelay, onRetry);
            Loggers.systemLogger.info("Setting session information");
            setSessionInfo(sessionInfo);
            startWorkers();
        } catch (GenericServerException | ValidationException e) {
            ZalnetiaClientManager.clearCredentials();
            Loggers.systemLogger.info("Init failed - invalid refresh info on disk");
        } catch (TokenException ignored) {
            // no stored credentials to log in with
        } catch (ZalnetiaException | ProtocolVersionException | WrappedCredentialsException e) {
            Loggers.systemLogger.error("Cannot initialize platform client", e);
        }
    }

    /**
     * Retries only on ServiceException2, and the do-while makes at least one attempt even when
     * attempts is zero or less. Example with attempts = 3: failures one and two run onRetry and
     * sleep retryDelay, and failure three logs "after retrying 3 times" and rethrows. With
     * attempts = 1 the first failure is rethrown at once, logged as "1 time".
     */
    private SessionInfo attemptRememberMeLogin(int attempts, Duration retryDelay, Runnable onRetry) throws TokenException, ZalnetiaException, WrappedCredentialsException, ProtocolVersionException, InterruptedException {
        int tries = 0;
        do {
            try {
                Loggers.systemLogger.info("Attempting remember-me login...");
                // isLoggedIn is read again on each attempt.
                return ZalnetiaClientManager.loginWithStoredCredentials(isLoggedIn());
            } catch (ServiceException2 e) {
                tries++;
                if (tries >= attempts) {
                    Loggers.systemLogger.warn("Remember-me login has failed after retrying {} time{}!", tries, tries == 1 ? "" : "s");
                    throw e;
                }
                if (onRetry != null) {
                    onRetry.run();
                }
                Thread.sleep(retryDelay);
            }
        } while (true);
    }

    /**
     * A failed login also runs clearSession, which stops the workers, logs out, clears stored
     * credentials and drops any prior session. Workers start only after the new session is stored.
     */
    public void login(String email, String password, String deviceName) throws ZalnetiaException, InvalidUserPasswordException, WrappedCredentialsException, ProtocolVersionException {
        try {
            setSessionInfo(ZalnetiaClientManager.loginWithPassword(email, password, isLoggedIn(), deviceName));
        } catch (WrappedCredentialsException | ProtocolVersionException | InvalidUserPasswordException |
                 ZalnetiaException e) {
            clearSession();
            throw e;
        }
        startWorkers();
    }

    /**
     * Same failure handling and worker start as login, but through the verification-code path.
     */
    public void loginWithVerificationCode(String email, String password, String verificationCode, String nonce, boolean rememberMe) throws ZalnetiaException, InvalidUserPasswordException, WrappedCredentialsException, ProtocolVersionException {
        try {
            setSessionInfo(ZalnetiaClientManager.loginWithVerificationCode(email, password, verificationCode, nonce, rememberMe, isLoggedIn()));
        } catch (WrappedCredentialsException | ProtocolVersionException | InvalidUserPasswordException |
                 ZalnetiaException e) {
            clearSession();
            throw e;
        }
        startWorkers();
    }

    /**
     * Workers are stopped and joined before logout shuts the client down; the session reference is
     * cleared last, under the lock.
     */
    public void clearSession() {
        stopWorkers();
        Rebrand.clearRebrandCache();
        ZalnetiaClientManager.logout();
        synchronized (lock) {
            this.sessionInfo = null;
        }
    }

    /**
     * Builds a one-off client on PLATFORM_URL that try-with-resources closes; the result is the
     * pre-auth response's external-user flag for this email.
     */
    public boolean isEmailRegistered(String email) throws ZalnetiaException {
        try (OrganizationApi organizationApi = new OrganizationApi(ApiClientOptions.builder()
                .basePath(ZalnetiaEnv.PLATFORM_URL.asString())
                .build(), new NoOpListener(), ZalnetiaClientManager.getConnectionContext())) {
            PreAuthResponse preAuthResponse = organizationApi.getAccountKdfParams(email).getData();
            return preAuthResponse.isExternalUser();
        }
    }

    /**
     * Uses the public base URL and returns the organization check's validity flag for the domain.
     */
    public boolean checkPublicAvailability(String domain) throws ZalnetiaException {
        try (OrganizationApi organizationApi = new OrganizationApi(ApiClientOptions.builder()
                .basePath(ZalnetiaEnv.PLATFORM_PUBLIC_URL.asString())
                .build(), new NoOpListener(), ZalnetiaClientManager.getConnectionContext())) {
            SsoOrganizationValid orgValid = organizationApi.checkOrganizationValid(domain).getData();
            return orgValid.isValid();
        }
    }

    /**
     * Without a rebrand id nothing is fetched and the result is empty; otherwise fetchRebrandInfo
     * runs only when that id's cache calls the loader.
     */
    public Optional<ClientPreLoginWhiteLabel> getRebrandInfo() throws ZalnetiaException {
        String rebrandId = Rebrand.getRebrandId();
        if (rebrandId == null) {
            return Optional.empty();
        }

        return Optional.of(rebrandCaches
                .computeIfAbsent(rebrandId, key -> new TimedCache<>(rebrandCacheTtl))
                .getOrLoad(() -> fetchRebrandInfo(rebrandId)));
    }

    private static ClientPreLoginWhiteLabel fetchRebrandInfo(String rebrandId) throws ZalnetiaException {
        try (WhiteLabelApi whiteLabelApi = new WhiteLabelApi(ApiClientOptions.builder()
                .basePath(ZalnetiaEnv.PLATFORM_PUBLIC_URL.asString())
                .build(), new NoOpListener(), ZalnetiaClientManager.getConnectionContext())) {
            return whiteLabelApi.getWhiteLabel(rebrandId).getData();
        }
    }

    /**
     * All callers share one version cache built with the five-minute TTL.
     */
    public AppVersion getVersionInfo() throws ZalnetiaException {
        return versionCache.getOrLoad(SessionManager::fetchVersionInfo);
    }

    private static AppVersion fetchVersionInfo() throws ZalnetiaException {
        try (AppVersionApi appVersionApi = new AppVersionApi(ApiClientOptions.builder()
                .basePath(ZalnetiaEnv.PLATFORM_VERSION_CHECK_BASE_URL.asString())
                .build(), new NoOpListener(), ZalnetiaClientManager.getConnectionContext())) {
            return appVersionApi.getAppVersion().getData();
        }
    }

    /**
     * Only marks the running keep-alive worker; with no worker it does nothing.
     */
    public void refreshNow() {
        synchronized (lock) {
            if (keepAliveWorker != null) {
                keepAliveWorker.markRefetchNeeded();
            }
        }
    }

    /**
     * The proxy is set on the shared connection context, so it applies to every client built
     * from that context.
     */
    public void applyConfig(ProxyConfig proxyConfig) {
        // An unconfigured proxy config selects a direct connection; host, port, user and password
        // are used only when isConfigured is true.
        ZalnetiaClientManager.getConnectionContext().setProxy(proxyConfig.isConfigured()
                ? new PlatformProxy(proxyConfig.getHost(), proxyConfig.getPort(), proxyConfig.getUser(), proxyConfig.getPassword())
                : PlatformProxy.direct());
    }
}
