package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.PortConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Keeps one running instance per user: the first instance holds the running-instance port on the
 * loopback address. A later start finds the port taken, knocks on it so the running instance comes
 * to the front, and stops.
 */
final class SingleInstanceGuard {
    private static ServerSocket guard;

    private SingleInstanceGuard() {
    }

    /**
     * @return true when another instance holds the port (and was asked to show itself), false when
     * this instance now holds it
     */
    static synchronized boolean tryShowExistingInstance() {
        return tryShowExistingInstance(PortConfig.getRunningInstancePort(), SingleInstanceGuard::showInstance);
    }

    static synchronized boolean tryShowExistingInstance(int port, Runnable onShowRequest) {
        if (guard != null) {
            return false;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            guard = new ServerSocket(port, 10, loopback);
        } catch (IOException bindFailed) {
            try (Socket knock = new Socket(loopback, port)) {
                Loggers.systemLogger.info("Asked the running instance on port {} to show itself", port);
            } catch (IOException e) {
                Loggers.systemLogger.warn("Running-instance port {} is taken but nothing answers", port);
            }
            return true;
        }
        ServerSocket server = guard;
        Thread listener = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket ignored = server.accept()) {
                    onShowRequest.run();
                } catch (IOException e) {
                    // closed on shutdown
                }
            }
        }, "SingleInstanceGuard");
        listener.setDaemon(true);
        listener.start();
        return false;
    }

    static synchronized void release() {
        if (guard != null) {
            try {
                guard.close();
            } catch (IOException ignored) {
            }
            guard = null;
        }
    }

    /**
     * A second start brings up the control panel of this instance, through the tray icon.
     */
    private static void showInstance() {
        Loggers.systemLogger.info("Another start asked this instance to show itself");
        ZalnetiaApp.showControlPanel();
    }
}
