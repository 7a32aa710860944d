/*
 * Works out where the application keeps its files on disk and hands out those locations as Path
 * values. A lazily built singleton fixes three roots when first used: a local data folder, a
 * roaming data folder and a home directory. The DEV_MODE and DEV_EXTRA_MODE flags pick a suffix
 * for each root. initSession then adds per-mount session folders under the local and roaming
 * roots. Each getter resolves a fixed folder name against one of these roots, so any getter that
 * uses a session root needs initSession to have run first.
 */
package io.zalnetia.common;

import io.zalnetia.WhiteLabelProps;
import io.zalnetia.common.util.CommonUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import jnr.posix.util.Platform;

public class AppDirs {
    public static final String CACHE_FOLDER = "cache";
    private static final String DEV_SUFFIX = "Dev";
    private static final String DEV_EXTRA_SUFFIX = "DevExtra";
    private static final String ADMIN_SUFFIX = "Admin";
    private static final String DEV_DIR_SUFFIX = "-dev";
    private static final String DEV_EXTRA_DIR_SUFFIX = "-dev-extra";

    private static final  String SESSIONS_FOLDER = "sessions";
    private static final String DURABILITY_FOLDER = "durability";
    private static final String CERTS_FOLDER = "certs";
    private static final String LOGS_FOLDER = "logs";
    private static final String REPORT_FOLDER = "report";
    private static final String CONFIG_FOLDER = "config";
    private static final String LATENCIES_FOLDER = "latencies";
    private static final String MIGRATION_FOLDER = "migration";
    private static final String MULTIPART_FOLDER = "multipart";
    private static final String DB_FOLDER = "db";
    private static final String DB_BACKUP_FOLDER = "db_backup_before_3.0";
    private static final String REPOSITORIES_FOLDER = "repositories";
    private static final String METADATA_FOLDER = "metadata";
    private static final String BLOCK_AGGREGATIONS_FOLDER = "blockAggregations";
    private static final String META_BACKUP_FOLDER = "metaBackup";
    private static final String FILE_SYNC_REPORTS_FOLDER = "file-sync-reports";
    private static final String LIB_FOLDER = "lib";
    private static final String WEB_FOLDER = "web";
    private static final String CUSTOM_SETTINGS_FOLDER = "custom-settings";
    private static final String TEMP_FOLDER = "temp";

    /**
     * Created on the first call to getInstance. The dev flags are read at that moment, and the
     * roots stay fixed for the rest of the run.
     */
    private static AppDirs instance;

    private final Path localDir;
    private final Path roamingDir;
    private final Path homeDir;

    /**
     * Both session roots stay null until initSession sets them.
     */
    private Path sessionLocalDir;
    private Path sessionRoamingDir;

    /**
     * The suffix is appended straight onto the folder string with no separator. On Windows, dev
     * mode gives "Dev" and dev plus dev-extra gives "DevExtra", each followed by "Admin" when
     * AppPaths reports elevation. Other platforms use "-dev" or "-dev-extra" and have no elevation
     * variant.
     */
    private AppDirs() {
        if (Platform.IS_WINDOWS) {
            String suffix = "";
            // Dev-extra counts only when DEV_MODE is also on. With DEV_EXTRA_MODE alone, no suffix
            // is added.
            if (ZalnetiaEnv.DEV_MODE.asBool() && ZalnetiaEnv.DEV_EXTRA_MODE.asBool()) {
                suffix = DEV_EXTRA_SUFFIX;
                if (AppPaths.isDevElevated()) {
                    suffix += ADMIN_SUFFIX;
                }
            } else if (ZalnetiaEnv.DEV_MODE.asBool()) {
                suffix = DEV_SUFFIX;
                if (AppPaths.isDevElevated()) {
                    suffix += ADMIN_SUFFIX;
                }
            }
            localDir = Path.of(AppPaths.getAppDataFolder() + suffix);
            roamingDir = Path.of(AppPaths.getDefaultDataFolder() + suffix);
            // Points at the root of the drive named by the SystemDrive environment variable, not
            // at the user's profile folder.
            homeDir = Path.of(System.getenv("SystemDrive"), "\\");
        } else {
            String suffix = "";
            if (ZalnetiaEnv.DEV_MODE.asBool() && ZalnetiaEnv.DEV_EXTRA_MODE.asBool()) {
                suffix = DEV_EXTRA_DIR_SUFFIX;
            } else if (ZalnetiaEnv.DEV_MODE.asBool()) {
                suffix = DEV_DIR_SUFFIX;
            }
            localDir = Path.of(AppPaths.getAppDataFolder() + suffix);
            roamingDir = Path.of(AppPaths.getDefaultDataFolder() + suffix);
            homeDir = Path.of(System.getProperty("user.home"));
        }
    }

