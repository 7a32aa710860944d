package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.zalnetia.core.fileSyncTool.source.LocalJobSource;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.NoneSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobLocalSourceConfig;

import java.time.Instant;

import org.junit.jupiter.api.Test;

/** A job of the old database moves onto the local-disk source. */
class JobMigratorTest {

    @Test
    void legacyJobMovesOntoTheLocalSourceAndIsSkippedWithoutOne() {
        JobConfig legacy = JobConfig.create("docs", "/home/u/docs", "/vol/docs", new FlagSet(), new NoneSchedule());
        legacy.setTime(Instant.parse("2020-01-02T03:04:05Z"));
        FileSyncSourceRegistry registry = new FileSyncSourceRegistry();
        assertInstanceOf(JobMigrator.MigrationResult.Skipped.class, JobMigrator.migrate(legacy, registry));

        registry.putSource("local-1", new LocalJobSource("local-1", "Local disk", "Job local source"));
        JobConfig migrated = assertInstanceOf(JobMigrator.MigrationResult.Migrated.class,
                JobMigrator.migrate(legacy, registry)).getJob();
        assertEquals("local-1", migrated.getSourceId());
        assertEquals(new JobLocalSourceConfig("/home/u/docs"), migrated.getSourceConfig());
        assertEquals("/vol/docs", migrated.getSourcePath());
        assertEquals(legacy.getTime(), migrated.getTime());

        // A job that already names its source is added as it is.
        assertInstanceOf(JobMigrator.MigrationResult.Added.class, JobMigrator.migrate(migrated, registry));
    }
}
