package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.PortConfig;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.CommonUtils;

import java.security.Security;
import java.time.Duration;
import java.util.Arrays;

import jnr.posix.util.Platform;

/**
 * The first argument picks the mode. "cli" alone is interactive, "cli" with more words runs one
 * command, "tray" and "service" are their own modes, and anything else starts the desktop app.
 */
public class Zalnetia {
    public static void main(String[] args) {
        if (args.length == 1 && args[0].equals("cli")) {
            Loggers.cliLogger.info("Starting CLI in interactive mode");
            int port = PortConfig.getBackendPort();
            // try-with-resources closes the client once the menu or command returns.
            try (CLIClient client = new CLIClient(port)) {
                client.runInteractive(new RootMenu(client));
            }

        } else if (args.length > 1 && args[0].equals("cli")) {
            Loggers.cliLogger.info("Starting CLI in one-liner mode");
            int port = PortConfig.getBackendPort();
            try (CLIClient client = new CLIClient(port)) {
                // Drops the leading "cli" so the menu sees only the command words. For example,
                // "cli a b" passes ["a", "b"].
                String[] cliArgs = Arrays.copyOfRange(args, 1, args.length);
                client.runCommand(new RootMenu(client), cliArgs);
            }

        } else if (args.length == 1 && args[0].equals("tray")) {
            Loggers.trayLogger.info("Starting tray mode");

            // Tray mode only blocks while installed as a service. Otherwise it falls straight
            // through to exit with status 0.
            if (ServiceManager.isInstalledAsService()) {
                ServiceManager.startService();
                TrayIconController.getInstance().awaitShutdown();
            }

            Loggers.trayLogger.info("Stopping tray mode");
            System.exit(0);

        } else if (args.length == 1 && args[0].equals("service")) {
            // Global properties must be set before any networking or deserialization starts. If
            // setting them throws, the exception escapes main.
            configureGlobals();

            if (Platform.IS_WINDOWS) {
                // A second service launch while one is running only logs a warning and starts
                // nothing.
                if (!ServiceManager.isServiceRunning()) {
                    logStartup(true);

                    ServiceManager.runAsService((args1, context) -> {
                        // This sets the context class loader of the thread the service manager
                        // runs this callback on.
                        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

                        ensureSingleInstance();

                        ZalnetiaSession session = ZalnetiaApp.getInstance().getController();

                        // ask the service manager for more time while waiting
                        session.waitUntilReadyWithCallback(
                                Duration.ofMillis(250),
                                () -> context.requestAdditionalTime(Duration.ofSeconds(1)));
                        // Each callback asks the service manager for 3 more seconds, so the
                        // service is not marked as hung while login is retried.
                        session.loginWithRememberMe(
                                5,
                                Duration.ofSeconds(2),
                                () -> context.requestAdditionalTime(Duration.ofSeconds(3)));
                    });
                } else {
                    Loggers.systemLogger.warn("Service is already running!");
                }
            } else {
                // Other OS: run directly without a service manager
                try {
                    logStartup(true);

                    Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

                    ensureSingleInstance();

                    ZalnetiaSession session = ZalnetiaApp.getInstance().getController();

                    // There is no service manager here, so there is no callback to extend the
                    // start-up time.
                    session.waitUntilReadyWithCallback(
                            Duration.ofMillis(250),
                            null);
                    session.loginWithRememberMe(
                            5,
                            Duration.ofSeconds(2),
                            null);
                } catch (Throwable e) {
                    // In this mode any start-up failure ends the process with status 1. The
                    // desktop branch below only logs it.
                    Loggers.systemLogger.error("Could not initialize application!", e);
                    System.exit(1);
                }
            }

        } else {
            configureGlobals();

            try {
                logStartup(false);

                ensureSingleInstance();

                MountManager.loadMacMounter();

                ZalnetiaSession session = ZalnetiaApp.getInstance().getController();

                // ensure the tray controller singleton is initialized
                TrayIconController.getInstance();

                session.waitUntilReady(Duration.ofMillis(250));
                session.loginWithRememberMe(
                        5,
                        Duration.ofSeconds(2),
                        null);
            } catch (Throwable e) {
                // Desktop start-up failures are logged but do not exit the process.
                Loggers.systemLogger.error("Could not initialize application!", e);
            }
        }
    }

    private static void configureGlobals() {
        try {
            DeserializationFilter.install();

            // Failed DNS lookups are cached for only 1 second, so lookups are retried soon after
            // the network returns.
            Security.setProperty("networkaddress.cache.negative.ttl", "1");

            // Allow Basic, Digest and NTLM auth for proxy tunneling (e.g. HTTPS)
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

            // Allow Basic, Digest and NTLM auth for proxy forwarding (e.g. HTTP)
            System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");

            // Enable digest authentication with MD5
            System.setProperty("http.auth.digest.reEnabledAlgorithms", "MD5");
        } catch (Throwable e) {
            Loggers.systemLogger.error("Could not set up global properties!", e);
            // Rethrown so start-up does not continue with partly applied settings.
            throw e;
        }
    }

    /**
     * On Windows the swap figure is treated as including physical memory, so memory is subtracted
     * and the result clamped at 0. For example, 24 GiB reported with 16 GiB of RAM logs an 8 GiB
     * paging file.
     */
    private static void logStartup(boolean serviceMode) {
        long totalMemory = CommonUtils.totalMemorySize();
        long totalSwap = CommonUtils.totalSwapSize();
        boolean isWindows = Platform.IS_WINDOWS;
        Loggers.systemLogger.info("Starting application {}/{} in {} mode - mem {} out of {} (+ {} {})",
                AppVersion.name, AppVersion.version,
                serviceMode ? "service" : "normal",
                ByteSizes.formatBytes(Runtime.getRuntime().maxMemory()),
                ByteSizes.formatBytes(totalMemory),
                ByteSizes.formatBytes(isWindows ? Math.max(0, totalSwap - totalMemory) : totalSwap),
                isWindows ? "paging file" : "swap space");
    }

    private static void ensureSingleInstance() {
        // If an existing instance was found, this one exits with status 0 instead of starting a
        // second backend.
        if (SingleInstanceGuard.tryShowExistingInstance()) {
            Loggers.systemLogger.info("Another instance is already running!");
            System.exit(0);
        }
    }
}
