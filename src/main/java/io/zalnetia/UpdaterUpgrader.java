package io.zalnetia;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.ZalnetiaEnv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Brings the installed updater to the version this agent ships with. The installed version is
 * kept in "updater.version" in the install root; an install without that file has no updater to
 * upgrade. While an upgrade runs, no new agent version is offered.
 */
final class UpdaterUpgrader {
    private static volatile boolean pending;
    private static volatile boolean failed;

    private UpdaterUpgrader() {
    }

    static boolean hasPendingUpgrade() {
        return pending;
    }

    static boolean isUpgradeFailed() {
        return failed;
    }

    static Path versionFile() {
        return AppPaths.getInstallRoot().resolve("updater.version");
    }

    /**
     * Starts the upgrade on its own thread when the installed updater differs from the expected
     * version.
     */
    static void upgradeIfNeeded(ZalnetiaSession session) {
        String expected = ZalnetiaEnv.UPDATER_VERSION.asString();
        Path file = versionFile();
        String installed;
        try {
            installed = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            Loggers.systemLogger.warn("Cannot read the installed updater version", e);
            return;
        }
        if (installed == null || installed.equals(expected)) {
            return;
        }
        pending = true;
        Thread.ofPlatform().daemon(true).name("UpdaterUpgrader").start(() -> {
            try {
                session.upgradeUpdater(expected);
                Files.writeString(file, expected, StandardCharsets.UTF_8);
                failed = false;
            } catch (Exception e) {
                Loggers.systemLogger.error("Cannot upgrade the updater to version {}", expected, e);
                failed = true;
            } finally {
                pending = false;
            }
        });
    }
}
