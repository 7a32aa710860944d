package io.zalnetia;

import io.netty.buffer.ByteBuf;
import io.zalnetia.common.PortConfig;
import io.zalnetia.tray.common.TrayIconPacket;
import io.zalnetia.tray.common.TrayIconRequest;
import io.zalnetia.tray.common.TrayIconSerializer;

/**
 * Answers the tray icon's requests from the running session: the status, the pages to open, the
 * mount point, log out and quit. PING and the confirmations get no reply.
 */
final class TrayRequestProcessor implements RequestProcessor {
    private final ZalnetiaSession session;
    private volatile NewVersionReply versionOffer;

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
     * The latest version the platform offered, kept for the status.
     */
    void setVersionOffer(NewVersionReply offer) {
        this.versionOffer = offer;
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
            case PING, NEW_VERSION_CONFIRMATION, UPDATER_UPGRADE_ERROR_CONFIRMATION -> null;
        };
    }
}
