package io.zalnetia;

import io.zalnetia.common.AppPaths;

import jnr.posix.util.Platform;

/**
 * Names of the update archives the platform's updater site serves, per OS: for example
 * "zalnetia-linux-2.1.0.zip" for the agent and "zalnetia-updater-linux-2.1.0.zip" for the updater.
 */
final class UpdateArchiveNames {
    private UpdateArchiveNames() {
    }

    static String platformName() {
        return Platform.IS_WINDOWS ? "windows" : Platform.IS_MAC ? "mac" : "linux";
    }

    static String getClientArchiveName(String version) {
        return AppPaths.getSlug() + "-" + platformName() + "-" + version + ".zip";
    }

    static String getUpdaterArchiveName(String version) {
        return AppPaths.getSlug() + "-updater-" + platformName() + "-" + version + ".zip";
    }
}
