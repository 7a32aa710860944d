/*
 * Runs the desktop tray front end of a background service. It owns the tray icon, talks to the
 * service through a request/reply client, and turns pushed packets and menu clicks into pop-ups,
 * browser or file-manager launches, updater runs and restart scripts. A single lazily built
 * instance chooses real or no-op mode depending on whether AWT has a display and Desktop support.
 * Once start() runs, an INIT handshake either shuts down when the service refuses the client, or
 * retries every 500 ms while there is no connection or the service is not ready. A one-second ping
 * runs alongside it. Every reply passes through parseReplyOrLog, which turns any failure into a
 * logged null that the handlers ignore, and shutdown() tears everything down and releases the
 * latch that awaitShutdown() waits on.
 */
package io.zalnetia;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.common.model.FeActionSource;
import io.zalnetia.common.util.ProcessRunner;
import io.zalnetia.tray.client.icon.MenuEntry;
import io.zalnetia.tray.client.icon.ZalnetiaTrayIcon;
import io.zalnetia.tray.client.notification.PopUpMessage;
import io.zalnetia.tray.client.notification.PopUpPredicate;
import io.zalnetia.tray.client.notification.PopUpService;
import io.zalnetia.tray.common.TrayIconPacket;
import io.zalnetia.tray.common.TrayIconRequest;
import io.zalnetia.tray.common.TrayIconRequestOpcode;
import io.zalnetia.tray.common.TrayIconSerializer;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jnr.posix.util.Platform;

import org.apache.logging.log4j.Level;

public final class TrayIconController implements TrayIconHandler {

    /**
     * Delay before INIT is sent again when the service reports no connection or is not ready yet.
     */
    private static final Duration RETRY_DELAY = Duration.ofMillis(500);
    /**
     * Minimum gap between no-internet pop-ups during the startup handshake; see isPopUpDue.
     */
    private static final Duration POPUP_INTERVAL = Duration.ofMinutes(10);
    /**
     * Pause between QUIT packets while the client still reports a connection.
     */
    private static final Duration QUIT_RETRY_INTERVAL = Duration.ofMillis(250);
    /**
     * Used as both the initial delay and the fixed delay between pings.
     */
    private static final Duration PING_INTERVAL = Duration.ofSeconds(1);

    /**
     * Lazily created singleton, read and written only inside the synchronized getInstance.
     */
    private static TrayIconController instance = null;

    /**
     * Either a real icon wired to handleMenuEntry or a no-op icon, so the rest of the class calls
     * it the same way in both cases.
     */
    private final ZalnetiaTrayIcon trayIcon;
    /**
     * Null when the tray is disabled, together with callbackExecutor, scheduler and updater; the
     * methods that use them assume enabled mode.
     */
    private final TrayIconClient client;
    /**
     * A single worker thread, so status updates reach the icon one at a time in the order they
     * were queued.
     */
    private final ExecutorService callbackExecutor;
    private final ScheduledExecutorService scheduler;
    private final UpdateLauncher updater;
    /**
     * Count 1 in enabled mode, released by shutdown(); count 0 in disabled mode, so awaitShutdown
     * returns at once.
     */
    private final CountDownLatch shutdownLatch;

    /**
     * Both checks always run, so a headless JVM without Desktop support logs both warnings before
     * falling back to disabled mode. The chosen mode is fixed for the life of the instance, and
     * later calls return the same object.
     */
    public static synchronized TrayIconController getInstance() {
        // Return the already created instance, if any
        if (TrayIconController.instance != null) {
            return instance;
        }

        boolean trayEnabled = true;

        // Disable tray icon if headless
        if (GraphicsEnvironment.isHeadless()) {
            logAt(Level.WARN, "Cannot run tray icon due to being in headless mode");
            trayEnabled = false;
        }

        // Disable tray icon if java.awt.Desktop is not supported
        if (!Desktop.isDesktopSupported()) {
            logAt(Level.WARN, "Cannot run tray icon due to Desktop not being supported");
            trayEnabled = false;
        }

        final var controller = new TrayIconController(trayEnabled);
        TrayIconController.instance = controller;

        return controller;
    }