    /**
     * Not synchronized. The first caller triggers construction, and later callers reuse the cached
     * instance.
     */
    private static AppDirs getInstance() {
        if (instance == null) {
            instance = new AppDirs();
        }
        return instance;
    }

    /**
     * Creates missing parent folders as well and does nothing if the folder exists. A failure is
     * only logged, so the caller carries on and must cope with the folder being absent.
     */
    public static void ensureDirectory(Path directory) {
        try {
            Files.createDirectories(directory);
        } catch (IOException e) {
            Loggers.systemLogger.error("Cannot create folder {}", directory, e);
        }
    }

    public static Path getLocalDir() {
        return getInstance().localDir;
    }

    /**
     * Returns null until initSession has been called.
     */
    public static Path getSessionLocalDir() {
        return getInstance().sessionLocalDir;
    }

    /**
     * The mount id is turned into a UUID string, and the session folders become
     * <root>/sessions/<uuid> under both the local and roaming roots. Calling it again moves every
     * session-scoped getter to the new mount.
     */
    public static void initSession(String mountId) {
        final var uuid = CommonUtils.uuidFromString(mountId);
        getInstance().sessionLocalDir = getLocalDir().resolve(SESSIONS_FOLDER).resolve(uuid);
        getInstance().sessionRoamingDir = getRoamingDir().resolve(SESSIONS_FOLDER).resolve(uuid);
    }

    /**
     * Uses the default white-label properties when the rebrand properties have no mount point
     * name. It then picks the dev-extra, dev or plain profile name in the same order as the
     * constructor picks its suffix.
     */
    public static Path getHomeProfileDir() {
        var props = Rebrand.getRebrandProperties();
        if (props.getMountPointName() == null) {
            props = WhiteLabelProps.createDefault();
        }
        if (ZalnetiaEnv.DEV_MODE.asBool() && ZalnetiaEnv.DEV_EXTRA_MODE.asBool()) {
            return getInstance().homeDir.resolve(props.getDevExtraMountPointName());
        }
        if (ZalnetiaEnv.DEV_MODE.asBool()) {
            return getInstance().homeDir.resolve(props.getDevMountPointName());
        }
        return getInstance().homeDir.resolve(props.getMountPointName());
    }

    /**
     * Replaces only the last element of basePath. For example, a/b/old becomes a/b/<profile name>.
     */
    public static Path resolveSiblingForProfile(Path basePath) {
        var props = Rebrand.getRebrandProperties();
        if (props.getMountPointName() == null) {
            props = WhiteLabelProps.createDefault();
        }
        if (ZalnetiaEnv.DEV_MODE.asBool() && ZalnetiaEnv.DEV_EXTRA_MODE.asBool()) {
            return basePath.resolveSibling(props.getDevExtraMountPointName());
        }
        if (ZalnetiaEnv.DEV_MODE.asBool()) {
            return basePath.resolveSibling(props.getDevMountPointName());
        }
        return basePath.resolveSibling(props.getMountPointName());
    }

    /**
     * Returns the same name that getHomeProfileDir and resolveSiblingForProfile resolve against.
     */
    public static String getProfileFolderName() {
        var props = Rebrand.getRebrandProperties();
        if (props.getMountPointName() == null) {
            props = WhiteLabelProps.createDefault();
        }

        if (ZalnetiaEnv.DEV_MODE.asBool() && ZalnetiaEnv.DEV_EXTRA_MODE.asBool()) {
            return props.getDevExtraMountPointName();
        }
        if (ZalnetiaEnv.DEV_MODE.asBool()) {
            return props.getDevMountPointName();
        }
        return props.getMountPointName();
    }

    /**
     * Unlike getProfileFolderName, this has no default fallback and no dev variant, so it returns
     * the raw rebrand mount point name, which may be null.
     */
    public static String getProfileName() {
        return Rebrand.getRebrandProperties().getMountPointName();
    }

