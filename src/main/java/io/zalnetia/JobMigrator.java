package io.zalnetia;

import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.LocalJobSource;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobLocalSourceConfig;

import java.util.Objects;
import java.util.Optional;

/**
 * Converts a job read from the old database to the source model: the old job only knows the local
 * folder it copied from, which becomes a local-disk source config on the registry's local source.
 */
public final class JobMigrator {

    /**
     * Migrated holds the converted job. Added means the job already names its source and is added
     * as it is. Skipped means it cannot be converted, as no local-disk source is registered.
     */
    public sealed interface MigrationResult {
        final class Migrated implements MigrationResult {
            private final JobConfig job;

            Migrated(JobConfig job) {
                this.job = Objects.requireNonNull(job);
            }

            public JobConfig getJob() {
                return job;
            }
        }

        final class Skipped implements MigrationResult {
            private final String reason;

            Skipped(String reason) {
                this.reason = reason;
            }

            public String getReason() {
                return reason;
            }
        }

        final class Added implements MigrationResult {
        }
    }

    public static MigrationResult migrate(JobConfig job, FileSyncSourceRegistry registry) {
        if (job.getSourceId() != null || job.getLegacySourcePath() == null) {
            return new MigrationResult.Added();
        }
        Optional<JobSource> local = registry.getSources().stream()
                .filter(source -> source instanceof LocalJobSource)
                .findFirst();
        if (local.isEmpty()) {
            return new MigrationResult.Skipped("no local-disk source is registered");
        }
        JobConfig migrated = job.copyWith(job.getJobName(), local.get().getId(),
                new JobLocalSourceConfig(job.getLegacySourcePath()), job.getSourcePath(),
                job.getOptions(), job.getSchedule(), job.getSources());
        return new MigrationResult.Migrated(migrated);
    }

    private JobMigrator() {
    }
}
