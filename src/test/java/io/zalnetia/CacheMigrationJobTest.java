package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.storageService.cache.location.LocalCacheLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache entries of an old durability database are imported on the first mount: a block
 * file of the old per-volume cache folder that the database knows becomes a cache record, one it
 * does not know is deleted, and the database is backed up.
 */
class CacheMigrationJobTest {

    @TempDir
    static Path home;

    @Test
    void oldDurabilityDatabaseBecomesCacheRecords() throws Exception {
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        var settings = new ZalnetiaSettings(false);
        settings.initSession("mig@example.test", KeyPairGenerator.getInstance("RSA").generateKeyPair(), List.of());
        settings.setMountPoint(home.resolve("mnt"));
        var dataPlane = new DataPlane();
        dataPlane.startDataPlane(settings);
        FileSystemCore core = dataPlane.getVolume();
        try {
            var mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            SessionInfo session = mapper.treeToValue(mapper.readTree(Files.readString(Path.of("stubs/platform/platform-data.json")))
                    .get("accounts").get(0), SessionInfo.class);
            var volume = session.getVolumes().get(0);
            String uuid = CommonUtils.uuidFromString(volume.getNamespaceId());
            Path dbDir = Files.createDirectories(AppDirs.getDurabilityDir().resolve(uuid).resolve("ndatainfo"));
            var db = new SqlDatabase(dbDir.resolve("ndatainfo#" + uuid).toString());
            db.execute("CREATE TABLE NODE_BLOCK_INFO (INODE BIGINT, BLOCK_NUM INT, SIZE INT NOT NULL, VERSION BIGINT,"
                    + " IS_ENCRYPTED BOOLEAN NOT NULL, CACHE VARCHAR(65535), PRIMARY KEY (INODE, BLOCK_NUM))",
                    "INSERT INTO NODE_BLOCK_INFO VALUES (7, 0, 5, 9, TRUE, '')");
            db.shutdown();
            var cache = core.getCacheManager().getCaches().get(0);
            Path old = Files.createDirectories(((LocalCacheLocation) cache.getLocation()).getFolder().resolve(volume.getVolumeId()));
            String known = BlockVersionId.formatVersionId(7, 0, 9);
            String unknown = BlockVersionId.formatVersionId(8, 0, 9);
            Files.write(old.resolve(known), new byte[5]);
            Files.write(old.resolve(unknown), new byte[3]);

            CacheMigration.migrateCache(session, core.getFileEventNotifier(), settings);

            var entry = core.getFileEventNotifier().findCacheEntry(known, volume.getNamespaceId());
            assertNotNull(entry);
            assertEquals(5, entry.getRefCount());
            assertEquals(volume.getNamespaceId(), entry.getId());
            assertFalse(Files.exists(old.resolve(unknown)));
            assertTrue(Files.exists(AppDirs.getDurabilityDir().resolveSibling("durability_backup_before_3.0")));
        } finally {
            dataPlane.stopDataPlane();
        }
    }
}
