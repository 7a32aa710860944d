package io.zalnetia;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.ZalnetiaEnv;

import jnr.posix.util.Platform;

/**
 * The running program's name and version, read from the zalnetia properties, and how it compares
 * with the version the platform offers.
 */
public final class AppVersion {
    public static final String name = AppPaths.getCapitalizedName();
    public static final String version = ZalnetiaEnv.APP_VERSION.asString();
    public static final String VERSION = version;
    public static final String CURRENT_VERSION = version;
    public static final String CURRENT_BUILD = ZalnetiaEnv.APP_MICRO_VERSION.asString();

    private AppVersion() {
    }

    /**
     * An upgrade is available when the platform offers a newer version. A reinstall is required
     * when this version is below the platform's minimum for this OS, or the platform flags it.
     */
    public static UpgradeStatus upgradeStatus(io.zalnetia.client.model.AppVersion platform) {
        boolean available = isBefore(version, platform.getAppVersion());
        String minReinstall = Platform.IS_WINDOWS ? platform.getMinWindowsReinstallVersion()
                : Platform.IS_MAC ? platform.getMinMacosReinstallVersion()
                : platform.getMinLinuxReinstallVersion();
        @SuppressWarnings("deprecation")
        boolean flagged = Platform.IS_WINDOWS ? platform.isWindowsReinstall()
                : Platform.IS_MAC ? platform.isMacosReinstall()
                : platform.isLinuxReinstall();
        boolean reinstall = available && (flagged || isBefore(version, minReinstall));
        return new UpgradeStatus(available, reinstall);
    }

    /**
     * Compares dotted numbers part by part, a missing part counting as 0 ("1.2" equals "1.2.0").
     * Anything after a '-' or '+' is ignored. False when either version is missing or unreadable.
     */
    static boolean isBefore(String current, String other) {
        if (current == null || other == null) {
            return false;
        }
        try {
            String[] a = current.trim().split("[-+]")[0].split("\\.");
            String[] b = other.trim().split("[-+]")[0].split("\\.");
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                long x = i < a.length ? Long.parseLong(a[i]) : 0;
                long y = i < b.length ? Long.parseLong(b[i]) : 0;
                if (x != y) {
                    return x < y;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public record UpgradeStatus(boolean isUpgradeAvailable, boolean isReinstallRequired) {
    }
}