    // Do not show any alarm dialog for a certain amount of time
    private volatile long lastPopUpTime = System.nanoTime() - POPUP_INTERVAL.toNanos();

    static {
        // Runs once, when the class is first used and before any instance exists. The property has
        // to be set before the AWT toolkit loads, which is why the toolkit is touched only after
        // it.
        if (Platform.IS_MAC) {
            // Make the Java app a UI-element app
            System.setProperty("apple.awt.UIElement", "true");

            // Initialise Java AWT (before we access the tray)
            Toolkit.getDefaultToolkit();
        }
    }

    /**
     * In enabled mode it builds every collaborator and starts the client last, after the
     * executors, updater and latch exist. Catching Throwable means that errors such as
     * native-library failures during icon creation also fall back to the no-op icon. The client
     * and executors are still created in that case, so the service connection works without a
     * visible icon.
     */
    private TrayIconController(boolean trayEnabled) {
        ZalnetiaTrayIcon trayIcon;

        if (trayEnabled) {
            // Initialise real icon
            try {
                trayIcon = ZalnetiaTrayIcon.create(this::handleMenuEntry);

                // Check if tray-icon is disabled (only on Linux)
                if (Platform.IS_LINUX && !ZalnetiaEnv.DEV_MODE.asBool() && !isTrayIconEnabled()) {
                    askMessage(PopUpMessage.TRAY_ICON_NOT_ENABLED);
                }
            } catch (Throwable ex) {
                logError("Tray icon seems not to be installed", ex);

                // Initialise no-op dummy icon
                trayIcon = ZalnetiaTrayIcon.createDisabled();

                // Warn user about the fact
                if (Platform.IS_LINUX) {
                    askMessage(PopUpMessage.TRAY_ICON_NOT_INSTALLED);
                }
            }

            // The client is handed this controller, whose TrayIconHandler methods it can call
            // back.
            client = new TrayIconClient(this);
            callbackExecutor = Executors.newSingleThreadExecutor(Thread.ofPlatform()
                .name("TrayIconCallback")
                .factory());
            scheduler = createTimerExecutor();
            updater = UpdateLauncher.forCurrentPlatform();
            shutdownLatch = new CountDownLatch(1);

            client.start();
        } else {
            // Initialise no-op dummy icon
            trayIcon = ZalnetiaTrayIcon.createDisabled();

            // Initialise no-op dummies
            client = null;
            callbackExecutor = null;
            scheduler = null;
            updater = null;
            shutdownLatch = new CountDownLatch(0);
        }

        this.trayIcon = trayIcon;
    }

    /**
     * Runs setTrayIcon.sh from the install root with the status argument. Only the exact outputs
     * disabled or inactive count as off. Any other output, including an empty one, counts as
     * enabled, and a failed or interrupted run also returns true.
     */
    private static boolean isTrayIconEnabled() {
        try {
            final var path = AppPaths.getInstallRoot().resolve("setTrayIcon.sh");
            final var status = ProcessRunner.runAndCapture(true, true, new String[]{path.toString(), "status"});
            return !(status.equals("disabled") || status.equals("inactive"));
        } catch (IOException | InterruptedException ex) {
            logError("Cannot get tray icon status", ex);
            return true; // in case of error, assume the tray icon is enabled
        }
    }

    /**
     * One timer thread. DiscardPolicy silently drops work submitted after shutdown, so a retry
     * scheduled by a late INIT reply does not throw RejectedExecutionException.
     */
    private static ScheduledExecutorService createTimerExecutor() {
        final var executor = new ScheduledThreadPoolExecutor(1, Thread.ofPlatform()
            .name("TrayIconTimer")
            .factory(), new ThreadPoolExecutor.DiscardPolicy());

        // On shutdown, pending INIT retries and the periodic ping are cancelled rather than run
        // one more time.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);

        return executor;
    }

    @Override
    public void start() {
        // The ping is scheduled whether or not INIT has succeeded, and it keeps running until the
        // scheduler is shut down.
        requestInit();

        // Periodically ping server
        scheduler
            .scheduleWithFixedDelay(this::pingServer, PING_INTERVAL.toNanos(),
                PING_INTERVAL.toNanos(), TimeUnit.NANOSECONDS);
    }

