package io.zalnetia;

import io.zalnetia.client.model.AppVersion;
import io.zalnetia.client.model.UpdateVolumeRequest;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.error.ZalnetiaCoreError;
import io.zalnetia.common.model.events.InternetStateEvent;
import io.zalnetia.common.model.events.PrivateNodeWarningEvent;
import io.zalnetia.common.model.events.ServerEvent;
import io.zalnetia.core.general.migration.MigrationStep;
import io.zalnetia.tray.common.TrayIconPacket;

import java.util.List;

/**
 * The hooks of the running backend: they keep the session's migration status, publish the
 * matching server events to the clients on the event bus and push the tray icon's notices.
 * Installed by ZalnetiaApp.
 */
class BackendEventHooks extends ClientEventHooks {
    private final ZalnetiaSession session;
    private final TrayIconServer tray;
    private final TrayRequestProcessor trayRequests;

    BackendEventHooks(ZalnetiaSession session, TrayIconServer tray, TrayRequestProcessor trayRequests) {
        this.session = session;
        this.tray = tray;
        this.trayRequests = trayRequests;
    }

    private void push(TrayIconPacket.Opcode opcode, Object payload) {
        tray.broadcast(TrayIconPacket.push(opcode, TrayRequestProcessor.payload(payload)));
    }

    private void pushStatus() {
        push(TrayIconPacket.Opcode.PUSH_STATUS_UPDATE, trayRequests.status());
    }

    /**
     * Events raised before the backend listens have no client to reach and are dropped.
     */
    private void publish(ServerEvent event) {
        BackendVerticle eventBus = session.getEventBus();
        if (eventBus != null) {
            eventBus.publishToAllClients(event);
        }
    }

    /**
     * VolumeManager calls this with the volume id once it has mounted the volume and granted the
     * listed pending users: the platform marks it mounted and drops those grantees.
     */
    @Override
    public void onSharesAffected(List<String> shareNames, String reason) {
        Loggers.systemLogger.info("Shares {} affected: {}", shareNames, reason);
        try {
            ZalnetiaClientManager.getClient().updateItem(new UpdateVolumeRequest(true, shareNames, io.zalnetia.AppVersion.VERSION), reason);
        } catch (ZalnetiaException | AppRuntimeException e) {
            Loggers.systemLogger.error("Could not report volume {} as mounted", reason, e);
        }
    }

    @Override
    public void onSessionStart() {
        pushStatus();
    }

    /**
     * PingThread and AnalyticsThread call this when the platform refuses the credentials. The
     * logout stops and joins those threads, so it runs on its own.
     */
    @Override
    public void onS3StateChanged(boolean isDownloadable) {
        Loggers.systemLogger.warn("Platform refused this client's credentials");
        Thread.ofPlatform().name("ForcedLogout").start(() -> session.logoutWithForce(true));
    }

    @Override
    public void onSyncRequired() {
        Loggers.systemLogger.info("A restart of the storage agent was requested");
        push(TrayIconPacket.Opcode.PUSH_RESTART, null);
    }

    /**
     * ConnectionMonitor reports each change of the internet connection here.
     */
    @Override
    public void onFsStateChanged(boolean enabled) {
        publish(new InternetStateEvent(enabled));
        pushStatus();
    }

    @Override
    public void onFsDefaultMountChanged(boolean value) {
        Loggers.systemLogger.info("Default file system mount point {}", value ? "enabled" : "disabled");
    }

    /**
     * Volumes are mounted once the interfaces start, which also ends any migration that ran.
     */
    @Override
    public void onMountStateChanged(boolean isMounted, boolean isCustom) {
        if (isMounted) {
            session.getFeatureFlags().complete();
        }
        pushStatus();
    }

    @Override
    public void onSessionEnd() {
        pushStatus();
    }

    @Override
    public void onVolumeRemoved(String volumeId) {
        Loggers.systemLogger.warn("Cache location '{}' is disconnected", volumeId);
        push(TrayIconPacket.Opcode.PUSH_DISCONNECTED_CACHE_WARNING, new DisconnectedCacheReply(volumeId));
    }

    /**
     * OnPremNodeMonitor asks for this while a private node cannot be reached.
     */
    @Override
    public void onRefresh() {
        publish(new PrivateNodeWarningEvent());
        push(TrayIconPacket.Opcode.PUSH_PRIVATE_NODES_WARNING, new ControlPanelPageReply(TrayRequestProcessor.page("/")));
    }

    @Override
    public void onVolumeUpdated(AppVersion appVersion, boolean wasRunning) {
        Loggers.systemLogger.info("Version {} is available (reinstall required: {})", appVersion.getAppVersion(), wasRunning);
        var offer = new NewVersionReply(appVersion.getAppVersion(), wasRunning, appVersion.getDefaultDownloadLink());
        // An offer the user already answered is not asked again.
        if (trayRequests.setVersionOffer(offer)) {
            push(TrayIconPacket.Opcode.PUSH_NEW_VERSION_FOUND, offer);
        }
        pushStatus();
    }

    @Override
    public void onError(String errorType, ZalnetiaCoreError error, String message) {
        Loggers.systemLogger.error("{} {}: {}", error, errorType != null ? errorType : "", message);
        push(TrayIconPacket.Opcode.PUSH_CORE_ERROR, new CoreErrorReply(errorType, error, message));
    }

    @Override
    public void onBypassChanged(Boolean value) {
        Loggers.systemLogger.info("File system ACL bypass {}", value);
    }

    @Override
    public void onMigrationStep(MigrationStep step, String newDriveName) {
        session.getFeatureFlags().onStep(step, newDriveName);
    }

    @Override
    public void onVolumeNameChanged(String newName) {
        Loggers.systemLogger.info("Volume name changed to '{}'", newName);
    }

    @Override
    public void onShutdown() {
        Loggers.systemLogger.info("Storage agent is shutting down");
    }
}
