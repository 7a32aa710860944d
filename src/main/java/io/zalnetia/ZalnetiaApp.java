package io.zalnetia;

import io.vertx.core.Vertx;
import io.zalnetia.common.Loggers;

import java.util.concurrent.TimeUnit;

/**
 * Builds and joins the running program: the settings, the session manager, the session, the
 * backend verticle, the client event hooks and the tray icon server. There is one instance, made
 * on the first getInstance call.
 */
public final class ZalnetiaApp {
    /**
     * The global settings. A logout replaces this object with fresh settings.
     */
    public static volatile ZalnetiaSettings defaultSettings;

    private static volatile ZalnetiaApp instance;

    private final SessionManager sessionManager;
    private final ZalnetiaSession controller;
    private final Vertx vertx;
    private final TrayIconServer trayIconServer;
    private boolean stopped;

    private ZalnetiaApp() {
        if (defaultSettings == null) {
            defaultSettings = new ZalnetiaSettings(true);
        }
        sessionManager = new SessionManager(defaultSettings.getGlobalProxy());
        controller = new ZalnetiaSession(sessionManager, defaultSettings);
        TrayRequestProcessor trayRequests = new TrayRequestProcessor(controller);
        trayIconServer = new TrayIconServer(trayRequests);
        ClientEventHooks.setInstance(new BackendEventHooks(controller, trayIconServer, trayRequests));
        // Blocks until the backend listens, so the session has its event bus before any login.
        vertx = BackendVerticle.deploy(controller);
        trayIconServer.start();
        UpdaterUpgrader.upgradeIfNeeded(controller);
        // A plain SIGTERM ends the agent as shutdown does; after shutdown the hook finds it stopped.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "ZalnetiaShutdownHook"));
    }

    public static synchronized ZalnetiaApp getInstance() {
        if (instance == null) {
            instance = new ZalnetiaApp();
        }
        return instance;
    }

    public ZalnetiaSession getController() {
        return controller;
    }

    /**
     * Asks the tray icon to open the control panel, as when the program is started a second time.
     */
    static void showControlPanel() {
        ZalnetiaApp app = instance;
        if (app != null) {
            app.trayIconServer.broadcast(io.zalnetia.tray.common.TrayIconPacket.push(
                    io.zalnetia.tray.common.TrayIconPacket.Opcode.PUSH_SECOND_INSTANCE_REQUEST,
                    TrayRequestProcessor.payload(new ControlPanelPageReply(TrayRequestProcessor.page("/")))));
        }
    }

    /**
     * True when a tray icon is connected to the tray icon server.
     */
    static boolean hasTrayClient() {
        ZalnetiaApp app = instance;
        return app != null && app.trayIconServer.channelCount() > 0;
    }

    /**
     * Restarts the storage agent's services through the platform's relaunch.
     */
    public static void waitForServices() throws java.io.IOException, InterruptedException {
        ServiceRelaunchHelper.relaunch();
    }

    /**
     * Stops the session, the backend and the tray server, then ends the process: with status 1
     * when a cause is given, else 0. The work runs on its own thread, so a caller on the event loop
     * returns at once and its reply can still go out.
     */
    public static void shutdown(Throwable cause) {
        if (cause != null) {
            Loggers.systemLogger.error("Shutting down after error", cause);
        } else {
            Loggers.systemLogger.info("Shutting down");
        }
        new Thread(() -> {
            ZalnetiaApp app = instance;
            if (app != null) {
                app.stop();
            }
            System.exit(cause != null ? 1 : 0);
        }, "ZalnetiaShutdown").start();
    }

    /**
     * Runs once, from shutdown or from the shutdown hook, whichever comes first; the other waits
     * until it is done.
     */
    private synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        ClientEventHooks.getInstance().onShutdown();
        try {
            controller.shutdown();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("Cannot stop the session", e);
        }
        // the session's databases are closed: RocksDB's pool threads end while the JVM runs, not in exit()
        org.dratania.rocksdb.api.RocksDB.stopBackgroundThreads();
        trayIconServer.shutdown();
        try {
            vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Loggers.systemLogger.error("Cannot stop the backend server", e);
        }
    }
}
