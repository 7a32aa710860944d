/*
 * Holds one desktop user session and drives its lifecycle: sign-in by password, verification code
 * or stored remember-me token, then locking, unlocking, logout and shutdown. Login, logout, lock
 * and unlock each run under one shared lock. A completed sign-in initialises the user settings,
 * checks the account's white-label origin, starts the data plane, periodic tasks and analytics,
 * and mounts volumes on a separate thread. It then announces the login on the event bus. After
 * that, most public methods pass straight to the data plane's volume for objects, caches, sync
 * jobs and sources, on-prem nodes, transfer limits and history, while settings changes go through
 * the global ZalnetiaApp.defaultSettings and are saved as private user config where the code says
 * so. Application and updater upgrades are downloaded here too, and the updater patch is applied
 * with a rollback path.
 */
package io.zalnetia;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Range;

import io.zalnetia.client.model.AppVersion;
import io.zalnetia.client.model.AirGapInterval;
import io.zalnetia.client.model.ClientPreLoginWhiteLabel;
import io.zalnetia.client.model.OnPremNode;
import io.zalnetia.client.model.RollbackInfo;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.Volume;
import io.zalnetia.client.model.VolumeNodeType;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.PortConfig;
import io.zalnetia.common.Rebrand;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.JobWarnings;
import io.zalnetia.common.model.events.LockEvent;
import io.zalnetia.common.model.events.LoginEvent;
import io.zalnetia.common.model.events.LogoutEvent;
import io.zalnetia.common.model.events.ServerEventType;
import io.zalnetia.common.model.events.UnlockEvent;
import io.zalnetia.common.model.events.UpdateCompletedEvent;
import io.zalnetia.common.model.events.WorkProgressEvent;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.common.model.object.ObjectPage;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.common.model.object.ObjectVersions;
import io.zalnetia.common.model.object.RestoreResult;
import io.zalnetia.common.model.object.SearchFilter;
import io.zalnetia.common.model.object.StoredObject;
import io.zalnetia.common.model.object.VersionRef;
import io.zalnetia.common.model.privateNode.PrivateNodeError;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCause;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.common.userErrors.UserErrorWithDetail;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.controller.log.ZalnetiaLogManager;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeAccessibilityType;
import io.zalnetia.core.fileSyncTool.JobReportFilter;
import io.zalnetia.core.fileSyncTool.JobRunStatus;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.performance.JobPerformanceReport;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.JobSourceConnectionState;
import io.zalnetia.core.fileSyncTool.source.proxy.JobSourceProxy;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.JobSourceProxySettings;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.UseGlobalSettings;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.UseSpecificSettings;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.TempFileManager;
import io.zalnetia.core.general.exceptions.DetailedException;
import io.zalnetia.core.general.exceptions.FileVersionRestoreException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.exceptions.OtpException;
import io.zalnetia.core.general.exceptions.PathAmbiguousException;
import io.zalnetia.core.general.exceptions.PathNotImmutableException;
import io.zalnetia.core.general.exceptions.ProxyConfigException;
import io.zalnetia.core.general.exceptions.RestoreFailedException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.zalnetia.core.general.onPrem.proxy.OnPremProxySettings;
import io.zalnetia.core.general.onPrem.proxy.UseGlobalProxySettings;
import io.zalnetia.core.general.onPrem.proxy.UseSpecificProxySettings;
import io.zalnetia.core.rocksdb.repository.cache.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig;
import io.zalnetia.core.storageService.cache.CacheState;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.location.CacheDiskLocation;
import io.zalnetia.core.storageService.cache.location.LocalCacheLocation;
import io.zalnetia.core.storageService.cache.location.SmbCacheDiskLocation;
import io.zalnetia.objectStorage.HttpProtocol;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import jnr.posix.util.Platform;

/**
 * The event bus is not a constructor argument, so setEventBus must be called before any login,
 * logout, lock, unlock or upgrade. Each of those publishes through the event bus and would fail
 * with a NullPointerException on a null one.
 */
public class ZalnetiaSession {
    /**
     * Stays null until setEventBus is called; it is neither volatile nor guarded by stateLock.
     */
    private BackendVerticle eventBus;
    /**
     * Set to true by the mounting thread after a successful mount and cleared by logout and
     * shutdown. It is volatile because that thread is not the one that reads it. It is also read
     * as the inverse of the first-mount flag that mount receives.
     */
    private volatile boolean volumesMounted;

    private final SessionManager loginManager;
    private final DataPlane storageController;
    private final SyncController syncController;
    private final AnalyticsPublisher analyticsPublisher;
    private final ConnectionMonitor configStore;
    private final MigrationStatus featureFlags;
    private final ZalnetiaLogManager logManager;
    /**
     * Replaced with a new scheduler on every completed login and set to null by stopPeriodicTasks.
     * It is volatile because shutdown stops it without taking stateLock.
     */
    private volatile PeriodicTaskScheduler periodicTasks;

    /**
     * Monitor for the login, logout, lock and unlock paths. A second sign-in that waits here sees
     * loggedIn already true and returns without starting the data plane again.
     */
    private final Object stateLock;
    private volatile boolean loggedIn;
    /**
     * Set to true after every completed sign-in through finishLogin or loginWithRememberMe, and
     * also after each failed remember-me attempt. isSessionValid returns false while it is true.
     */
    private volatile boolean loginPending;
    private volatile boolean locked;
    /**
     * Together with sessionToken this forms a lazy cache. Once this flag is true, the stored token
     * is not read again, even if the first read returned null.
     */
    private volatile boolean sessionTokenLoaded;
    private volatile String sessionToken;
    /**
     * Cleared at the start of a password login. loginWithRememberMe sets it when a stored token
     * existed but no session came back, or when a restored session failed to complete.
     */
    private volatile boolean rememberMeFailed;

    /**
     * Builds every collaborator and passes this to SyncController.create. The global proxy from
     * settings seeds the connection monitor. The log manager is started at once, so it runs before
     * anyone logs in, and all session flags begin false with no token loaded.
     */
    ZalnetiaSession(final SessionManager loginManager, ZalnetiaSettings settings) {
        // A null loginManager fails here with a NullPointerException rather than at its first use.
        this.loginManager = Objects.requireNonNull(loginManager);
        this.storageController = new DataPlane();
        this.syncController = SyncController.create(this);
        this.analyticsPublisher = new AnalyticsPublisher();
        this.configStore = ConnectionMonitor.create(settings.getGlobalProxy());
        this.featureFlags = new MigrationStatus();
        this.logManager = new ZalnetiaLogManager(settings);
        this.logManager.start();
        this.stateLock = new Object();
        this.loggedIn = false;
        this.loginPending = false;
        this.locked = false;
        this.sessionTokenLoaded = false;
        this.sessionToken = null;
        this.rememberMeFailed = false;
        // Deletes every temp file known to TempFileManager before any session work begins.
        TempFileManager.deleteAllTempFiles();
    }

    public SessionInfo getAccount() {
        return this.loginManager.getSessionInfo();
    }

    public SessionManager getLoginManager() {
        return this.loginManager;
    }

    public BackendVerticle getEventBus() {
        return this.eventBus;
    }

    public MigrationStatus getFeatureFlags() {
        return this.featureFlags;
    }

    public io.zalnetia.controller.log.ZalnetiaLogManager getLogManager() {
        return this.logManager;
    }

    SyncController getSyncController() {
        return this.syncController;
    }

    DataPlane getStorageController() {
        return this.storageController;
    }

