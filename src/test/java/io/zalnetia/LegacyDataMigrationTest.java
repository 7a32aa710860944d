package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.general.migration.LegacyDataMigrator;
import io.zalnetia.core.storageService.cache.location.LocalCacheLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A legacy data folder (conf/public.conf, conf/private.conf sealed with the user's key pair,
 * the old cache) is migrated when the settings are built and the user logs in.
 */
class LegacyDataMigrationTest {

    @TempDir
    Path home;

    @Test
    void legacyConfigAndCacheAreMigratedAtLogin() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        String email = "legacy@example.test";
        var generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit, the RSA block the sealed config is cut by
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        try {
            // a private config sealed as the program seals it, left in the legacy conf folder
            new ZalnetiaSettings(false).initSession(email, keys, List.of());
            Path local = AppDirs.getLocalDir();
            Path conf = Files.createDirectories(local.resolve("conf"));
            Files.move(AppDirs.getConfigDir().resolve("private.json"), conf.resolve("private.conf"));
            Files.writeString(conf.resolve("public.conf"), new JsonObject().put("s3InterfaceEnabled", false)
                    .put("numOfObjStorageDataParallelWorkers", 12).put("cacheDisks", new JsonArray().add(new JsonObject()
                            .put("id", "old-cache").put("location", local.resolve("cache").toString()).put("state", "active")
                            .put("maxSize", 1L << 30))).encode());

            var settings = new ZalnetiaSettings(true);
            settings.initSession(email, keys, List.of());

            CacheDescriptor cache = settings.getCacheDisks().stream().filter(c -> c.getId().equals("old-cache")).findAny().orElseThrow();
            assertEquals(AppDirs.getCacheDir(), ((LocalCacheLocation) cache.getLocation()).getFolder());
            assertEquals(1L << 30, cache.getCapacity());
            assertTrue(Files.exists(local.resolve("archive").resolve("conf").resolve("public.conf")));
            assertFalse(LegacyDataMigrator.migrationPending);
        } finally {
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            CommonUtils.deleteRecursively(AppDirs.getSessionRoamingDir());
            System.setProperty("user.home", oldHome);
        }
    }

    @Test
    void legacyPublicConfigWithoutTheS3FlagLetsTheProgramStart() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        try {
            Files.writeString(Files.createDirectories(AppDirs.getLocalDir().resolve("conf")).resolve("public.conf"), "{}");
            new ZalnetiaSettings(true);
            assertNull(LegacyDataMigrator.migrationError);
        } finally {
            LegacyDataMigrator.migrationPending = false;
            System.setProperty("user.home", oldHome);
        }
    }
}
