/*
 * Converts an older on-disk client layout into the current one, in stages that share static
 * fields. migrateWhiteLabelFolders moves the config and sessions folders from the roaming
 * directory to the local one. migratePreLoginConfig finds the legacy folder, writes
 * properties.json from its public.conf, keeps the public settings, cache disk list and key and
 * certificate paths for later, and sets migrationPending. migratePostLogin must follow it: with
 * the user's id and key pair, it decrypts and signs the private config into a session folder,
 * writes public.json, moves the data folders there and archives the rest. Pre-login I/O failures
 * are only recorded, and they are thrown after login.
 */
package io.zalnetia.core.general.migration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.ClientEventHooks;
import io.zalnetia.AppVersion;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeConfiguration;
import io.zalnetia.core.nitritedb.migration.repository.OldNamespacesRepository;
import io.zalnetia.core.storageService.cache.CacheState;
import io.zalnetia.core.storageService.cache.location.LocalCacheLocation;
import io.zalnetia.CacheDescriptor;
import io.zalnetia.DbInitException;
import io.zalnetia.WhiteLabelProps;
import io.zalnetia.ZalnetiaSettings;
import io.zalnetia.MigrationFolderStructureException;
import io.zalnetia.MigrationException;
import io.zalnetia.MigrationUnsupportedVolumeVersionException;
import io.zalnetia.GlobalSecretKeyStore;
import io.zalnetia.RememberMeKeyStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jnr.posix.util.Platform;

/**
 * Every member is static, so the fields below carry state process-wide from the pre-login call to
 * the post-login call.
 */
public class LegacyDataMigrator {
    /**
     * Worker count used when public.conf has none. A configured count above it also triggers the
     * JVM size correction in migratePublicConfig.
     */
    private static final int DEFAULT_WORKERS = 20;
    /**
     * Divides the worker count to derive a missing pre-worker count: 20 workers give 2, 35 give 3
     * after truncation, and 5 give 0, which is raised to 1.
     */
    private static final double PRE_WORKER_DIVISOR = 10.0;
    /**
     * Passed with the worker count to ZalnetiaSettings.correctJvmSize.
     */
    private static final double MAX_WORKER_FACTOR = 5.0;
    /**
     * These fallbacks are written to the new public config or properties when the matching legacy
     * key is absent.
     */
    private static final int DEFAULT_S3_PORT = 8080;
    private static final String DEFAULT_S3_DOMAIN = "localhost";
    private static final int DEFAULT_S3_INSTANCES = 8;
    private static final String DEFAULT_GC_MAX_DB_SIZE = "10 GB";
    private static final String DEFAULT_THROTTLE_SIZE = "10 GB";

    /**
     * Public settings built by migratePublicConfig and written later as the session's public.json,
     * so migratePostLogin depends on migratePreLoginConfig having filled it.
     */
    private static ObjectNode publicConfig;
    /**
     * Legacy cacheDisks array from public.conf, replaced by an empty array when absent;
     * migratePrivateConfig rebuilds its entries with updated locations.
     */
    private static ArrayNode cacheDisks;
    /**
     * Legacy data folder chosen by migratePreLoginConfig; every post-login path into the old
     * layout is resolved against it.
     */
    private static Path oldFolder;
    /**
     * These hold the paths named by s3PrivateKey and s3Certificate in public.conf. Each stays null
     * when its key is absent or blank, and then nothing is copied.
     */
    private static Path privateKeyPath;
    private static Path certificatePath;

    /**
     * Set true once a legacy conf folder is found, and cleared only after a successful post-login
     * migration. While it is false, migratePostLogin returns at once.
     */
    public static boolean migrationPending = false;
    /**
     * Holds the message of a pre-login IOException, because the pre-login step doesn't throw;
     * migratePostLogin reports it instead.
     */
    public static String migrationError = null;

