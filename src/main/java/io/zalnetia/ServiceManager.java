package io.zalnetia;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.Loggers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import jnr.posix.util.Platform;

/**
 * Control of the agent's Windows service through the "sc" tool. Off Windows there is no service
 * manager: nothing is installed as a service and runAsService runs the work directly.
 */
final class ServiceManager {
    /**
     * What a service callback can ask of the service manager while it starts.
     */
    interface ServiceContext {
        void requestAdditionalTime(Duration time);
    }

    @FunctionalInterface
    interface ServiceMain {
        void run(String[] args, ServiceContext context) throws Exception;
    }

    private ServiceManager() {
    }

    static String serviceName() {
        return AppPaths.getCapitalizedName();
    }

    static boolean isInstalledAsService() {
        return Platform.IS_WINDOWS && sc("query") != null;
    }

    static boolean isServiceRunning() {
        String state = Platform.IS_WINDOWS ? sc("query") : null;
        return state != null && state.contains("RUNNING");
    }

    static void startService() {
        if (Platform.IS_WINDOWS && !isServiceRunning()) {
            sc("start");
        }
    }

    /**
     * Runs the service's start-up work. A request for more start-up time is only logged, as no
     * service control dispatcher is bound here. A failure is logged and ends the process.
     */
    static void runAsService(ServiceMain main) {
        ServiceContext context = time -> Loggers.systemLogger.debug("Service start-up needs {} more", time);
        try {
            main.run(new String[0], context);
        } catch (Exception e) {
            Loggers.systemLogger.error("Could not initialize service!", e);
            System.exit(1);
        }
    }

    /**
     * @return the tool's output, or null when it fails (for example, no such service)
     */
    private static String sc(String command) {
        try {
            Process process = new ProcessBuilder("sc", command, serviceName()).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? output : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