    public static Path getLogsDir() {
        return getLocalDir().resolve(LOGS_FOLDER);
    }
    public static Path getReportDir() {
        return getLogsDir().resolve(REPORT_FOLDER);
    }
    /**
     * This and the other getters built on getSessionLocalDir throw a NullPointerException if
     * initSession has not run, because they call resolve on a null root.
     */
    public static Path getCacheDir() {
        return getSessionLocalDir().resolve(CACHE_FOLDER);
    }
    /**
     * Per-session config. getLocalConfigDir and getRoamingConfigDir give the config folder
     * directly under the local and roaming roots.
     */
    public static Path getConfigDir() {
        return getSessionLocalDir().resolve(CONFIG_FOLDER);
    }
    public static Path getLocalConfigDir() {
        return getLocalDir().resolve(CONFIG_FOLDER);
    }
    public static Path getSessionsDir() {
        return getLocalDir().resolve(SESSIONS_FOLDER);
    }
    public static Path getCustomSettingsDir() {
        return getSessionLocalDir().resolve(CUSTOM_SETTINGS_FOLDER);
    }

    public static Path getDurabilityDir() {
        return getLocalDir().resolve(DURABILITY_FOLDER);
    }
    public static Path getLatenciesDir() {
        return getSessionLocalDir().resolve(LATENCIES_FOLDER);
    }
    public static Path getMultipartDir() {
        return getSessionLocalDir().resolve(MULTIPART_FOLDER);
    }
    public static Path getDbDir() {
        return getSessionLocalDir().resolve(DB_FOLDER);
    }
    public static Path getDbBackupDir() {
        return getSessionLocalDir().resolve(DB_BACKUP_FOLDER);
    }
    public static Path getRepositoriesDir() { return getSessionLocalDir().resolve(REPOSITORIES_FOLDER); }
    /**
     * Nested one level deeper, under the session's repositories folder.
     */
    public static Path getMetadataDir() {
        return getRepositoriesDir().resolve(METADATA_FOLDER);
    }
    public static Path getMetaBackupDir() { return getSessionLocalDir().resolve(META_BACKUP_FOLDER); }
    public static Path getFileSyncReportsDir() {return getSessionLocalDir().resolve(FILE_SYNC_REPORTS_FOLDER);}
    public static Path getLibDir() {
        return getLocalDir().resolve(LIB_FOLDER);
    }
    public static Path getWebDir() {
        return getLocalDir().resolve(WEB_FOLDER);
    }
    public static Path getMigrationDir() {
        return getSessionLocalDir().resolve(MIGRATION_FOLDER);
    }
    public static Path getCertsDir() {
        return getSessionLocalDir().resolve(CERTS_FOLDER);
    }

    public static Path getTempDir() {
        return getLocalDir().resolve(TEMP_FOLDER);
    }

    public static Path getRoamingDir() {
        return getInstance().roamingDir;
    }
    public static Path getRoamingConfigDir() {
        return getRoamingDir().resolve(CONFIG_FOLDER);
    }
    public static Path getRoamingSessionsDir() {
        return getRoamingDir().resolve(SESSIONS_FOLDER);
    }
    /**
     * Returns null until initSession has been called.
     */
    public static Path getSessionRoamingDir() {
        return getInstance().sessionRoamingDir;
    }
    /**
     * The roaming-side cache. getCacheDir gives the local-session cache instead.
     */
    public static Path getSessionCacheDir() {
        return getSessionRoamingDir().resolve(CACHE_FOLDER);
    }

    /**
     * App folder under the home directory (the system drive root on Windows).
     */
    public static Path getHomeAppDir() {
        // Unlike the profile methods, these names are fixed literals that ignore the rebrand
        // properties. Dev-extra again needs both flags.
        if (ZalnetiaEnv.DEV_MODE.asBool() && ZalnetiaEnv.DEV_EXTRA_MODE.asBool()) {
            return getInstance().homeDir.resolve("NimbraDevExtra");
        }
        if (ZalnetiaEnv.DEV_MODE.asBool()) {
            return getInstance().homeDir.resolve("NimbraDev");
        }
        return getInstance().homeDir.resolve("Nimbra");
    }
}
