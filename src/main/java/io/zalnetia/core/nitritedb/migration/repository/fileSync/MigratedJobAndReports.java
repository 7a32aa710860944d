/*
 * Rebuilds one old file-sync job, and the reports of its past runs, in the new model.
 * getMigratedJob creates a JobConfig from the old job's fields and creation time and runs it
 * through JobMigrator. getReports maps each old progress record to a JobReport stamped with the
 * name and id of the job passed in. Both methods read the three values the constructor stores, and
 * none of them may be null.
 */
package io.zalnetia.core.nitritedb.migration.repository.fileSync;

import io.zalnetia.FileSyncSourceRegistry;
import io.zalnetia.JobConfig;
import io.zalnetia.JobMigrator;
import io.zalnetia.JobReport;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public final class MigratedJobAndReports {
    private final OldFileSyncJobObject oldJob;
    private final OldFileSyncJobHistoryObject oldHistory;
    private final Path oldReportsFolder;

    public MigratedJobAndReports(
            OldFileSyncJobObject oldJob,
            OldFileSyncJobHistoryObject oldHistory,
            Path oldReportsFolder) {
        this.oldJob = Objects.requireNonNull(oldJob);
        this.oldHistory = Objects.requireNonNull(oldHistory);
        this.oldReportsFolder = Objects.requireNonNull(oldReportsFolder);
    }

    public String getName() {
        return oldJob.getName();
    }

    public Optional<JobConfig> getMigratedJob(FileSyncSourceRegistry registry) {
        io.zalnetia.JobConfig job = io.zalnetia.JobConfig.create(
                oldJob.getName(),
                oldJob.getSourcePath(),
                oldJob.getTargetDirPath(),
                oldJob.getConfig().toConfig(),
                oldJob.getSchedule().toSchedule());

        // Override creation time with the old one
        job.setTime(oldJob.getCreationTime());

        // There is no default because these three cases cover every MigrationResult, so a new
        // result type stops compilation until it is handled here. Skipped gives empty, and Added
        // returns the job built above.
        switch (JobMigrator.migrate(job, registry)) {
            case JobMigrator.MigrationResult.Migrated migrated -> {
                return Optional.of(migrated.getJob());
            }
            case JobMigrator.MigrationResult.Skipped skipped -> {
                return Optional.empty();
            }
            case JobMigrator.MigrationResult.Added added -> {
                return Optional.of(job);
            }
        }
    }

    public Stream<JobReport> getReports(JobConfig job) {
        // The stream is lazy: each record is converted, with its report path moved out of
        // oldReportsFolder, only as the stream is consumed.
        return oldHistory.getHistory().getProgresses().stream().map(
                progress -> JobReport.create(progress.toProgress(oldReportsFolder), job.getJobName(), job.getId()));
    }

}