    @Override
    public void stop() {
        // Performs the same teardown as a refused INIT reply.
        shutdown();
    }

    @Override
    public void handlePush(final TrayIconPacket packet) {
        // Each payload is parsed synchronously on the calling thread before its handler is queued.
        // Parse failures become null, and every handler returns early on null. Status updates go
        // to the single callback thread so their order is kept. A second-instance request opens
        // the page on the calling thread, because its future is already complete. The other pushes
        // use the default async executor, so blocking pop-ups do not hold up the caller.
        switch (packet.getOpcode()) {
            case PUSH_STATUS_UPDATE -> CompletableFuture
                .completedFuture(parseReply(packet, TIStatusReply.class))
                .thenAcceptAsync(this::handleStatusUpdate, callbackExecutor)
                .exceptionally(TrayIconController::logException);
            case PUSH_SECOND_INSTANCE_REQUEST -> CompletableFuture
                .completedFuture(parseReply(packet, ControlPanelPageReply.class))
                .thenAccept(this::showWebPage)
                .exceptionally(TrayIconController::logException);
            case PUSH_PRIVATE_NODES_WARNING -> CompletableFuture
                .completedFuture(parseReply(packet, ControlPanelPageReply.class))
                .thenAcceptAsync(this::warnPrivateNodes)
                .exceptionally(TrayIconController::logException);
            case PUSH_DISCONNECTED_CACHE_WARNING -> CompletableFuture
                .completedFuture(parseReply(packet, DisconnectedCacheReply.class))
                .thenAcceptAsync(this::showCacheWarning)
                .exceptionally(TrayIconController::logException);
            case PUSH_NEW_VERSION_FOUND -> CompletableFuture
                .completedFuture(parseReply(packet, NewVersionReply.class))
                .thenAcceptAsync(this::handleNewVersion)
                .exceptionally(TrayIconController::logException);
            case PUSH_CORE_ERROR -> CompletableFuture
                .completedFuture(parseReply(packet, CoreErrorReply.class))
                .thenAcceptAsync(this::handleCoreError)
                .exceptionally(TrayIconController::logException);
            case PUSH_OUTDATED_SERIALIZATION -> CompletableFuture
                .completedFuture(parseReply(packet, OutdatedSerializationReply.class))
                .thenAcceptAsync(this::handleOutdatedSerialization)
                .exceptionally(TrayIconController::logException);
            // These two pushes carry no payload, so nothing is parsed.
            case PUSH_UPDATER_UPGRADE_ERROR -> CompletableFuture
                .completedFuture(null)
                .thenRunAsync(this::handleUpdaterUpgradeError)
                .exceptionally(TrayIconController::logException);
            case PUSH_RESTART -> CompletableFuture
                .completedFuture(null)
                .thenRunAsync(this::restartService)
                .exceptionally(TrayIconController::logException);
            // Unknown opcodes are only logged; no reply is sent.
            default -> logAt(Level.ERROR, String
                .format("Received unsupported push packet type: %s", packet.getOpcode()));
        }
    }