    /**
     * Runs only when the roaming and local directories differ and the roaming one exists. Each
     * folder is moved as a whole and is skipped if its target already exists.
     */
    public static void migrateWhiteLabelFolders() {
        Path localDir = AppDirs.getLocalDir();
        Path roamingDir = AppDirs.getRoamingDir();

        if (localDir.equals(roamingDir)) {
            // do nothing if there is no separate roaming directory
            return;
        }

        if (!Files.exists(roamingDir)) {
            // do nothing if there is no old folder to start with
            return;
        }

        // if the old per-user conf folder still exists it's too old to migrate.
        Path legacyConf = Platform.IS_WINDOWS ? findLatestUserFolder(roamingDir) : roamingDir;
        // On Windows the check looks inside the UUID-named user folder whose conf was modified
        // last. A null result, from an unreadable directory or from no matching folder, skips the
        // check.
        if (legacyConf != null && Files.exists(legacyConf.resolve("conf"))) {
            throw new RuntimeException("Shutting down because '%s' folder is too old to migrate. Please contact Acme support".formatted(roamingDir));
        }

        // if neither of the old folders exist we are in a fresh install of a white label version.
        Path roamingConfigDir = AppDirs.getRoamingConfigDir();
        Path roamingSessionsDir = AppDirs.getRoamingSessionsDir();
        // Only the two folders below are moved, so with neither present there is nothing to do.
        if (!Files.exists(roamingConfigDir) && !Files.exists(roamingSessionsDir)) {
            return;
        }

        Loggers.systemLogger.info("[WHITE-LABEL-MIGRATION] Migrating to white label data folder '{}'", localDir);

        try {
            if (Files.exists(roamingConfigDir)) {
                Path targetConfigDir = AppDirs.getLocalConfigDir();
                // An existing target wins: the roaming config is left in place and the keyrings
                // are not migrated.
                if (Files.exists(targetConfigDir)) {
                    Loggers.systemLogger.info("[WHITE-LABEL-MIGRATION] - Skipping move of config folder (target exists) '{}' to '{}'", roamingConfigDir, targetConfigDir);
                } else {
                    Loggers.systemLogger.info("[WHITE-LABEL-MIGRATION] - Moving config folder '{}' to '{}'", roamingConfigDir, targetConfigDir);
                    // ATOMIC_MOVE makes this a single rename; where that isn't possible, for
                    // example across file stores, Files.move throws an IOException.
                    Files.move(roamingConfigDir, targetConfigDir, StandardCopyOption.ATOMIC_MOVE);
                    Loggers.systemLogger.info("[WHITE-LABEL-MIGRATION] - Migrating global secret keyring");
                    // Runs only after the config folder has reached its new location.
                    GlobalSecretKeyStore.migrateLegacyKeyring();
                    Loggers.systemLogger.info("[WHITE-LABEL-MIGRATION] - Migrating remember-me keyring");
                    RememberMeKeyStore.migrateLegacyKeyring();
                }
            }
            // Runs whether or not the config folder was moved, and creates default white label
            // properties only when no properties file exists yet.
            if (!WhiteLabelProps.getPropertiesFile().exists()) {
                WhiteLabelProps.createDefault().save();
            }
            if (Files.exists(roamingSessionsDir)) {
                Path targetSessionsDir = AppDirs.getSessionsDir();
                if (Files.exists(targetSessionsDir)) {
                    Loggers.systemLogger.info("[WHITE-LABEL-MIGRATION] - Skipping move of sessions folder (target exists) '{}' to '{}'", roamingSessionsDir, targetSessionsDir);
                } else {
                    Loggers.systemLogger.info("[WHITE-LABEL-MIGRATION] - Moving sessions folder '{}' to '{}'", roamingSessionsDir, targetSessionsDir);
                    Files.move(roamingSessionsDir, targetSessionsDir, StandardCopyOption.ATOMIC_MOVE);
                }
            }
        } catch (IOException ioe) {
            // Moves done before the failure are not undone; the error is rethrown unchecked so the
            // caller sees it.
            Loggers.systemLogger.error("[WHITE-LABEL-MIGRATION] Could not migrate to white label folder '{}'", localDir, ioe);
            throw new RuntimeException(ioe);
        }

        Loggers.systemLogger.info("[WHITE-LABEL-MIGRATION] Finished migration to white label data folder '{}'", localDir);
    }

