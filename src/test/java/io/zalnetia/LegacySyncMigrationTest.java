package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDBAdaptor;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;
import io.zalnetia.core.nitritedb.migration.repository.OldFileSyncRepository;
import io.zalnetia.core.nitritedb.migration.repository.fileSync.OldFileSyncJobHistoryObject;
import io.zalnetia.core.nitritedb.migration.repository.fileSync.OldFileSyncJobObject;
import io.zalnetia.core.nitritedb.migration.repository.fileSync.OldJobConfig;
import io.zalnetia.core.nitritedb.migration.repository.fileSync.OldJobHistory;
import io.zalnetia.core.nitritedb.migration.repository.fileSync.OldJobScheduleNone;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobLocalSourceConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * At start the sync jobs of a legacy (Nitrite-format) database move into the current store
 * on the local-disk source; the old store is put aside, so the next start keeps them.
 */
class LegacySyncMigrationTest {

    @TempDir
    Path home;

    @Test
    void legacyJobsAreMigratedAtStartAndKeptAfterRestart() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        try {
            var settings = new ZalnetiaSettings(false);
            settings.initSession("legacy-" + UUID.randomUUID() + "@example.test", KeyPairGenerator.getInstance("RSA").generateKeyPair(), List.of());
            settings.setMountPoint(home.resolve("mnt"));
            Instant created = Instant.parse("2021-05-06T07:08:09Z");
            writeLegacyJob(AppDirs.getDbDir(), created);

            for (int start = 0; start < 2; start++) {
                var dataPlane = new DataPlane();
                dataPlane.startDataPlane(settings);
                try {
                    FileSystemCore core = dataPlane.getVolume();
                    JobConfig migrated = core.getSyncJob("docs");
                    assertEquals(settings.getLocalSourceId(), migrated.getSourceId());
                    assertEquals(new JobLocalSourceConfig("/home/u/docs"), migrated.getSourceConfig());
                    assertEquals("/Documents/docs", migrated.getSourcePath());
                    assertEquals(created, migrated.getTime());
                    assertFalse(OldFileSyncRepository.hasOldDBData(AppDirs.getDbDir()));
                    assertTrue(Files.isDirectory(AppDirs.getDbBackupDir().resolve("fileSync")));
                } finally {
                    dataPlane.stopDataPlane();
                }
            }
        } finally {
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            CommonUtils.deleteRecursively(AppDirs.getSessionRoamingDir());
            System.setProperty("user.home", oldHome);
        }
    }

    @Test
    void aKeyStoredTwiceLeavesNoRecordOnceDeleted() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        try (var db = new NitriteDBAdaptor(home.resolve("db"))) {
            var store = db.getStoreWithIndex("jobs", NitriteDocumentConverter.passThrough(), "id", String.class);
            store.put("job-1", NitriteDocument.newNitriteDocument(1));
            store.put("job-1", NitriteDocument.newNitriteDocument(1));
            store.delete("job-1");
            assertTrue(store.isEmpty());
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }

    /** One job with an empty history, stored as the old program kept it. */
    private static void writeLegacyJob(Path dbDir, Instant created) throws Exception {
        var json = new ObjectMapper();
        Files.createDirectories(dbDir);
        try (var legacy = new NitriteDBAdaptor(dbDir.resolve("fileSync"))) {
            NitriteDocument job = NitriteDocument.newNitriteDocument(6);
            job.put("nameKey", "docs");
            job.put("4", "/home/u/docs");
            job.put("5", "/Documents/docs");
            job.put("6", json.writeValueAsBytes(new OldJobConfig(true, false, false)));
            job.put("7", json.writeValueAsBytes(new OldJobScheduleNone()));
            job.put("8", created);
            legacy.getStoreWithIndex(OldFileSyncJobObject.ORIGINAL_CLASS_NAME, "jobs",
                    NitriteDocumentConverter.passThrough(), "id", String.class).put("job-1", job);
            legacy.getStoreWithIndex(OldFileSyncJobHistoryObject.ORIGINAL_CLASS_NAME, "histories",
                    OldFileSyncJobHistoryObject.DOC_CONVERTER, "id", String.class)
                    .put("job-1", new OldFileSyncJobHistoryObject(new OldJobHistory(List.of())));
        }
    }
}