    public void setEventBus(BackendVerticle eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Same wait as waitUntilReadyWithCallback, with no callback run between checks.
     */
    public void waitUntilReady(Duration timeout) throws InterruptedException {
        this.waitUntilReadyWithCallback(timeout, null);
    }

    /**
     * The timeout is the pause between checks of ConnectionMonitor.isConnected, not a deadline, so
     * the loop runs until a connection exists however long that takes. With a 2 s pause and a
     * connection that appears at 5 s, the check fails at 0, 2 and 4 s and the callback runs three
     * times. The method returns after the check at 6 s. An interrupt during a sleep ends the wait
     * with InterruptedException.
     */
    public void waitUntilReadyWithCallback(Duration timeout, Runnable onNotReady) throws InterruptedException {
        while (!ConnectionMonitor.isConnected()) {
            if (onNotReady != null) {
                onNotReady.run();
            }
            Thread.sleep(timeout);
        }
    }

    public boolean isVolumesMounted() {
        return this.volumesMounted;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Diagnostics are reported as enabled exactly when the migration status says a migration is
     * needed.
     */
    public boolean isDiagnosticsEnabled() {
        return this.featureFlags.needsMigration();
    }

    public boolean isLoginPending() {
        return this.loginPending;
    }

    /**
     * Reads the refresh token from ZalnetiaClientManager only on the first call. A null result is
     * cached as well, so a token stored later is not seen by this session object. Both fields are
     * written without stateLock, so two concurrent first calls can each perform the read.
     */
    public String getSessionToken() {
        if (!this.sessionTokenLoaded) {
            this.sessionToken = ZalnetiaClientManager.getRefreshToken();
            this.sessionTokenLoaded = true;
        }
        return this.sessionToken;
    }

    private boolean hasSessionToken() {
        return this.getSessionToken() != null;
    }

    /**
     * Returns true only while loginPending is false and a token is held. Both finishLogin and
     * loginWithRememberMe set loginPending to true.
     */
    public boolean isSessionValid() {
        return !this.loginPending && this.hasSessionToken();
    }

    public boolean isRememberMeFailed() {
        return this.rememberMeFailed;
    }

    /**
     * Runs the post-authentication steps in a fixed order. Key pair, settings, white-label check,
     * data plane, periodic tasks, mount, analytics, LoginEvent, then sync. Configuration and
     * data-plane failures are wrapped in DbInitException so callers handle one type. The key pair
     * and white-label checks come before anything storage-side starts, so a rejection there leaves
     * no running data plane, scheduler or mount thread behind.
     */
    private void completeLogin() throws DbInitException, MigrationException, InvalidUserPasswordException {
        var sessionInfo = this.loginManager.getSessionInfo();
        var user = sessionInfo.getUser();
        KeyPair keyPair = ZalnetiaClientManager.getKeyPair();
        // initSession needs the user's key pair, so the login stops here before the settings are
        // touched.
        if (keyPair == null) {
            throw new DbInitException("user key pair is unavailable after login");
        }
        try {
            ZalnetiaApp.defaultSettings.initSession(user.getEmail(), keyPair, this.loginManager.getSessionInfo().getVolumes());
        } catch (ConfigurationException e) {
            throw new DbInitException(e);
        }

        var whiteLabel = this.loginManager.getSessionInfo().getClient().getWhiteLabel();
        // Both values are null when the client has no white label. Rebrand.checkLoginAccount then
        // decides whether an account with no mount point name and no rebrand id is accepted.
        String mountPoint = whiteLabel != null ? whiteLabel.getMountPointName() : null;
        String rebrandId = whiteLabel != null ? whiteLabel.getRebrandId() : null;
        if (rebrandId != null) {
            Loggers.systemLogger.info("[WHITE LABEL] User {} has rebrand ID {}", user.getEmail(), rebrandId);
        } else {
            Loggers.systemLogger.info("[WHITE LABEL] User {} has no rebrand ID", user.getEmail());
        }
        // A rejected origin is reported as a bad password. The data plane, periodic tasks and
        // mounts have not been started yet at this point.
        if (!Rebrand.checkLoginAccount(mountPoint, rebrandId)) {
            throw new InvalidUserPasswordException("Bad login account origin");
        }

        try {
            this.storageController.startDataPlane(ZalnetiaApp.defaultSettings);
        } catch (DataPlaneInitException | ConfigurationException e) {
            throw new DbInitException(e);
        }
        // The scheduler is built on the volume that startDataPlane just created, so it must come
        // after that call.
        this.periodicTasks = new PeriodicTaskScheduler(this.storageController.getVolume());
        this.periodicTasks.start();
        // mountVolumes only starts a thread and returns at once. volumesMounted flips later, so
        // LoginEvent below can reach clients while volumes are still mounting.
        this.mountVolumes(new MountPhaseEmitter(this.eventBus));
        this.analyticsPublisher.start(this.storageController.getVolume(), this.eventBus);
        this.eventBus.publishToAllClients(new LoginEvent());
        // Sync is enabled last, after storage, mounting, analytics and the login event have all
        // been set in motion.
        this.syncController.setEnabled(true);
    }

    /**
     * Password sign-in with no verification code; the three-argument form receives null for it.
     */
    public void login(String username, String password) throws InvalidUserPasswordException, WrappedCredentialsException, ZalnetiaException, ProtocolVersionException, DbInitException, MigrationException {
        this.login(username, password, null);
    }

    /**
     * The whole sign-in runs under stateLock. When already logged in, it returns without checking
     * the credentials at all. Clearing rememberMeFailed first means an earlier failed remember-me
     * attempt stops showing once the user signs in by hand. An exception from loginManager.login
     * leaves every session flag unchanged, because finishLogin is never reached.
     */
    public void login(String username, String password, String verificationCode) throws InvalidUserPasswordException, WrappedCredentialsException, ZalnetiaException, ProtocolVersionException, DbInitException, MigrationException {
        synchronized (this.stateLock) {
            if (this.isLoggedIn()) {
                return;
            }
            this.rememberMeFailed = false;
            this.loginManager.login(username, password, verificationCode);
            this.finishLogin();
        }
    }

    /**
     * Wraps completeLogin. On any of its three failure types, the login manager's session is
     * cleared and the same exception is rethrown, so loggedIn stays false. The flags are set only
     * after success. locked is taken from the saved settings, so a session saved as locked comes
     * back locked even after a fresh sign-in.
     */
    private void finishLogin() throws DbInitException, MigrationException, InvalidUserPasswordException {
        try {
            this.completeLogin();
            // The same message goes to both the system logger and the user-facing logger.
            Loggers.systemLogger.info("User '{}' has logged in.", this.getAccount().getUser().getEmail());
            Loggers.userLogger.info("User '{}' has logged in.", this.getAccount().getUser().getEmail());
        } catch (DbInitException | MigrationException | InvalidUserPasswordException e) {
            this.loginManager.clearSession();
            throw e;
        }
        this.loggedIn = true;
        this.loginPending = true;
        this.locked = ZalnetiaApp.defaultSettings.isSessionLocked();
    }

    /**
     * Unlike the password login, this also returns without doing anything while the session is
     * locked. It does not clear rememberMeFailed.
     */
    public void loginWithSecret(String username, String password, String verificationId, String verificationCode, boolean rememberMe) throws InvalidUserPasswordException, WrappedCredentialsException, ZalnetiaException, ProtocolVersionException, DbInitException, MigrationException {
        synchronized (this.stateLock) {
            if (this.isLoggedIn() || this.isLocked()) {
                return;
            }
            this.loginManager.loginWithVerificationCode(username, password, verificationId, verificationCode, rememberMe);
            this.finishLogin();
        }
    }

    /**
     * The retry count, delay and callback are passed unchanged to restoreSession. Returns true
     * when already logged in or when the restored session completes, and false otherwise. Apart
     * from the early return, each path sets loginPending to true.
     */
    public boolean loginWithRememberMe(int maxAttempts, Duration delay, Runnable retryCallback) throws InterruptedException {
        synchronized (this.stateLock) {
            if (this.isLoggedIn()) {
                return true;
            }
            // Captured before restoreSession so the outcome can tell "nothing to try" from "a
            // token was tried and failed". With no stored token, a failed restore leaves
            // rememberMeFailed false; with a stored token that does not restore a session, it
            // becomes true.
            boolean hadSessionToken = this.hasSessionToken();
            this.loginManager.restoreSession(maxAttempts, delay, retryCallback);
            // Missing session info after restoreSession is treated as a failed restore, and
            // completeLogin is never attempted.
            if (this.loginManager.getSessionInfo() == null) {
                this.rememberMeFailed = hadSessionToken;
                this.loginPending = true;
                return false;
            }
            // Unlike finishLogin, a completeLogin failure here is logged and swallowed. The
            // session is cleared and the caller only sees false.
            try {
                this.completeLogin();
                Loggers.systemLogger.info("User '{}' has logged in via remember-me.", this.getAccount().getUser().getEmail());
                Loggers.userLogger.info("User '{}' has logged in via remember-me.", this.getAccount().getUser().getEmail());
                this.loggedIn = true;
                this.loginPending = true;
                this.locked = ZalnetiaApp.defaultSettings.isSessionLocked();
                return true;
            } catch (DbInitException | MigrationException | InvalidUserPasswordException e) {
                Loggers.systemLogger.error("Remember-me login failed", e);
                this.rememberMeFailed = true;
                this.loginPending = true;
                this.loginManager.clearSession();
                return false;
            }
        }
    }

    /**
     * Always false on platforms other than Windows and Linux. On those two, sync must be available
     * and MountDriver must report support.
     */
    public boolean supportsVolumeMount() {
        return (Platform.IS_WINDOWS || Platform.IS_LINUX)
                && (this.isSyncAvailable() && MountDriver.isSupported());
    }

    public boolean isSyncAvailable() {
        return this.syncController.isAvailable();
    }

    public void logout() {
        this.logoutWithForce(false);
    }

    /**
     * Does nothing when not logged in. A locked session is only torn down when force is true.
     * Credentials are cleared first, and periodic tasks stop before the data plane whose volume
     * they were built on. The global defaultSettings is then replaced by a new
     * ZalnetiaSettings(false), so later reads of ZalnetiaApp.defaultSettings see the new object,
     * while references taken earlier still point to the old one.
     */
    public void logoutWithForce(boolean force) {
        synchronized (this.stateLock) {
            if (!this.isLoggedIn()) {
                return;
            }
            if (!force && this.isLocked()) {
                return;
            }
            if (force) {
                Loggers.systemLogger.warn("Deployment was forced to log out");
            }
            this.loginManager.clearSession();
            // The scheduler runs on the data plane's volume, so it is stopped before that data
            // plane.
            this.stopPeriodicTasks();
            this.storageController.stopDataPlane();
            this.analyticsPublisher.stop();
            this.volumesMounted = false;
            this.eventBus.publishToAllClients(new LogoutEvent());
            this.syncController.setEnabled(false);
            ZalnetiaApp.defaultSettings = new ZalnetiaSettings(false);
            this.loggedIn = false;
            // Logout always leaves the session unlocked, so the next sign-in takes the lock state
            // from the fresh settings object.
            this.locked = false;
            // Fires the same session-end hook that lockSession fires.
            ClientEventHooks.getInstance().onSessionEnd();
        }
    }

    /**
     * Called on application exit. It takes no stateLock, publishes no LogoutEvent and does not
     * clear the login session. Instead it stops the login manager's workers, resets the sync
     * controller, and shuts down the connection monitor and log manager, which logout leaves
     * running.
     */
    void shutdown() {
        this.loginManager.stopWorkers();
        this.stopPeriodicTasks();
        this.storageController.stopDataPlane();
        this.analyticsPublisher.stop();
        this.volumesMounted = false;
        this.syncController.reset();
        this.configStore.shutdown();
        this.logManager.stop();
    }

    /**
     * Moves the scheduler into a local and sets the field to null before stopping it. A later
     * call, such as shutdown after logout, then finds null and does nothing.
     */
    private void stopPeriodicTasks() {
        PeriodicTaskScheduler tasks = this.periodicTasks;
        this.periodicTasks = null;
        if (tasks != null) {
            tasks.stop();
        }
    }

    /**
     * Does not check loggedIn. Sync is paused rather than disabled, and the lock is persisted in
     * the settings, which is where finishLogin and loginWithRememberMe read it on the next
     * sign-in.
     */
    public void lockSession() {
        synchronized (this.stateLock) {
            this.locked = true;
            this.eventBus.publishToAllClients(new LockEvent());
            this.syncController.setPaused(true);
            ZalnetiaApp.defaultSettings.setSessionLocked(true);
            ClientEventHooks.getInstance().onSessionEnd();
        }
    }

    /**
     * The password is turned into a token by fetchToken and compared with the stored deployment
     * id. The comparison is MessageDigest.isEqual over the UTF-8 bytes, whose run time does not
     * depend on where the arrays first differ. fetchToken runs before the stored value is checked
     * for null. A missing stored value raises WrappedCredentialsException, and a null or different
     * token raises InvalidUserPasswordException; both leave the session locked.
     */
    public void unlockWithPassword(String password) throws InvalidUserPasswordException, WrappedCredentialsException, ZalnetiaException {
        synchronized (this.stateLock) {
            String storedDeploymentId = ZalnetiaClientManager.getDeploymentId();
            String deploymentIdFromPassword = ZalnetiaClientManager.fetchToken(password);
            if (storedDeploymentId == null) {
                throw new WrappedCredentialsException(new IllegalStateException("No stored secure password hash found"));
            }
            if (deploymentIdFromPassword == null || !MessageDigest.isEqual(storedDeploymentId.getBytes(StandardCharsets.UTF_8), deploymentIdFromPassword.getBytes(StandardCharsets.UTF_8))) {
                throw new InvalidUserPasswordException("Password does not match");
            }
            // Reverses lockSession in the same order: flag, event, sync resumed, lock persisted as
            // false, then the session-start hook.
            this.locked = false;
            this.eventBus.publishToAllClients(new UnlockEvent());
            this.syncController.setPaused(false);
            ZalnetiaApp.defaultSettings.setSessionLocked(false);
            ClientEventHooks.getInstance().onSessionStart();
        }
    }

    /**
     * Runs the mount on a new thread named MountingThread, so the login path does not wait for it.
     * The session info is read once at call time, and the thread uses that reference.
     */
    private void mountVolumes(OperationObserver observer) {
        var sessionInfo = this.loginManager.getSessionInfo();
        var task = new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.begin();
                }
                try {
                    // The third argument is true only while no mount has yet succeeded in this
                    // session, because volumesMounted is still false. The fourth passes whether a
                    // migration is needed.
                    ZalnetiaSession.this.storageController.getVolume().mount(sessionInfo, observer, !ZalnetiaSession.this.volumesMounted, ZalnetiaSession.this.featureFlags.needsMigration());
                    ZalnetiaSession.this.volumesMounted = true;
                    ClientEventHooks.getInstance().onSessionStart();
                } catch (MigrationException e) {
                    if (observer != null) {
                        observer.abort();
                    }
                } catch (RetryException | NotContainerException | JsonProcessingException | DbInitException | BareException | MountFailedException e) {
                    if (observer != null) {
                        observer.abort();
                    }
                    Loggers.systemLogger.error("ERROR WHILE SETTING VOLUME", e);
                } catch (RuntimeException | Error e) {
                    Loggers.systemLogger.error("!!! FATAL ERROR WHILE SETTING VOLUME !!!", e);
                    if (observer != null) {
                        observer.abort();
                    }
                    throw e;
                }
                // Reached after a successful mount and after each caught checked failure, so the
                // login manager publishes the volume whether or not mounting worked.
                ZalnetiaSession.this.loginManager.publishEvent(ZalnetiaSession.this.storageController.getVolume());
            }
        };
        new Thread(task, "MountingThread").start();
    }

    /**
     * This and the delegating methods that follow read from the volume held by the data plane.
     * completeLogin starts that data plane and logoutWithForce and shutdown stop it.
     */
    public List<Volume> listVolumeNodes() {
        return this.storageController.getVolume().listVolumes();
    }

    public Volume getVolumeNode(String volumeId) {
        return this.storageController.getVolume().getVolume(volumeId);
    }

    public Volume getVolumeNodeById(String volumeId) {
        return this.storageController.getVolume().getVolumeById(volumeId);
    }

    public String getVolumeNodeName(String volumeId) {
        return this.storageController.getVolume().getVolumeName(volumeId);
    }

    public Map<String, String> getVolumeProperties() {
        return this.storageController.getVolume().getVolumeProperties();
    }

    public AnalyticsBackend getVolumeSettings() {
        return this.storageController.getVolume().getAnalyticsBackend();
    }

    public AnalyticsService getVolumeStats() {
        return this.storageController.getVolume().getAnalyticsService();
    }

    public boolean hasVolume(String name) {
        return this.storageController.getVolume().hasVolume(name);
    }

    public ObjectPage getObject(ObjectListQuery query) throws InternalErrorException, NotContainerException, OperationNotAllowedException {
        return this.storageController.getVolume().getObject(query);
    }

    public StoredObject getObjectInfo(String objectId) throws InternalErrorException, InconsistentVolumeListException, OperationNotAllowedException {
        return this.storageController.getVolume().getObjectInfo(objectId);
    }

    public ObjectPage openObject(ObjectListQuery query) throws InternalErrorException, NotContainerException, OperationNotAllowedException, PathAmbiguousException {
        return this.storageController.getVolume().openObject(query);
    }

    public StoredObject getObjectInfoForPath(String path) throws InternalErrorException, InconsistentVolumeListException, OperationNotAllowedException {
        return this.storageController.getVolume().getObjectInfoForPath(path);
    }

    public RestoreResult createObjectEntry(SearchFilter filter) throws InternalErrorException, RestoreFailedException, OutdatedMetadataError, OperationNotAllowedException, PathAmbiguousException {
        return this.storageController.getVolume().createObjectEntry(filter);
    }

    public void updateObject(VersionRef versionRef) throws OperationNotAllowedException, InternalErrorException, StorageLimitExceededException, NoInternetException, OutdatedMetadataError, FileVersionRestoreException {
        this.storageController.getVolume().updateObject(versionRef);
    }

    public void removeObject(ObjectVersions request) throws InternalErrorException, OperationNotAllowedException {
        this.storageController.getVolume().removeObject(request);
    }

    public ErrorDetails getObjectRecord(ObjectVersions request) throws InternalErrorException, OtpException, OperationNotAllowedException {
        return this.storageController.getVolume().getObjectRecord(request);
    }

    public void putObjectMetadata(ObjectPermissionEntry entry) throws InternalErrorException, OperationNotAllowedException, DetailedException, OtpException {
        this.storageController.getVolume().putObjectMetadata(entry);
    }

    public ErrorDetails getObjectRecordById(String id) throws InternalErrorException, OperationNotAllowedException, OtpException, PathNotImmutableException {
        return this.storageController.getVolume().getObjectRecordById(id);
    }

    public Optional<ClientPreLoginWhiteLabel> findCurrentAccountInfo() throws ZalnetiaException {
        return this.loginManager.getRebrandInfo();
    }

    /**
     * The provider is URL-encoded so characters such as a slash or question mark cannot change the
     * path or query. For the provider "my provider", the result is the platform root followed by
     * "/sso/my+provider?app=desktop&port=" and the backend port number.
     */
    public String buildSsoUrl(String provider) {
        String encodedProvider = URLEncoder.encode(provider, StandardCharsets.UTF_8);
        return ZalnetiaEnv.PLATFORM_ROOT_URL.asString() + "/sso/" + encodedProvider + "?app=desktop&port=" + PortConfig.getBackendPort();
    }

    public boolean isStoredAccount(String email) throws ZalnetiaException {
        return this.loginManager.isEmailRegistered(email);
    }

    public boolean verifyAccount(String email) throws ZalnetiaException {
        return this.loginManager.checkPublicAvailability(email);
    }

    public AppVersion getPlatformAccountInfo() throws ZalnetiaException {
        return this.loginManager.getVersionInfo();
    }

    /**
     * Calls closeBridgeClients on the event bus and nothing else.
     */
    public void startEvents() {
        this.eventBus.closeBridgeClients();
    }

    /**
     * Start the local volumes
     */
    public void startVolumes() throws MountFailedException {
        try {
            this.storageController.startFileSystem();
        } catch (UserFacingException e) {
            // String.valueOf turns a missing mount point into the text "null" instead of throwing
            // while the error is built.
            throw new MountFailedException(String.valueOf(ZalnetiaApp.defaultSettings.getMountPoint()), e);
        }
    }

    /**
     * Stop the local volumes
     */
    public void stopVolumes() {
        this.storageController.stopFileSystem();
    }

    /**
     * Start the s3 server
     */
    public void restartVolumes() throws MountFailedException {
        try {
            // Failures from the S3 start are wrapped the same way as in startVolumes, with the
            // mount point in the message.
            this.storageController.startS3();
        } catch (UserFacingException e) {
            throw new MountFailedException(String.valueOf(ZalnetiaApp.defaultSettings.getMountPoint()), e);
        }
    }

    /**
     * Stop the s3 server
     */
    public void pauseVolumes() {
        this.storageController.stopS3();
    }

    /**
     * Reports whether the file system is running; the S3 server state is not consulted.
     */
    public boolean areVolumesRunning() {
        return this.storageController.isFileSystemRunning();
    }

    /**
     * All settings are passed in one call. Three failure types are translated for the caller. A
     * UserFacingException becomes MountException2 with its type and detail. A stopped file system
     * becomes MountFailedException naming the mount point. An unknown volume becomes
     * AccessibilityException naming the volume.
     */
    public void configureVolume(String volumeName, boolean preprocess, boolean cache, boolean readOnly, boolean trash, boolean cloudStorage, boolean shareWithCollaborators, Map<String, List<AirGapInterval>> mapping, VolumeAccessibilityType entityType) throws MountFailedException, MountException2, AccessibilityException {
        try {
            this.storageController.updateAccessibility(volumeName, preprocess, cache, readOnly, trash, cloudStorage, shareWithCollaborators, mapping, entityType);
        } catch (UserFacingException e) {
            throw new MountException2(e.getType(), e.getDetail());
        } catch (FileSystemNotRunningException e) {
            throw new MountFailedException(String.valueOf(ZalnetiaApp.defaultSettings.getMountPoint()), e);
        } catch (VolumeNotFoundException e) {
            throw new AccessibilityException(volumeName);
        }
    }

    public Map<String, String> getVolumeConfig(String volumeName) {
        return this.storageController.getVolume().getVolumeConfig(volumeName);
    }

    public void setSyncList(List<String> peerIds) {
        this.storageController.getVolume().setSyncList(peerIds);
    }

    public void setSyncListWithPaths(List<String> sourcePeerIds, String uploadSourcePath, String downloadSourcePath) {
        this.storageController.getVolume().setSyncListWithPaths(sourcePeerIds, uploadSourcePath, downloadSourcePath);
    }

    public void resetVolumes() {
        this.storageController.getVolume().resetVolumes();
    }

    public void setVolumeAccessibility(String volumeId, VolumeAccessibilityType type) throws OtpException, AccessibilityException, DetailedException {
        this.storageController.getVolume().setVolumeAccessibility(volumeId, type);
    }

    public void setVolumeNodePermissions(String volumeId, Map<String, List<AirGapInterval>> permissions, VolumeAccessibilityType type) throws OtpException, AccessibilityException, DetailedException {
        this.storageController.getVolume().setVolumeNodePermissions(volumeId, permissions, type);
    }

    public CacheInstance getCacheEntry(String instanceId) {
        return this.storageController.getVolume().getCacheEntry(instanceId);
    }

    public List<CacheInstance> listCacheEntries() {
        return this.storageController.getVolume().listCacheEntries();
    }

    public long getCacheSize(CacheInstance instance) {
        return this.storageController.getVolume().getCacheSize(instance);
    }

    /**
     * The live volume is changed first. If it rejects the size, the exception leaves the saved
     * capacity and config file untouched. On success, the capacity for that instance id is
     * persisted and saved.
     */
    public void setCacheSize(CacheInstance instance, long size) throws UserErrorWithDetail {
        var settings = ZalnetiaApp.defaultSettings;
        this.storageController.getVolume().setCacheSize(instance, size);
        settings.setCacheDiskCapacity(instance.getId(), size);
        settings.savePrivateUserConfig();
    }

    /**
     * Changing the location also marks the instance ACTIVE in the saved settings before the config
     * is written.
     */
    public void setCacheLocation(CacheInstance instance, CacheDiskLocation location) {
        var settings = ZalnetiaApp.defaultSettings;
        this.storageController.getVolume().setCacheLocation(instance, location);
        settings.setCacheDiskLocation(instance.getId(), location);
        settings.setCacheDiskState(instance.getId(), CacheState.ACTIVE);
        settings.savePrivateUserConfig();
    }

    /**
     * The free space at the location is read here and passed alongside the requested size. An
     * instance that comes back evicting is saved as DISCONNECTED, and any other as ACTIVE. The
     * location is registered with the volume only after the config has been saved.
     */
    public CacheInstance createCacheEntry(CacheDiskLocation location, long size) throws UserErrorWithDetail {
        var settings = ZalnetiaApp.defaultSettings;
        var volume = this.storageController.getVolume();
        var instance = volume.createCacheEntry(location, size, volume.getUsableSpace(location));
        var state = instance.isEvicting() ? CacheState.DISCONNECTED : CacheState.ACTIVE;
        settings.addCacheDisk(instance.getId(), instance.getLocation(), state, instance.getLimit());
        settings.savePrivateUserConfig();
        volume.registerLocation(location);
        return instance;
    }

    /**
     * The mount point and the keys of getVolumeProperties are passed with the path.
     * createIfMissing lets the folder be created when it does not exist.
     */
    public CacheDiskLocation createCacheLocationFromPath(Path input, boolean createIfMissing) throws UserErrorWithDetail {
        var settings = ZalnetiaApp.defaultSettings;
        return this.storageController.getVolume().createLocationFromPath(input, settings.getMountPoint(), this.getVolumeProperties().keySet(), createIfMissing);
    }

    public CacheDiskLocation createCacheLocation(String sshHost, String sshPort, String user, String keyData, String knownHosts, String cacheName) throws UserErrorWithDetail {
        return this.storageController.getVolume().createCacheLocation(sshHost, sshPort, user, keyData, knownHosts, cacheName);
    }

    /**
     * Same inputs as createCacheLocationFromPath, with no option to create the folder.
     */
    public CacheDiskLocation createCacheLocationDefault(Path input) throws UserErrorWithDetail {
        var settings = ZalnetiaApp.defaultSettings;
        return this.storageController.getVolume().createDefaultLocation(input, settings.getMountPoint(), this.getVolumeProperties().keySet());
    }

    public CacheDiskLocation findCacheLocation(String sshHost, String sshPort, String user, String keyData, String knownHosts, String cacheName) throws UserErrorWithDetail {
        return this.storageController.getVolume().findCacheLocation(sshHost, sshPort, user, keyData, knownHosts, cacheName);
    }

    public CacheStatistics getCacheStatistics() {
        return this.storageController.getVolume().getCacheStatistics();
    }

    public List<BlockMetadata> listCacheRepositories() {
        return this.storageController.getVolume().listCacheRepositories();
    }

    public void clearCache() {
        this.storageController.getVolume().clearCache();
    }

    public void setCacheLimit(CacheDiskLocation location, long limit, boolean forceUpdate) throws UserErrorWithDetail {
        // The third argument to the volume's setCacheLimit is always null here.
        this.storageController.getVolume().setCacheLimit(location, limit, null, forceUpdate);
    }

    public void deleteCacheLocation(CacheDiskLocation location) throws IOException {
        this.storageController.getVolume().deleteCacheLocation(location);
    }

    public boolean hasCacheLocation(CacheDiskLocation location) {
        return this.storageController.getVolume().hasCacheLocation(location);
    }

    public void addCacheLocationConfig(SmbCacheDiskLocation location) throws UserErrorWithDetail {
        this.storageController.getVolume().addCacheLocationConfig(location);
    }

    public void removeCacheLocationConfig(SmbCacheDiskLocation location) {
        this.storageController.getVolume().removeCacheLocationConfig(location);
    }

    public void syncCacheLocation(CacheDiskLocation location) throws UserErrorWithDetail {
        this.storageController.getVolume().syncCacheLocation(location);
    }

    /**
     * Removing the last cache location has two special cases, and both apply only when the
     * instance is available. A local location sitting directly in the session's local directory
     * cannot be removed and raises CACHE_CANNOT_REMOVE_DEFAULT. If the instance is that last
     * location, a new default entry is created first, so a cache always remains.
     */
    public void removeCacheEntry(CacheInstance instance) throws UserErrorWithDetail {
        var settings = ZalnetiaApp.defaultSettings;
        var volume = this.storageController.getVolume();
        var cacheInstances = this.storageController.getVolume().listCacheLocations();
        // Counts cache locations, not cache instances; exactly one means the instance may be the
        // last.
        boolean isLastCacheEntry = cacheInstances.size() == 1;
        if (isLastCacheEntry && instance.isAvailable()) {
            var lastInstance = cacheInstances.getFirst().getLocation();
            var defaultDir = AppDirs.getSessionLocalDir();
            // The pattern binds the location as LocalCacheLocation only when it is one. Any other
            // location type skips this check.
            if (lastInstance instanceof LocalCacheLocation local && local.getFolder().getParent().equals(defaultDir)) {
                throw new UserErrorWithDetail(UserErrorType.CACHE_CANNOT_REMOVE_DEFAULT, instance.getPath());
            }
            // For example, with one location at a folder the user chose and that instance being
            // removed, a location under the session local directory is created with
            // createIfMissing and size -1L. The chosen folder is removed afterwards.
            if (lastInstance.getPathString().equals(instance.getPath())) {
                this.createCacheEntry(this.createCacheLocationFromPath(defaultDir, true), -1L);
            }
        }
        // Both removeCacheInstance overloads are called on the same volume, the second with a null
        // second argument.
        this.storageController.getVolume().removeCacheInstance(instance);
        volume.removeCacheInstance(instance, null);
        // The saved entry is kept and marked REMOVED rather than deleted from the settings.
        settings.setCacheDiskState(instance.getId(), CacheState.REMOVED);
        settings.savePrivateUserConfig();
    }

    public X509Certificate getCertificate(String name) throws IOException {
        return OnPremNodes.getNodeStore().getCertificate(name);
    }

    public Enumeration<String> listCertificateAliases() throws KeyStoreException {
        return OnPremNodes.getNodeStore().getAliases();
    }

    /**
     * Certificates live in the on-prem node store. The private user config is saved after each
     * change so it is written out at once.
     */
    public void storeCertificate(String name, X509Certificate certificate) throws UserErrorWithCause {
        OnPremNodes.getNodeStore().setCertificate(name, certificate);
        ZalnetiaApp.defaultSettings.savePrivateUserConfig();
    }

    public void deleteCertificate(String name) throws UserErrorWithCause {
        OnPremNodes.getNodeStore().removeCertificate(name);
        ZalnetiaApp.defaultSettings.savePrivateUserConfig();
    }

    public boolean isSyncActive() {
        return this.storageController.getVolume().isSyncActive();
    }

    /**
     * The sync-job methods below pass names, filters and job configs straight to the volume with
     * no session-state checks.
     */
    public List<JobConfig> listSyncJobs() {
        return this.storageController.getVolume().listSyncJobs();
    }

    public JobConfig getSyncJob(String jobName) {
        return this.storageController.getVolume().getSyncJob(jobName);
    }

    public Optional<JobContext> findSyncJob(String jobName) {
        return this.storageController.getVolume().findSyncJob(jobName);
    }

    public List<JobReport> listSyncJobsByFilter(JobReportFilter filter) {
        return this.storageController.getVolume().listSyncJobsByFilter(filter);
    }

    public JobReport findSyncJobByName(String jobName) {
        return this.storageController.getVolume().findSyncJobByName(jobName);
    }

    public JobReport findSyncJobById(String jobId) {
        return this.storageController.getVolume().findSyncJobById(jobId);
    }

    public JobRunStatus getSyncJobState(JobConfig job) {
        return this.storageController.getVolume().getSyncJobState(job);
    }

    public JobReport getSyncJobStatus(JobConfig job) {
        return this.storageController.getVolume().getSyncJobStatus(job);
    }

    public Optional<JobPerformanceReport> getSyncJobPerformance(JobConfig job) {
        return this.storageController.getVolume().getSyncJobPerformance(job);
    }

    public void pauseSyncJob(String jobName) {
        this.storageController.getVolume().pauseSyncJob(jobName);
    }

    public void resumeSyncJob(String jobName) {
        this.storageController.getVolume().resumeSyncJob(jobName);
    }

    public void cancelSyncJob(String jobName) {
        this.storageController.getVolume().cancelSyncJob(jobName);
    }

    public void deleteSyncJob(String jobName) {
        this.storageController.getVolume().deleteSyncJob(jobName);
    }

    public void removeSyncJob(String jobName) {
        this.storageController.getVolume().removeSyncJob(jobName);
    }

    public JobWarnings createSyncJobWithPaths(String jobName, String schedule, JobSource compatibilitySource, JobSourceConfig source, String overlapPolicy, FlagSet flags, JobSchedule scheduleSettings, List<JobRule> rules) throws FileSyncException {
        return this.storageController.getVolume().createSyncJobWithPaths(jobName, schedule, compatibilitySource, source, overlapPolicy, flags, scheduleSettings, rules);
    }

    public JobConfig createSyncJob(String jobName, JobSource compatibilitySource, JobSourceConfig source, String overlapPolicy, FlagSet flags, JobSchedule schedule, List<JobRule> rules) throws FileSyncException {
        return this.storageController.getVolume().createSyncJob(jobName, compatibilitySource, source, overlapPolicy, flags, schedule, rules);
    }

    public JobConfig updateSyncJob(String jobName, String requestId, JobSource compatibilitySource, JobSourceConfig source, String overlapPolicy, FlagSet flags, JobSchedule schedule, List<JobRule> rules) throws FileSyncException {
        return this.storageController.getVolume().updateSyncJob(jobName, requestId, compatibilitySource, source, overlapPolicy, flags, schedule, rules);
    }

    public List<JobSource> listSyncSources() {
        return this.storageController.getVolume().listSyncSources();
    }

    /**
     * The local named volume actually holds the global settings. The source is registered with the
     * live volume before any proxy choice is made, so a null choice still registers it.
     */
    public void setSyncSourceProxy(JobSource source, JobSourceProxySettings settings) {
        var volume = ZalnetiaApp.defaultSettings;
        this.storageController.getVolume().registerSyncSource(source);
        // The switch has no default, so the compiler requires these cases to cover every permitted
        // subtype of JobSourceProxySettings. The null case does nothing.
        switch (settings) {
            case null -> {
            }
            case UseGlobalSettings useGlobalSettings -> {
                // The live source proxy is updated only when setJobSourceProxy returns true; a
                // null config is passed for global settings.
                if (volume.setJobSourceProxy(source.getId(), useGlobalSettings)) {
                    this.storageController.getVolume().updateSyncSourceProxy(source.getId(), (ProxyConfig) null);
                }
            }
            case UseSpecificSettings useSpecificSettings -> {
                if (volume.setJobSourceProxy(source.getId(), useSpecificSettings)) {
                    // A source with its own settings gets that configuration pushed to the live
                    // volume.
                    this.storageController.getVolume().updateSyncSourceProxy(source.getId(), useSpecificSettings.getConfig());
                }
            }
        }
    }

    /**
     * Try-with-resources closes the test session after the location is resolved, or when resolving
     * throws.
     */
    public StorageUrl testSyncSource(JobSource source, JobSourceConfig sourceConfig) throws FileSyncException {
        try (var session = source.createSession(this.storageController.getVolume())) {
            return source.resolveLocation(this.storageController.getVolume(), session, sourceConfig);
        }
    }

    public JobSourceConnectionState getSyncSourceState(JobSource source) {
        return this.storageController.getVolume().getSyncSourceState(source);
    }

    /**
     * Temporary settings take precedence. The stored settings for the source are looked up only
     * when the temporary ones are null, because the supplier runs lazily.
     */
    public void connectSyncSource(JobSource source, JobSourceProxySettings tempProxySettings) throws FileSyncException {
        var settings = ZalnetiaApp.defaultSettings;
        var proxyConfig = Objects.requireNonNullElseGet(tempProxySettings, () -> this.getSourceProxySettings(source.getId()));
        var proxy = JobSourceProxy.create(proxyConfig, settings.getGlobalProxy().getTransport());
        // The proxy is built once before the session opens, and the supplier passed in returns
        // that same instance on every call. The session is closed after configureSession,
        // including when it throws.
        try (var session = source.openSession(new SessionOption.ProxySessionOption(() -> proxy))) {
            source.configureSession(session);
        }
    }

    public Optional<JobSource> findSyncSource(String sourceId) {
        return this.storageController.getVolume().findSyncSource(sourceId);
    }

    public void removeSyncSource(JobSource source) throws FileSyncException {
        this.storageController.getVolume().removeSyncSource(source);
    }

    public JobSourceProxySettings getSourceProxySettings(String sourceId) {
        return ZalnetiaApp.defaultSettings.getJobSourceProxy(sourceId);
    }

    public List<OnPremNode> listPrivateNodes() {
        return this.storageController.getVolume().listPrivateNodes();
    }

    /**
     * Searches the listed private nodes for a matching provider id and throws a 400 API error when
     * none matches. Otherwise it combines the stored node config from OnPremNodes.getNode with the
     * listed model.
     */
    public CoreOnPremNode getPrivateNode(String nodeId) {
        var apiModel = this.listPrivateNodes().stream().filter(n -> n.getProviderId().equals(nodeId)).findAny().orElse(null);
        if (apiModel == null) {
            throw ApiError.newSimpleException(400, "Private node id not found '%s'", nodeId);
        }
        var config = OnPremNodes.getNode(nodeId);
        return new CoreOnPremNode(config, apiModel);
    }

    public OnPremProxySettings getOnPremProxySettings(String nodeId) {
        return ZalnetiaApp.defaultSettings.getOnPremProxy(nodeId);
    }

    /**
     * Returns what OnPremNodes.getNodeErrorLog gives for the node id.
     */
    public String getPrivateNodeAddress(String nodeId) {
        return OnPremNodes.getNodeErrorLog(nodeId);
    }

    /**
     * Asks the login manager to refresh at once.
     */
    public void cleanupAccount() {
        this.loginManager.refreshNow();
    }

    /**
     * Checks whether another on-prem peer with the same type, node and provider
     * shares a volume with the given peer.
     *
     * @return true if any volume of such a peer has the same cloud id as a volume of the given peer
     */
    public boolean hasSharedVolume(String peerId, String cloudId, String type, String peerIdShared) {
        // Collects the keys of on-prem node configs other than peerId whose bucket (domain) equals
        // type, region (location) equals peerIdShared and endpoint equals cloudId.
        var sharedWithPeer = FileSystemCore.instance.getVolumeConfigs().entrySet().stream().filter(e ->
                !e.getKey().equals(peerId)
                        && e.getValue().getDomain().equals(type)
                        && e.getValue().getLocation().equals(peerIdShared)
                        && e.getValue().getEndpoint().equals(cloudId)
        ).map(Map.Entry::getKey).toList();
        // The given peer's volumes are collected once and reused for every candidate peer.
        var ownVolumes = this.getOnPremNodes(peerId);
        // Stops at the first volume whose namespace id matches one of the peer's own. For example,
        // if the peer's volumes have namespaces n1 and n2 and a candidate peer has a volume in n2,
        // the result is true. With no matching candidate, the result is false.
        for (var v : sharedWithPeer) {
            var candidate = this.getOnPremNodes(v);
            for (var volume : candidate) {
                boolean match = ownVolumes.stream().anyMatch(own -> own.getNamespaceId().equals(volume.getNamespaceId()));
                if (match) return true;
            }
        }
        return false;
    }

    /**
     * Lists the volumes tied to an on-prem peer, in listing order. A volume qualifies when one of
     * its nodes is ON_PREM with that provider id, or when it has a node migration whose target
     * node is ON_PREM with that provider id.
     */
    private List<Volume> getOnPremNodes(String peerId) {
        String onPremType = VolumeNodeType.ON_PREM.toString();
        var out = new LinkedList<Volume>();
        for (var volume : this.listVolumeNodes()) {
            var andNodes = volume.getNodes().stream().anyMatch(n -> n.getType().equals(onPremType) && n.getProviderId().equals(peerId));
            if (andNodes) {
                out.add(volume);
            } else if (volume.getNodeMigration() != null) {
                var migration = volume.getNodeMigration().getNode();
                if (migration.getType().equals(onPremType) && migration.getProviderId().equals(peerId)) {
                    out.add(volume);
                }
            }
        }
        return out;
    }

    /**
     * The peer's current volumes are handed to OnPremNodes.addNode with the settings and all node
     * parameters. Each returned id is wrapped as a PrivateNodeError with the category "general".
     */
    public List<PrivateNodeError> createOnPremNodes(String peerId, String type, String cloudId, String externalDomain, String internalAddress, HttpProtocol protocol, boolean privateEndpoint, boolean rootMatch, String coercedHostname, String nodeId, OnPremProxySettings proxySettings) throws UserErrorWithCauseAndDetail {
        var volumes = this.getOnPremNodes(peerId);
        var proposal = OnPremNodes.addNode(ZalnetiaApp.defaultSettings, volumes, peerId, type, cloudId, externalDomain, internalAddress, protocol, privateEndpoint, rootMatch, coercedHostname, nodeId, proxySettings);
        return proposal.stream().map(id -> new PrivateNodeError(id, "general")).collect(Collectors.toList());
    }

    /**
     * The node settings are updated before the proxy choice is handled. An exception from
     * updateNode therefore leaves the proxy untouched.
     */
    public void configureOnPremNode(String peerId, String type, String cloudId, String externalDomain, String internalAddress, HttpProtocol protocol, boolean privateEndpoint, boolean rootMatch, String coercedHostname, String nodeId, OnPremProxySettings proxySettings) throws UserErrorWithCauseAndDetail {
        var settings = ZalnetiaApp.defaultSettings;
        var nodes = this.getOnPremNodes(peerId);
        OnPremNodes.updateNode(settings, nodes, peerId, type, cloudId, externalDomain, internalAddress, protocol, privateEndpoint, rootMatch, coercedHostname, nodeId, proxySettings);
        // Same pattern as setSyncSourceProxy. Null changes nothing, and the live volume is updated
        // only when setOnPremProxy returns true. Global settings pass a null config, and specific
        // settings pass their own.
        switch (proxySettings) {
            case null -> {
            }
            case UseGlobalProxySettings global -> {
                if (settings.setOnPremProxy(peerId, global)) {
                    this.storageController.getVolume().setOnPremProxy(peerId, (ProxyConfig) null);
                }
            }
            case UseSpecificProxySettings specific -> {
                if (settings.setOnPremProxy(peerId, specific)) {
                    this.storageController.getVolume().setOnPremProxy(peerId, specific.getConfig());
                }
            }
        }
    }

    public NavigableMap<Instant, Long> getHistoryRange(String volumeName, Range<Instant> timeRange) {
        return this.storageController.getVolume().getHistoryRange(volumeName, timeRange);
    }

    public List<RollbackInfo> listAvailabilityForNode(String peerId) throws ZalnetiaException {
        return this.storageController.getVolume().listAvailabilityForNode(peerId);
    }

    /**
     * Applies the current throttling settings at once instead of at the next periodic check.
     */
    public void refreshThrottling() {
        this.storageController.getVolume().checkThrottling();
    }

    /**
     * Claims the cache folder migration between the two levels. A request that cannot start
     * throws the user error that says why.
     */
    public boolean shouldMigrateCacheFolders(int fromLevel, int toLevel) throws UserError {
        // throwIfNotStarted raises the user error that explains a refusal, so the return of
        // isStarted is only reached when that call did not throw.
        MigrationStartResult result = this.storageController.getVolume().getCacheManager().startMigration(fromLevel, toLevel);
        result.throwIfNotStarted();
        return result.isStarted();
    }

    /**
     * Runs the migration that shouldMigrateCacheFolders claimed.
     */
    public void migrateCacheFolders(int fromLevel, int toLevel) {
        this.storageController.getVolume().getCacheManager().requestMigration(fromLevel, toLevel);
    }

    /**
     * Read from the static state of CacheLevelMigrator, not from the current volume.
     */
    public CacheMigrationStatus getCacheFolderMigrationStatus() {
        return CacheLevelMigrator.getCurrentMigration();
    }

    /**
     * Like resumeTransfers, stopTransfers and setDownloadLimit, this is silently ignored while
     * logged out or locked. setTransferLimits and checkTransferLimits below have no such guard.
     */
    public void setUploadLimit(long limitBytesPerSec) {
        if (!this.isLoggedIn() || this.isLocked()) {
            return;
        }
        this.storageController.getVolume().setUploadLimit(limitBytesPerSec);
    }

    public void resumeTransfers() {
        if (!this.isLoggedIn() || this.isLocked()) {
            return;
        }
        this.storageController.getVolume().resumeTransfers();
    }

    public void stopTransfers() {
        if (!this.isLoggedIn() || this.isLocked()) {
            return;
        }
        this.storageController.getVolume().stopTransfers();
    }

    public void setDownloadLimit(long limitBytesPerSec) {
        if (!this.isLoggedIn() || this.isLocked()) {
            return;
        }
        this.storageController.getVolume().setDownloadLimit(limitBytesPerSec);
    }

    /**
     * Each null argument keeps the current saved value. For example, passing only a new port with
     * host, user and password null reuses the saved host, user and password.
     */
    public void updateNetworkSettings(String proxyHost, String proxyPort, String username, String password) throws ProxyConfigException {
        var settings = ZalnetiaApp.defaultSettings;
        if (proxyHost == null) {
            proxyHost = settings.getProxyHost();
        }
        if (proxyPort == null) {
            proxyPort = settings.getProxyPort();
        }
        if (username == null) {
            username = settings.getProxyUser();
        }
        if (password == null) {
            password = settings.getProxyPassword();
        }
        // Nothing is propagated unless setGlobalProxy returns true. When it does, the connection
        // monitor and login manager always receive the new proxy. The volume receives it only
        // while logged in and unlocked.
        if (settings.setGlobalProxy(proxyHost, proxyPort, username, password)) {
            var proxy = settings.getGlobalProxy();
            this.configStore.updateProxy(proxy);
            this.loginManager.applyConfig(proxy);
            if (this.isLoggedIn() && !this.isLocked()) {
                this.storageController.getVolume().applyProxy(proxy);
            }
        }
    }

    public void setTransferLimits(int uploadLimit, int downloadLimit) {
        this.storageController.getVolume().setTransferLimits(uploadLimit, downloadLimit);
    }

    public boolean checkTransferLimits(int uploadLimit, int downloadLimit) throws UserErrorWithCause {
        return this.storageController.getVolume().checkTransferLimits(uploadLimit, downloadLimit);
    }

    public boolean isAutoStartEnabled() {
        return this.storageController.getVolume().isAutoStartEnabled();
    }

    public UserActionProgressQuery getDiskStatus() {
        return this.storageController.getVolume().getDiskStatus();
    }

    public void setPreferences(UserActionProgressVariant update) throws WrappedUserErrorException {
        this.storageController.getVolume().setPreferences(update);
    }

    public void reportUserAction(FeUserActionProgressType action, String path) throws WrappedUserErrorException {
        this.storageController.getVolume().reportUserAction(action, path);
    }

    public ErrorDetails loadPreferences(UserActionProgressVariant error) throws WrappedUserErrorException, PathAmbiguousException {
        return this.storageController.getVolume().loadPreferences(error);
    }

    public OperationResult resolveVolumeStatus(int actionType, String notice, boolean localFeedback) throws InternalErrorException, OtpException, OperationNotAllowedException, WrappedUserErrorException,
            AccessibilityException, MountFailedException, MountException2 {
        return this.storageController.getVolume().resolveVolumeStatus(actionType, notice, localFeedback);
    }

    /**
     * Downloads the application version reported by the platform, publishing
     * progress and the outcome to the updater clients.
     */
    public void upgradeApplication() {
        // Failures are reported to updater clients as an UpdateCompletedEvent carrying an error
        // message rather than thrown. A platform lookup failure and a download failure each get
        // their own message.
        try {
            String version = this.loginManager.getVersionInfo().getAppVersion();
            Loggers.systemLogger.info("Upgrading application to version '{}' ...", version);
            String archiveName = UpdateArchiveNames.getClientArchiveName(version);
            // The callback turns each current and total progress report into a WorkProgressEvent
            // for the updater clients.
            UpdateDownloader.downloadUpdateWithProgress(archiveName, ZalnetiaApp.defaultSettings.getGlobalProxy(), (current, total) -> {
                this.eventBus.publishToUpdaterClients(new WorkProgressEvent(current, total, ServerEventType.PROGRESS_UPDATE));
            });
            // A null third argument marks success; the event carries the version and archive name.
            this.eventBus.publishToUpdaterClients(new UpdateCompletedEvent(version, archiveName, null));
        } catch (ZalnetiaException e) {
            Loggers.systemLogger.error("Could not get app version from platform", e);
            this.eventBus.publishToUpdaterClients(new UpdateCompletedEvent(null, null, "Could not get application version from platform"));
        } catch (IOException | URISyntaxException e) {
            Loggers.systemLogger.error("Could not download update file", e);
            this.eventBus.publishToUpdaterClients(new UpdateCompletedEvent(null, null, "Could not download update file"));
        }
    }

    /**
     * Downloads the updater archive for the given version and applies it,
     * restoring the saved state and cleaning up if applying fails.
     */
    public void upgradeUpdater(String version) throws ZalnetiaException, IOException, URISyntaxException, InterruptedException {
        // Downloads the updater archive for the given version and prepares an installer named
        // "zalnetia-updater" for the current platform. setup runs outside the try, so a failure
        // there propagates without restore or cleanup.
        Loggers.systemLogger.info("Upgrading updater to version '{}' ...", version);
        String archiveName = UpdateArchiveNames.getUpdaterArchiveName(version);
        UpdateDownloader.downloadUpdate(archiveName, ZalnetiaApp.defaultSettings.getGlobalProxy());
        Loggers.systemLogger.info("Applying updater patch...");
        UpdateInstaller installer = UpdateInstaller.forCurrentPlatform(Loggers.systemLogger, "zalnetia-updater");
        installer.setup(archiveName, version);
        try {
            Loggers.systemLogger.info("Saving original state...");
            // The jar is backed up before unzipping, so restoreOldJar has a copy to put back if a
            // later step fails.
            installer.backupJar();
            Loggers.systemLogger.info("Unzipping updater zip file...");
            installer.unzip();
            Loggers.systemLogger.info("Executing updater script file...");
            installer.runScripts();
            Loggers.systemLogger.info("Cleaning up unnecessary files...");
            installer.cleanup();
            Loggers.systemLogger.info("Updater successfully upgraded to version '{}'!", version);
        } catch (Exception e) {
            Loggers.systemLogger.error("Updater patch apply failed!", e);
            try {
                installer.restoreOldJar();
            } catch (IOException e2) {
                Loggers.systemLogger.error("Update patching undo changes failed", e2);
            }
            try {
                installer.cleanup();
            } catch (IOException e2) {
                Loggers.systemLogger.error("Update patching cleanup failed", e2);
            }
            // The original failure is rethrown after the rollback attempts, so callers see why
            // applying failed rather than a rollback error.
            throw e;
        }
    }
}