    /**
     * Must run before migratePostLogin, which reads the static state set here. It does not throw
     * for I/O errors and records them in migrationError instead.
     */
    public static void migratePreLoginConfig() {
        // on windows the old config lives in the most recently modified per-user folder
        Path localDir = AppDirs.getLocalDir();
        // On other platforms the local directory itself holds the old layout.
        oldFolder = Platform.IS_WINDOWS ? findLatestUserFolder(localDir) : localDir;
        // Without a legacy conf folder migrationPending stays false, which makes the later
        // post-login call a no-op.
        if (oldFolder == null || !oldFolder.resolve("conf").toFile().exists()) {
            return;
        }
        Loggers.systemLogger.info("[MIGRATION] Starting pre-login config migration");
        migrationPending = true;

        try {
            // public.conf -> properties.json and public.json

            Loggers.systemLogger.info("[MIGRATION] Found old folder structure in '{}'", oldFolder);

            Path confDir = oldFolder.resolve("conf");
            // properties.json is written into the local config directory, so that directory must
            // exist before migratePublicConfig runs.
            AppDirs.ensureDirectory(AppDirs.getLocalConfigDir());

            Path publicConfFile = confDir.resolve("public.conf");
            if (Files.exists(publicConfFile)) {
                migratePublicConfig(publicConfFile);
            }

            // the private config is migrated after login, as it needs the user keypair
            Loggers.systemLogger.info("[MIGRATION] Pre-login config migration completed");
        } catch (IOException ioe) {
            Loggers.systemLogger.error("[MIGRATION] Pre-login config migration failed", ioe);
            // migrationPending stays true, so after login this message is thrown as
            // MigrationFolderStructureException.
            migrationError = ioe.getMessage();
        }
    }