    /**
     * Blocks until shutdown() releases the latch. An interrupt ends the wait early and restores
     * the thread's interrupt flag for the caller.
     */
    public void awaitShutdown() {
        try {
            shutdownLatch.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A transport failure or error reply becomes null and handleInitReply ignores it, so in that
     * case the handshake stops with no retry. Only replies that report no connection or a server
     * that is not ready reschedule it.
     */
    private void requestInit() {
        client
            .send(buildRequest(TrayIconRequestOpcode.INIT))
            .handleAsync((packet, ex) -> parseReplyOrLog(packet, ex, ConnectionInitReply.class))
            .thenAccept(this::handleInitReply)
            .exceptionally(TrayIconController::logException);
    }

    /**
     * The checks run in a fixed order. A refusal ends the app, no connection or a server that is
     * not ready retries after RETRY_DELAY, and only a ready server gets the icon shown and a first
     * status request.
     */
    private void handleInitReply(final ConnectionInitReply reply) {
        if (reply == null) {
            return; // Errors are already logged while parsing
        }

        if (!reply.isAllowed()) {
            openWebpage(reply.getUrl());
            shutdown();
            return;
        }

        if (reply.isNoConnection()) {
            // The pop-up is throttled, not the retry. With retries every 500 ms, a pop-up shown at
            // t = 0 is not shown again until a retry at or after t = 600 s. The clock restarts
            // only when the pop-up returns a choice.
            if (isPopUpDue()) {
                final var choice = askPredicate(PopUpPredicate.NO_INTERNET_CONNECTION_ON_STARTUP);
                lastPopUpTime = System.nanoTime();

                if (choice == PopUpPredicate.Choice.YES) {
                    openSettings();
                }
            }

            // Retry until connected
            scheduler.schedule(this::requestInit, RETRY_DELAY.toNanos(), TimeUnit.NANOSECONDS);
            return;
        }

        if (!reply.isServerReady()) {
            // Retry until server is ready
            scheduler.schedule(this::requestInit, RETRY_DELAY.toNanos(), TimeUnit.NANOSECONDS);
            return;
        }

        // The icon becomes visible only after a ready reply; during the retry phase it exists but
        // stays hidden.
        trayIcon.show();
        openWebpage(reply.getUrl());

        // Unlike the other requests, this reply is parsed on callbackExecutor, so the first status
        // is ordered together with pushed status updates.
        client
            .send(buildRequest(TrayIconRequestOpcode.GET_STATUS))
            .handleAsync((packet, ex) -> parseReplyOrLog(packet, ex, TIStatusReply.class),
                callbackExecutor)
            .thenAccept(this::handleStatusUpdate)
            .exceptionally(TrayIconController::logException);
    }

    /**
     * Fire-and-forget: no reply is read.
     */
    private void pingServer() {
        client.sendWithoutReply(buildRequest(TrayIconRequestOpcode.PING));
    }

    /**
     * Runs on callbackExecutor for both pushed and requested statuses.
     */
    private void handleStatusUpdate(final TIStatusReply reply) {
        if (reply == null) {
            return; // Errors are already logged while parsing
        }

        trayIcon.update(reply);
    }

    /*
     * Show webpage without confirmation.
     *
     * Used for second instance requests.
     */
    private void showWebPage(final ControlPanelPageReply reply) {
        if (reply == null) {
            return; // Errors are already logged while parsing
        }

        openWebpage(reply.getUrl());
    }

    /*
     * Show webpage only when user confirms pop-up.
     *
     * Used for private nodes warnings.
     */
    private void warnPrivateNodes(final ControlPanelPageReply reply) {
        if (reply == null) {
            return; // Errors are already logged while parsing
        }

        // Only an explicit YES opens the page; any other choice leaves the URL unused.
        if (askPredicate(PopUpPredicate.PRIVATE_NODES) == PopUpPredicate.Choice.YES) {
            openWebpage(reply.getUrl());
        }
    }

    private void showCacheWarning(final DisconnectedCacheReply reply) {
        if (reply == null) {
            return; // Errors are already logged while parsing
        }

        askMessage(PopUpMessage.DISCONNECTED_CACHE_WARNING, reply.getCacheLocation());
    }

    /**
     * The reinstall and update paths differ only in the question asked and in what YES does. A
     * reinstall opens the provider link or shows a notice, while an update starts the updater on
     * its own thread.
     */
    private void handleNewVersion(final NewVersionReply reply) {
        if (reply == null) {
            return; // Errors are already logged while parsing
        }

        if (reply.isReinstall()) {
            final var choice = askPredicate(PopUpPredicate.NEW_VERSION_WITH_REINSTALL, reply
                .getVersion());

            // Send confirmation to server when user either clicks OK or Cancel but NOT close
            if (choice == PopUpPredicate.Choice.YES || choice == PopUpPredicate.Choice.NO) {
                sendNewVersionConfirmation();
            }

            if (choice == PopUpPredicate.Choice.YES) {
                // Prefer the provider download link when present
                if (reply.getReinstallDownloadLink() != null) {
                    openWebpage(reply.getReinstallDownloadLink());
                    return;
                }

                // If no provider-specific download link exists, then notify user accordingly
                askMessage(PopUpMessage.REINSTALL_FROM_PROVIDER);
            }
        } else {
            final var choice = askPredicate(PopUpPredicate.NEW_VERSION_WITH_UPDATE, reply
                .getVersion());

            // Send confirmation to server when user either clicks OK or Cancel but NOT close
            if (choice == PopUpPredicate.Choice.YES || choice == PopUpPredicate.Choice.NO) {
                sendNewVersionConfirmation();
            }

            if (choice == PopUpPredicate.Choice.YES) {
                startUpdate();
            }
        }
    }

    private void handleCoreError(final CoreErrorReply reply) {
        if (reply == null) {
            return; // Errors are already logged while parsing
        }

        // Only the S3 and volume mount point cases replace a null message with an empty string.
        // The other cases forward reply.getMessage() as it is, and error codes not listed are
        // ignored.
        switch (reply.getError()) {
            case NO_CONNECTION -> {
                askMessage(PopUpMessage.NO_CONNECTION_ERROR);
            }
            case NO_LOCK -> {
                askMessage(PopUpMessage.NO_LOCK_ERROR);
            }
            case SUSPENDED -> {
                askMessage(PopUpMessage.SUSPENDED_ERROR);
            }
            case NOT_ALLOWED -> {
                askMessage(PopUpMessage.NOT_ALLOWED_ERROR, reply.getMessage());
            }
            case NO_DISK_SPACE_ON_READ -> {
                askMessage(PopUpMessage.NO_SPACE_ON_READ_ERROR);
            }
            case NO_DISK_SPACE_ON_WRITE -> {
                askMessage(PopUpMessage.NO_SPACE_ON_WRITE_ERROR);
            }
            case STORAGE_LIMIT -> {
                askMessage(PopUpMessage.STORAGE_LIMIT_ERROR, reply.getMessage());
            }
            case DOWNLOAD_QUOTA -> {
                askMessage(PopUpMessage.DOWNLOAD_QUOTA_ERROR, reply.getMessage());
            }
            case S3_INITIALISATION_ERROR -> {
                final var message = reply.getMessage() == null ? "" : reply.getMessage();
                askMessage(PopUpMessage.S3_INITIALISATION_ERROR, message);
            }
            case FS_INITIALISATION_ERROR -> {
                askMessage(PopUpMessage.FS_INITIALISATION_ERROR);
            }
            case VOLUME_MOUNT_POINT_ERROR -> {
                final var message = reply.getMessage() == null ? "" : reply.getMessage();
                askMessage(PopUpMessage.VOLUME_MOUNT_POINT_ERROR, message);
            }
            case INVALID_OBJECT_STATE -> {
                askMessage(PopUpMessage.INVALID_OBJECT_STATE, reply.getMessage());
            }
            default -> {
                // Do nothing
            }
        }
    }

    /**
     * Mirrors handleNewVersion without a version payload, and answers with the same
     * NEW_VERSION_CONFIRMATION request.
     */
    private void handleOutdatedSerialization(final OutdatedSerializationReply reply) {
        if (reply == null) {
            return; // Errors are already logged while parsing
        }

        if (reply.isNeedsReinstall()) {
            final var choice = askPredicate(PopUpPredicate.OUTDATED_SERIALIZATION_REINSTALL);

            // Send confirmation to server when user either clicks OK or Cancel but NOT close
            if (choice == PopUpPredicate.Choice.YES || choice == PopUpPredicate.Choice.NO) {
                sendNewVersionConfirmation();
            }

            if (choice == PopUpPredicate.Choice.YES) {
                // Prefer the provider download link when present
                if (reply.getReinstallDownloadLink() != null) {
                    openWebpage(reply.getReinstallDownloadLink());
                    return;
                }

                // If no provider-specific download link exists, then notify user accordingly
                askMessage(PopUpMessage.REINSTALL_FROM_PROVIDER);
            }
        } else {
            final var choice = askPredicate(PopUpPredicate.OUTDATED_SERIALIZATION);

            // Send confirmation to server when user either clicks OK or Cancel but NOT close
            if (choice == PopUpPredicate.Choice.YES || choice == PopUpPredicate.Choice.NO) {
                sendNewVersionConfirmation();
            }

            if (choice == PopUpPredicate.Choice.YES) {
                startUpdate();
            }
        }
    }

    private void handleUpdaterUpgradeError() {
        // Runs on the default async executor, because the returned choice is needed before
        // anything is sent.
        final var choice = askMessage(PopUpMessage.UPDATER_UPGRADE_ERROR);

        // Send confirmation to server only when user clicks close
        if (choice == PopUpMessage.Choice.CLOSED) {
            sendUpdaterUpgradeErrorConfirmation();
        }
    }

    /**
     * Windows reruns relaunchTray.bat through an elevated cmd.exe. Linux runs relaunchZalnetia.sh
     * with sh and logs a failure to the system logger. Other platforms do nothing.
     */
    private void restartService() {
        try {
            if (Platform.IS_WINDOWS) {
                Loggers.trayLogger.info("Restarting Zalnetia service and tray icon ...");
                final var path = AppPaths.getInstallRoot().resolve("relaunchTray.bat");

                // Wraps the path in backslash-escaped quotes so that a path with spaces stays one
                // argument for cmd.exe. For C:\App Dir\relaunchTray.bat the argument list becomes
                // '/c','\"C:\App Dir\relaunchTray.bat\"', and Start-Process runs that elevated
                // cmd.exe and waits for it.
                final var cmdPath = String.format("\\\"%s\\\"", path);
                final var cmdFullArgs = "/c','" + cmdPath;
                ProcessRunner.run(new String[]{"powershell.exe", "Start-Process", "cmd.exe -Verb Runas -Wait" +
                    " -ArgumentList '" + cmdFullArgs + "'"});
            } else if (Platform.IS_LINUX) {
                final var path = AppPaths.getInstallRoot().resolve("relaunchZalnetia.sh");
                // Linux failures are caught here, so the outer catch only sees Windows failures.
                try {
                    ProcessRunner.run(new String[]{"sh", path.toString()});
                } catch (IOException | InterruptedException ex) {
                    Loggers.systemLogger.error("Cannot restart Zalnetia service", ex);
                }
            }
        } catch (InterruptedException | IOException ex) {
            Loggers.trayLogger.error("Cannot restart tray icon", ex);
        }
    }

    /**
     * Shared by the new-version and outdated-serialization prompts.
     */
    private void sendNewVersionConfirmation() {
        client.sendWithoutReply(buildRequest(TrayIconRequestOpcode.NEW_VERSION_CONFIRMATION));
    }

    private void sendUpdaterUpgradeErrorConfirmation() {
        client
            .sendWithoutReply(buildRequest(TrayIconRequestOpcode.UPDATER_UPGRADE_ERROR_CONFIRMATION));
    }

    /**
     * Passed to the icon factory as the menu callback. For REINSTALL_AGENT the argument is cast to
     * a String download link, and a null argument shows the reinstall notice instead.
     */
    private void handleMenuEntry(final MenuEntry entry, final Object arg) {
        switch (entry) {
            case CONTROL_PANEL -> openControlPanel();
            case OPEN_STORAGE_FOLDER -> openStorageFolder();
            case UPDATE_AGENT -> startUpdate();
            case REINSTALL_AGENT -> {
                if (arg != null) {
                    openWebpage((String) arg);
                } else {
                    askMessage(PopUpMessage.REINSTALL_FROM_PROVIDER);
                }
            }
            case SETTINGS -> openSettings();
            case LOG_IN -> openLogin();
            case LOG_OUT -> logOut();
            case QUIT -> quit();
            default -> {
                // Do nothing
            }
        }
    }

    /**
     * Parsing and the browser launch run on the default async executor, not on the thread that
     * completes the send future. A null page means the failure was already logged.
     */
    private void openControlPanel() {
        client
            .send(buildRequest(TrayIconRequestOpcode.GET_CONTROL_PANEL_PAGE))
            .handleAsync((packet, ex) -> parseReplyOrLog(packet, ex, ControlPanelPageReply.class))
            .thenAcceptAsync(page -> {
                if (page != null) {
                    openWebpage(page.getUrl());
                }
            })
            .exceptionally(TrayIconController::logException);
    }

    /**
     * Opens the mount point reported by the service with the desktop's default handler through
     * openFilePath.
     */
    private void openStorageFolder() {
        client.send(buildRequest(TrayIconRequestOpcode.GET_MOUNT_POINT))
            .handleAsync((packet, ex) -> parseReplyOrLog(packet, ex, MountPointReply.class))
            .thenAcceptAsync(point -> {
                if (point != null) {
                    openFilePath(point.getMountPoint());
                }
            })
            .exceptionally(TrayIconController::logException);
    }

    /**
     * Follows the same flow as openControlPanel, with the settings page. It is also reached from
     * the no-connection pop-up.
     */
    private void openSettings() {
        client.send(buildRequest(TrayIconRequestOpcode.GET_SETTINGS_PAGE))
            .handleAsync((packet, ex) -> parseReplyOrLog(packet, ex, ControlPanelPageReply.class))
            .thenAcceptAsync(page -> {
                if (page != null) {
                    openWebpage(page.getUrl());
                }
            })
            .exceptionally(TrayIconController::logException);
    }

    /**
     * Follows the same flow, with the login page.
     */
    private void openLogin() {
        client.send(buildRequest(TrayIconRequestOpcode.GET_LOGIN_PAGE))
            .handleAsync((packet, ex) -> parseReplyOrLog(packet, ex, ControlPanelPageReply.class))
            .thenAcceptAsync(page -> {
                if (page != null) {
                    openWebpage(page.getUrl());
                }
            })
            .exceptionally(TrayIconController::logException);
    }

    /**
     * Each call starts its own daemon thread, so the updater does not block the menu or pop-up
     * thread and does not keep the JVM alive. Launch errors are only logged.
     */
    private void startUpdate() {
        final Runnable runnable = () -> {
            try {
                updater.launch(FeActionSource.GUI);
            } catch (IOException | InterruptedException ex) {
                Loggers.trayLogger.error("Update error", ex);
            }
        };

        Thread.ofPlatform().daemon().name("UpdateZalnetia").start(runnable);
    }

    /**
     * The reply is checked only for errors; with a null type, logReplyError never deserializes it.
     */
    private void logOut() {
        client
            .send(buildRequest(TrayIconRequestOpcode.LOG_OUT))
            .whenCompleteAsync(TrayIconController::logReplyError)
            .exceptionally(TrayIconController::logException);

    }

    /**
     * Resends QUIT every 250 ms on a default-executor task until the client reports it is no
     * longer connected, so a lost packet gets sent again. An interrupted sleep just moves on to
     * the next check.
     */
    private void quit() {
        CompletableFuture.runAsync(() -> {
            while (client.isConnected()) {
                client.sendWithoutReply(buildRequest(TrayIconRequestOpcode.QUIT));

                try {
                    Thread.sleep(QUIT_RETRY_INTERVAL);
                } catch (InterruptedException ex) {
                    // Do nothing
                }
            }
        });
    }

    /*
     * Close tray icon app.
     */
    private void shutdown() {
        // Stops the icon and client and shuts down both executors before releasing the latch, so a
        // thread woken in awaitShutdown finds these calls already made. Relies on the
        // collaborators created in enabled mode.
        trayIcon.close();
        client.stopClient();
        callbackExecutor.shutdown();
        scheduler.shutdown();
        shutdownLatch.countDown();
    }

    private boolean isPopUpDue() {
        // Compares a difference of nanoTime readings, which stays correct if the counter wraps.
        // For example, a last pop-up at 1,000 ns and a current time of 600,000,001,000 ns give
        // exactly 600 s, which counts as due.
        return (System.nanoTime() - lastPopUpTime) >= POPUP_INTERVAL.toNanos();
    }

    /**
     * Delegates to the shared PopUpService, forwarding the varargs payload with the question;
     * callers act on the returned choice.
     */
    private static PopUpPredicate.Choice askPredicate(PopUpPredicate predicate, Object... payload) {
        return PopUpService.getInstance().showQuestion(predicate, payload);
    }

    private static PopUpMessage.Choice askMessage(PopUpMessage message, Object... payload) {
        return PopUpService.getInstance().showMessage(message, payload);
    }

    /**
     * Every request in this class is built here with no payload, which leaves the serializer
     * buffer empty.
     */
    private static TrayIconRequest buildRequest(final TrayIconRequestOpcode opcode) {
        return buildRequestWithPayload(opcode, null);
    }

    private static TrayIconRequest buildRequestWithPayload(final TrayIconRequestOpcode opcode,
        final Object payload) {
        final var buf = TrayIconSerializer.newBuffer();

        if (payload != null) {
            TrayIconSerializer.write(buf, payload);
        }

        return TrayIconRequest.create(opcode, buf);
    }

    /**
     * URI.create rejects malformed text with IllegalArgumentException. browse throws
     * UnsupportedOperationException when browsing is not supported and IOException when no browser
     * starts. All of these are logged, never rethrown.
     */
    private static void openWebpage(final String url) {
        if (url == null) {
            logAt(Level.ERROR, "Invalid null webpage URL");
            return;
        }

        try {
            final var uri = URI.create(url);
            Desktop.getDesktop().browse(uri);
        } catch (IllegalArgumentException ex) {
            logError(String.format("Invalid webpage URL: %s", url), ex);
        } catch (UnsupportedOperationException | IOException ex) {
            logError(String.format("Could not open webpage: %s", url), ex);
        }
    }

    /**
     * InvalidPathException is a subclass of IllegalArgumentException, so it is caught first to get
     * its own message; Desktop.open throws IllegalArgumentException for a path that does not
     * exist.
     */
    private static void openFilePath(final String filePath) {
        if (filePath == null) {
            logAt(Level.ERROR, "Invalid null filesystem path");
            return;
        }

        try {
            final var path = Path.of(filePath);
            Desktop.getDesktop().open(path.toFile());
        } catch (InvalidPathException ex) {
            logError(String.format("Invalid filesystem path: %s", filePath), ex);
        } catch (IllegalArgumentException | UnsupportedOperationException | IOException ex) {
            logError(String.format("Could not open filesystem path: %s", filePath), ex);
        }
    }

    /**
     * Fits whenComplete's (result, error) shape. With a null type it only logs failures and never
     * deserializes.
     */
    private static void logReplyError(final TrayIconPacket packet, final Throwable error) {
        parseReplyOrLog(packet, error, null);
    }

    private static <T> T parseReply(final TrayIconPacket packet, final Class<T> type) {
        return parseReplyOrLog(packet, null, type);
    }

    /**
     * Checks in priority order: a transport error, then an error opcode, then deserialization into
     * type. Every failure returns null after logging, and a null type returns null even on
     * success. When error is null, packet must be non-null. Only UncheckedIOException is caught;
     * anything else propagates to the caller's exceptionally stage.
     */
    private static <T> T parseReplyOrLog(final TrayIconPacket packet, final Throwable error,
        final Class<T> type) {
        if (error != null) {
            logError("Unexpected error when receiving reply", error);
        } else if (packet.getOpcode().isError()) {
            logAt(Level.ERROR, "Received error reply " + packet.getOpcode());
        } else if (type != null) {
            try {
                return TrayIconSerializer.read(packet.getPayload(), type);
            } catch (UncheckedIOException ex) {
                logError("Could not deserialize reply", ex);
            }
        }

        return null;
    }

    /**
     * The generic null return lets one method reference serve as the exceptionally handler of a
     * future of any type.
     */
    private static <T> T logException(final Throwable error) {
        logError("Unexpected exception", error);
        return null;
    }

    private static void logAt(final Level level, final String message) {
        // Passing the text through a {} placeholder keeps braces inside the message from being
        // read as placeholders.
        Loggers.trayLogger.log(level, "{}", message);
    }

    private static void logError(final String message, final Throwable error) {
        // With one placeholder and two arguments, Log4j treats the trailing Throwable as the
        // logged exception, so its stack trace is kept.
        Loggers.trayLogger.error("{}", message, error);
    }
}
