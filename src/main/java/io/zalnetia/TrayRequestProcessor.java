package io.zalnetia;

import io.netty.buffer.ByteBuf;
import io.zalnetia.common.PortConfig;
import io.zalnetia.tray.common.TrayIconPacket;
import io.zalnetia.tray.common.TrayIconRequest;
import io.zalnetia.tray.common.TrayIconSerializer;

/**
 * Answers the tray icon's requests from the running session: the status, the pages to open, the
 * mount point, log out and quit. The confirmations get no reply, nor does PING unless a pop-up waits.
 */
final class TrayRequestProcessor implements RequestProcessor {
    private final ZalnetiaSession session;
    private volatile NewVersionReply versionOffer;
    private volatile NewVersionReply answeredOffer;
    private volatile boolean upgradeErrorSeen;

    TrayRequestProcessor(ZalnetiaSession session) {
        this.session = session;
    }

    /**
     * A page of the web control panel served by the backend.
     */
    static String page(String path) {
        return "http://localhost:" + PortConfig.getBackendPort() + path;
    }

    static ByteBuf payload(Object value) {
        ByteBuf buf = TrayIconSerializer.newBuffer();
        if (value != null) {
            TrayIconSerializer.write(buf, value);
        }
        return buf;
    }

    /**
     * The latest version the platform offered, kept for the status. Returns false when the user
     * already answered this offer (NEW_VERSION_CONFIRMATION).
     */
    boolean setVersionOffer(NewVersionReply offer) {
        this.versionOffer = offer;
        return !offer.equals(answeredOffer);
    }

    TIStatusReply status() {
        NewVersionReply offer = versionOffer;
        return new TIStatusReply(session.isLoggedIn(), ConnectionMonitor.isConnected(), session.isLocked(),
                session.isVolumesMounted(), offer != null, offer != null && offer.isReinstall(),
                offer != null ? offer.getReinstallDownloadLink() : null);
    }

    @Override
    public TrayIconPacket process(TrayIconRequest request) {
        return switch (request.getOpcode()) {
            case INIT -> TrayIconPacket.reply(request, payload(new ConnectionInitReply(
                    true, session.getEventBus() != null, !ConnectionMonitor.isConnected(), page("/"))));
            case GET_STATUS -> TrayIconPacket.reply(request, payload(status()));
            case GET_CONTROL_PANEL_PAGE -> TrayIconPacket.reply(request, payload(new ControlPanelPageReply(page("/"))));
            case GET_SETTINGS_PAGE -> TrayIconPacket.reply(request, payload(new ControlPanelPageReply(page("/settings"))));
            case GET_LOGIN_PAGE -> TrayIconPacket.reply(request, payload(new ControlPanelPageReply(page("/login"))));
            case GET_MOUNT_POINT -> TrayIconPacket.reply(request,
                    payload(new MountPointReply(ZalnetiaApp.defaultSettings.getMountPoint().toString())));
            case LOG_OUT -> {
                // Logging out stops the data plane, so it runs off the tray server's thread.
                Thread.ofPlatform().name("TrayLogout").start(session::logout);
                yield TrayIconPacket.reply(request, payload(null));
            }
            case QUIT -> {
                ZalnetiaApp.shutdown(null);
                yield null;
            }
            // A failed updater upgrade is pushed in answer to the pings until the user closed its pop-up.
            case PING -> UpdaterUpgrader.isUpgradeFailed() && !upgradeErrorSeen
                    ? TrayIconPacket.push(TrayIconPacket.Opcode.PUSH_UPDATER_UPGRADE_ERROR, payload(null)) : null;
            case NEW_VERSION_CONFIRMATION -> {
                answeredOffer = versionOffer;
                yield null;
            }
            case UPDATER_UPGRADE_ERROR_CONFIRMATION -> {
                upgradeErrorSeen = true;
                yield null;
            }
        };
    }
}