    /**
     * Throws MigrationException subtypes for a recorded pre-login error, for volumes still found
     * in the old namespaces DB, for an unreadable DB, or for a failure while moving and rewriting
     * files. Before each of these it hands a user-facing message to
     * ClientEventHooks.onVolumeNameChanged.
     */
    public static void migratePostLogin(String userId, KeyPair keyPair, List<Volume> volumes) throws MigrationException {
        if (migrationPending) {
            // INITIALIZATION is reported before the recorded error is checked, so it is sent even
            // when the call then fails.
            ClientEventHooks.getInstance().onMigrationStep(MigrationStep.INITIALIZATION, "Preparing your data for migration");

            if (migrationError != null) {
                ClientEventHooks.getInstance().onVolumeNameChanged("Acme data folder structure migration failed.\n" +
                        "Please contact us so we can help you fix the issue.\n" +
                        "https://acme.example/company/contact-us/");
                throw new MigrationFolderStructureException(migrationError);
            }
        } else {
             return;
        }
        Loggers.systemLogger.info("[MIGRATION] Starting post-login folder structure migration");

        // fail fast
        try {
            // check whether any of the volumes is still present in the old namespaces db
            List<String> volumeIds = volumes.stream()
                    .map(v -> v.getNamespaceId())
                    .toList();

            // Any listed namespace id still present in the legacy db folder aborts the migration
            // before any file is moved.
            if (OldNamespacesRepository.namespaceIsPresent(oldFolder.resolve("db"), volumeIds)) {
                Loggers.systemLogger.error("[MIGRATION] Found unsupported volume version in DB! nsIds = {}", volumeIds);
                ClientEventHooks.getInstance().onVolumeNameChanged("You have volumes which are too old and cannot be migrated automatically.\n" +
                        "Please contact us so we can help you upgrade to the new version.\n" +
                        "https://acme.example/company/contact-us/");
                throw new MigrationUnsupportedVolumeVersionException(volumeIds.toString());
            }
        } catch (DbInitException dbException) {
            Loggers.systemLogger.error("[MIGRATION] Could not open namespaces DB!", dbException);
            ClientEventHooks.getInstance().onVolumeNameChanged("Acme data folder structure migration failed.\n" +
                    "Please contact us so we can help you fix the issue.\n" +
                    "https://acme.example/company/contact-us/");
            // DbInitException is wrapped so that callers only deal with the migration exception
            // types.
            throw new MigrationFolderStructureException(dbException);
        }

        Path localDir = AppDirs.getLocalDir();
        Path legacyConfDir = oldFolder.resolve("conf");

        try {
            // create user directory and local config inside it
            // migrate private config (and copy content with cache path fix)

            String sessionId = CommonUtils.uuidFromString(userId);

            // The session folder is sessions/<id>, where id comes from
            // CommonUtils.uuidFromString(userId). Its config subfolder receives private.json and
            // public.json.
            Path sessionDir = localDir.resolve("sessions").resolve(sessionId);
            Path sessionConfigDir = sessionDir.resolve("config");
            Loggers.systemLogger.info("[MIGRATION] Creating folder '{}'", sessionConfigDir);
            AppDirs.ensureDirectory(sessionConfigDir);
            Path privateConfFile = legacyConfDir.resolve("private.conf");
            // private.json records the cache's new location under sessionDir before the cache
            // folder itself is moved a few steps later.
            if (Files.exists(privateConfFile)) {
                migratePrivateConfig(privateConfFile, sessionDir, keyPair);
            }

            // Both paths come from public.conf through migratePublicConfig. The files are copied
            // rather than moved, so the originals stay where they are.
            if (privateKeyPath != null) {
                KeyCertificateCopier.copyPrivateKey(privateKeyPath);
            }
            if (certificatePath != null) {
                KeyCertificateCopier.copyCertificate(certificatePath);
            }

            // write remaining public config
            {
                // Serializes the publicConfig tree built before login, pretty-printed.
                ObjectMapper mapper = new ObjectMapper();
                Path publicJsonFile = sessionConfigDir.resolve("public.json");
                Loggers.systemLogger.info("[MIGRATION] Writing public config '{}'", publicJsonFile);
                Files.write(publicJsonFile, mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(publicConfig));
            }

            // On Windows the old logs folder is kept as logs_backup_before_3.0 inside the logs
            // directory, and durability moves to the root of the local directory.
            if (Platform.IS_WINDOWS) {
                // Migrate logs folder as logs backup
                Path logsDir = AppDirs.getLogsDir();
                moveFolder(oldFolder, logsDir, "logs", "logs_backup_before_3.0");
                // migrate durability folder
                moveFolder(oldFolder, localDir, "durability");
            }

            // migrate user data files to session directory
            moveFolder(oldFolder, sessionDir, "cache");
            // These moves, like the cache move above, skip a missing folder with a warning, so a
            // partial legacy layout still migrates.
            moveFolder(oldFolder, sessionDir, "certs");
            moveFolder(oldFolder, sessionDir, "latencies");
            moveFolder(oldFolder, sessionDir, "multipart");
            moveFolder(oldFolder, sessionDir, "metaBackup");
            moveFolder(oldFolder, sessionDir, "file-sync-reports");
            moveFolder(oldFolder, sessionDir, "db");

            // Leftover files of the old layout are deleted only if they are present.
            if (Platform.IS_WINDOWS) {
                // remove old status file
                Path statusFile = localDir.resolve("zalnetia-status-file");
                if (statusFile.toFile().exists()) {
                    Loggers.systemLogger.info("[MIGRATION] Deleting file '{}'", statusFile);
                    Files.delete(statusFile);
                }
            }
            if (Platform.IS_LINUX) {
                // remove per-user headless mode file
                Path headlessFile = localDir.resolve("headless-mode-is-forced");
                if (headlessFile.toFile().exists()) {
                    Loggers.systemLogger.info("[MIGRATION] Deleting file '{}'", headlessFile);
                    Files.delete(headlessFile);
                }
            }

            // move old user data folder(s) to an archive
            moveUserFilesToArchive(localDir);

            Loggers.systemLogger.info("[MIGRATION] Post-login folder structure migration completed");
            // Cleared only on success. After a failure the flag stays set, so a later call runs
            // the whole sequence again, and folders already moved are then just logged as missing.
            migrationPending = false;
        } catch (IOException | InvalidKeyException | SignatureException exception) {
            Loggers.systemLogger.error("[MIGRATION] Folder migration failed", exception);
            ClientEventHooks.getInstance().onVolumeNameChanged("Acme data folder structure migration failed.\n" +
                    "Please contact us so we can help you fix the issue.\n" +
                    "https://acme.example/company/contact-us/");
            // IOException, InvalidKeyException and SignatureException from the steps above all get
            // the same user message and the same wrapper.
            throw new MigrationFolderStructureException(exception);
        }
    }

    /**
     * Returns the UUID-named subfolder whose conf folder was modified last, or null when the
     * listing fails or no subfolder qualifies. Ties keep the first one listed, and a lastModified
     * of 0, which File returns when the time can't be read, never wins because the comparison is
     * strict.
     */
    private static Path findLatestUserFolder(final Path folder) {
        // listFiles returns null when the path isn't a readable directory.
        File[] files = folder.toFile().listFiles();
        if (files == null) {
            Loggers.systemLogger.error("[MIGRATION] Cannot read files in '{}'. Migration aborted", folder);
            return null;
        }

        Path latestFolder = null;
        long latestModifiedDate = 0;
        for (final File file : files) {
            final String name = file.getName();
            if (file.isDirectory() && isUuid(name)) {
                final Path confFolder = file.toPath().resolve("conf");
                if (confFolder.toFile().exists()) {
                    final long lastModified = confFolder.toFile().lastModified();
                    if (lastModified > latestModifiedDate) {
                        latestModifiedDate = lastModified;
                        latestFolder = file.toPath();
                    }
                }
            }
        }
        return latestFolder;
    }

    /**
     * A name counts as a user folder when UUID.fromString accepts it.
     */
    private static boolean isUuid(String uuidAsString) {
        try {
            UUID.fromString(uuidAsString);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Moves the remaining legacy user data under source/archive. On Windows each UUID-named folder
     * is moved on its own and a failure is only logged. Elsewhere conf and then data are moved
     * inside one try block, so a failure on conf leaves data in place.
     */
    private static void moveUserFilesToArchive(final Path source) throws MigrationFolderStructureException {
        Loggers.systemLogger.info("[MIGRATION] Moving old user files to archive folder");
        Path archive = source.resolve("archive");
        AppDirs.ensureDirectory(archive);
        if (Platform.IS_WINDOWS) {
            File[] files = source.toFile().listFiles();
            if (files == null) {
                Loggers.systemLogger.error("[MIGRATION] Cannot read files in '{}'. Migration aborted", source);
                ClientEventHooks.getInstance().onVolumeNameChanged("Acme data folder structure migration failed.\n" +
                        "Please contact us so we can help you fix the issue.\n" +
                        "https://acme.example/company/contact-us/");
                // Unlike a failed move of one folder, an unreadable source listing stops the
                // migration.
                throw new MigrationFolderStructureException("Cannot read files in '%s'".formatted(source));
            }
            for (final File file : files) {
                final String name = file.getName();
                // The archive folder's own name isn't a UUID, so it is never moved into itself.
                if (file.isDirectory() && isUuid(name)) {
                    // move to <source>/archive/<uuid>
                    try {
                        moveFolder(source, archive, name);
                    } catch (IOException ioe) {
                        Loggers.systemLogger.error("[MIGRATION] Cannot move '{}' to archive", file);
                    }
                }
            }
        } else {
            try {
                moveFolder(source, archive, "conf");
                moveFolder(source, archive, "data");
            } catch (IOException ioe) {
                Loggers.systemLogger.error("[MIGRATION] Cannot move 'conf' to archive");
            }
        }
    }

    /**
     * Converts a legacy JSON object keyed by id into VolumeVisibility entries and adds one
     * VolumeConfiguration per entry, keyed by CommonUtils.uuidFromString of the legacy key. A
     * later call whose key maps to the same id replaces the earlier entry, so sharedFolderDrives
     * override volumeDrives.
     */
    private static void copyVolumeVisibility(Map<String, VolumeConfiguration> volumes, JsonNode jsonNode, boolean s3interface) {
        new ObjectMapper()
                .convertValue(jsonNode, new TypeReference<Map<String, VolumeVisibility>>() {})
                .forEach((uInodeId, volumeVisibility) -> {
                    Loggers.systemLogger.info("[MIGRATION] Found volume visibility for volume '{}", volumeVisibility.getName());
                    // Only the name, visible and asDrive values and the S3 flag come from the
                    // legacy data; the remaining arguments are fixed.
                    volumes.put(CommonUtils.uuidFromString(uInodeId), VolumeConfiguration.create(
                            volumeVisibility.getName(),
                            volumeVisibility.getVisible(),
                            volumeVisibility.getAsDrive(),
                            null,
                            false,
                            null,
                            true,
                            s3interface,
                            false,
                            false
                    ));
                });
    }

    /**
     * Reads public.conf and splits it in two. Version, worker counts, durabilityDB and machineId
     * go to properties.json, which is written here. S3, debug, mount and volume settings go into
     * the static publicConfig, which is written after login. Missing keys get the defaults
     * declared above.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Old key and certificate locations read from the app's own configuration during migration")
    private static void migratePublicConfig(Path path) throws IOException {
        Loggers.systemLogger.info("[MIGRATION] Migrating content of '{}'", path);
        var content = Files.readAllBytes(path);
        ObjectMapper mapper = new ObjectMapper();
        // The root of public.conf must be a JSON object, otherwise this cast throws
        // ClassCastException.
        var config = (ObjectNode)mapper.readTree(content);

        var properties = mapper.createObjectNode();
        publicConfig = mapper.createObjectNode();
        properties.put("version", AppVersion.version);
        publicConfig.put("version", AppVersion.version);

        // An absent s3Ports becomes an empty array in the new config.
        var ports = (ArrayNode)config.get("s3Ports");
        if (ports != null) {
            publicConfig.set("s3Ports", ports);
        } else {
            publicConfig.putArray("s3Ports");
        }

        // Kept for migratePrivateConfig after login; an absent list becomes an empty array.
        cacheDisks = (ArrayNode)config.get("cacheDisks");
        if (cacheDisks == null) {
            cacheDisks = mapper.createArrayNode();
        }
        var volumeConfig = new HashMap<String, VolumeConfiguration>();
        // Treated as false when s3InterfaceEnabled is absent from public.conf.
        var isS3Enabled = config.path("s3InterfaceEnabled").asBoolean();
        // Both drive maps feed one map, so volumeAccessibility holds their union.
        var volumeDrives = config.get("volumeDrives");
        if (volumeDrives != null) {
            copyVolumeVisibility(volumeConfig, volumeDrives, isS3Enabled);
        }
        var sharedFolderDrives = config.get("sharedFolderDrives");
        if (sharedFolderDrives != null) {
            copyVolumeVisibility(volumeConfig, sharedFolderDrives, isS3Enabled);
        }
        publicConfig.set("volumeAccessibility", mapper.valueToTree(volumeConfig));

        var key = config.get("s3PrivateKey");
        // A blank path is treated like an absent one, and nothing is copied later.
        if (key != null && !key.asText().isBlank()) {
            privateKeyPath = Paths.get(key.asText());
        }

        var cert = config.get("s3Certificate");
        if (cert != null && !cert.asText().isBlank()) {
            certificatePath = Paths.get(cert.asText());
        }

        var objectStorage = config.get("numOfObjStorageDataParallelWorkers");
        if (objectStorage != null) {
            properties.set("numOfObjStorageDataParallelWorkers", objectStorage);
        } else {
            properties.put("numOfObjStorageDataParallelWorkers", DEFAULT_WORKERS);
        }
        // asInt reads numeric JSON as an int and parses numeric text. Any other value gives 0,
        // which makes the pre-worker fallback below 1.
        int numberOfWorkers = properties.get("numOfObjStorageDataParallelWorkers").asInt();
        // Only counts above the default of 20 trigger the JVM size correction.
        if (numberOfWorkers > DEFAULT_WORKERS) {
            ZalnetiaSettings.correctJvmSize(numberOfWorkers, MAX_WORKER_FACTOR);
        }

        var objectStoragePre = config.get("numOfObjStorageDataParallelPreWorkers");
        if (objectStoragePre != null) {
            properties.set("numOfObjStorageDataParallelPreWorkers", objectStoragePre);
        } else {
            // Derived fallback: with 20 workers, 20 / 10.0 = 2.0 gives 2; with 9, 0.9 truncates to
            // 0 and Math.max raises it to 1.
            properties.put("numOfObjStorageDataParallelPreWorkers",
                    Math.max(1, (int)(numberOfWorkers / PRE_WORKER_DIVISOR))
                    );
        }

        var s3Port = config.get("s3Port");
        if (s3Port != null) {
            publicConfig.set("s3Port", s3Port);
        } else {
            publicConfig.put("s3Port", DEFAULT_S3_PORT);
        }

        var s3Domains = config.get("s3Domains");
        if (s3Domains != null) {
            publicConfig.set("s3Domains", s3Domains);
        } else {
            publicConfig.put("s3Domains", DEFAULT_S3_DOMAIN);
        }

        var s3BucketManaged = config.get("s3BucketManaged");
        if (s3BucketManaged != null) {
            publicConfig.set("s3BucketManaged", s3BucketManaged);
        } else {
            publicConfig.put("s3BucketManaged", false);
        }

        var s3NumOfServerInstances = config.get("s3NumOfServerInstances");
        if (s3NumOfServerInstances != null) {
            publicConfig.set("s3NumOfServerInstances", s3NumOfServerInstances);
        } else {
            publicConfig.put("s3NumOfServerInstances", DEFAULT_S3_INSTANCES);
        }

        var debugMode = config.get("debugMode");
        if (debugMode != null) {
            publicConfig.set("debugMode", debugMode);
        } else {
            publicConfig.put("debugMode", false);
        }

        var debugS3Mode = config.get("debugS3Mode");
        if (debugS3Mode != null) {
            publicConfig.set("debugS3Mode", debugS3Mode);
        } else {
            publicConfig.put("debugS3Mode", false);
        }

        // A durabilityDB directly inside the old folder is redirected to the new durability
        // directory: <oldFolder>/durability becomes AppDirs.getDurabilityDir(). A path anywhere
        // else is kept as it is.
        var durabilityDBPath = config.get("durabilityDB");
        if (durabilityDBPath != null) {
            var parentText = Path.of(durabilityDBPath.textValue()).getParent();
            // Path.equals compares the paths as written, without normalizing or resolving them.
            if (parentText.equals(oldFolder)) {
                properties.put("durabilityDB", AppDirs.getDurabilityDir().toString());
            } else {
                properties.set("durabilityDB", durabilityDBPath);
            }
        } else {
            properties.put("durabilityDB", AppDirs.getDurabilityDir().toString());
        }

        // These keys are copied only when present, with no defaults; each missing one is logged as
        // a warning.
        copyPublicField(config, publicConfig, "linuxAllowOther");
        copyPublicField(config, publicConfig, "mountPoint");
        copyPublicField(config, publicConfig, "s3InterfaceEnabled");
        copyPublicField(config, publicConfig, "s3SslEnabled");

        // Settings that are new in the current layout are fixed values rather than read from the
        // legacy file.
        publicConfig.put("fileSystemInterfaceEnabled", true);
        publicConfig.put("fragmentsGCMaxDBSize", DEFAULT_GC_MAX_DB_SIZE);
        // The (Long) cast picks a put overload so the throttles are written as explicit JSON
        // nulls.
        publicConfig.put("downloadThrottle", (Long)null);
        publicConfig.put("uploadThrottle", (Long)null);

        // machineId goes to properties.json, not to the session's public config.
        copyPublicField(config, properties, "machineId");

        var propertiesFile = AppDirs.getLocalConfigDir().resolve("properties.json");
        Loggers.systemLogger.info("[MIGRATION] Writing properties file '{}'", propertiesFile);
        // properties.json is written now, before login, while publicConfig is written only by
        // migratePostLogin.
        Files.write(propertiesFile, mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(properties));
    }

    /**
     * Decrypts private.conf with the user's key pair, replaces its cacheDisks with descriptors
     * built from the public.conf list, then signs the result and writes it as the session's
     * private.json.
     */
    private static void migratePrivateConfig(Path path, Path sessionDir, KeyPair keyPair) throws IOException, InvalidKeyException, SignatureException {
        Loggers.systemLogger.info("[MIGRATION] Migrating content of '{}'", path);
        var contentBytes = Files.readAllBytes(path);

        ObjectMapper mapper = new ObjectMapper();
        List<CacheDescriptor> cacheDescriptorList = new LinkedList<>();

        var content = mapper.readTree(contentBytes);
        // The decrypted result must be a JSON object so that cacheDisks can be set on it.
        var content2 = (ObjectNode)ZalnetiaSettings.decryptNode(content, keyPair);

        var target = sessionDir.resolve("config").resolve("private.json");

        var newCacheFolder = sessionDir.resolve("cache");
        var oldCacheFileFolder = oldFolder.resolve("cache");

        // Falls back to an empty array when cacheDisks was never set, which produces no
        // descriptors.
        for (var node: cacheDisks != null ? cacheDisks : mapper.createArrayNode()) {
            // if the location equals the old cache folder, replace it with the newCacheFolder path
            CacheDiskConfig cache = mapper.treeToValue(node, CacheDiskConfig.class);
            // A cache located exactly at <oldFolder>/cache is pointed at sessionDir/cache, where
            // migratePostLogin moves it. Any other location is kept, because that folder isn't
            // moved.
            Path cacheLocation = Path.of(cache.getLocation());
            LocalCacheLocation targetCacheDir;
            if (cacheLocation.equals(oldCacheFileFolder)) {
                Loggers.systemLogger.info("[MIGRATION] Cache '{}' is migrated to '{}'", cacheLocation, newCacheFolder);
                targetCacheDir = LocalCacheLocation.fromPath(newCacheFolder);
            } else {
                Loggers.systemLogger.info("[MIGRATION] Cache '{}' remains unchanged", cacheLocation);
                targetCacheDir = LocalCacheLocation.fromPath(cacheLocation);
            }

            CacheState state = CacheState.fromString(cache.getState());
            // Id and max size carry over unchanged; only the location may differ from the legacy
            // entry.
            CacheDescriptor descriptor = new CacheDescriptor(
                cache.getId(),
                targetCacheDir,
                state,
                cache.getMaxSize()
            );
            cacheDescriptorList.add(descriptor);
        }

        // The rebuilt list replaces whatever cacheDisks the decrypted private config held.
        content2.set("cacheDisks", mapper.valueToTree(cacheDescriptorList));

        Loggers.systemLogger.info("[MIGRATION] Writing private config '{}'", target);
        // The signed node is written compactly, unlike the pretty-printed public files.
        Files.write(target, mapper.writeValueAsBytes(ZalnetiaSettings.signNode(content2, keyPair)));
    }

    /**
     * Moves sourceDir/sourceFolder to targetDir/targetFolder. A missing source only logs a
     * warning, so callers can list folders that an older layout may lack.
     */
    private static void moveFolder(Path sourceDir, Path targetDir, String sourceFolder, String targetFolder) throws IOException {
        var source = sourceDir.resolve(sourceFolder);
        var target = targetDir.resolve(targetFolder);

        if (source.toFile().exists()) {
            Loggers.systemLogger.info("[MIGRATION] Moving '{}' to '{}'", source, target);
            // ATOMIC_MOVE throws an IOException when the move can't be a single rename, for
            // example across file stores, instead of copying.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } else {
            Loggers.systemLogger.warn("[MIGRATION] '{}' does not exist", source);
        }
    }

    /**
     * Same-name variant: the folder keeps its name in the target directory.
     */
    private static void moveFolder(Path sourceDir, Path targetDir, String folder) throws IOException {
        moveFolder(sourceDir, targetDir, folder, folder);
    }

    /**
     * Copies the node as it is when the key exists, including a JSON null value. A missing key is
     * only logged and leaves target unchanged.
     */
    private static void copyPublicField(ObjectNode source, ObjectNode target, String key) {
        if (source.has(key)) {
            target.set(key, source.get(key));
        } else {
            Loggers.systemLogger.warn("[MIGRATION] Field '{}' does not exist in public file", key);
        }
    }
}
