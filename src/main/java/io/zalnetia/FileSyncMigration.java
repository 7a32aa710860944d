/*
 * Moves file sync jobs and their reports from the old database into the current repository, then
 * runs the repository's own store migrations. migrate calls migrateOldJobs first. That step acts
 * only when old data exists in the database directory: it streams each migrated job in order,
 * saves the job and then its reports, shuts the old store down and backs it up. A job that cannot
 * be converted or saved is logged and skipped. Failing to open or back up the old store throws
 * MigrationFileSyncException, and failing store migrations are wrapped the same way.
 */
package io.zalnetia;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.core.general.migration.MigrationStep;
import io.zalnetia.core.nitritedb.migration.repository.OldFileSyncRepository;
import io.zalnetia.core.nitritedb.migration.repository.fileSync.MigratedJobAndReports;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;

import java.io.IOException;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class FileSyncMigration {

	public static void migrate(final FileSyncRepository fileSyncRepository, final FileSyncSourceRegistry sourcesRegistry) throws MigrationFileSyncException {
		// The import runs first, so a failure there throws before the store migration is
		// attempted.
		migrateOldJobs(fileSyncRepository, sourcesRegistry);
		try {
			fileSyncRepository.migrate(sourcesRegistry);
		} catch (final UserError ex) {
			Loggers.systemLogger.error("[MIGRATION] Could not run file sync DB store migrations!", ex);
			throw new MigrationFileSyncException(ex);
		}
	}

	@SuppressWarnings("checkstyle:LineLength")
	private static void migrateOldJobs(final FileSyncRepository fileSyncRepository, final FileSyncSourceRegistry sourcesRegistry) throws MigrationFileSyncException {
		final Path fileSyncDbPath = AppDirs.getDbDir();
		// With no old data present, nothing runs, not even the progress hook.
		if(OldFileSyncRepository.hasOldDBData(fileSyncDbPath)) {
			ClientEventHooks.getInstance().onMigrationStep(MigrationStep.INITIALIZATION, "Preparing your data for migration");
			try {
				Loggers.systemLogger.info("[MIGRATION] Migrating old file sync jobs...");
				final OldFileSyncRepository oldFileSyncRepository = new OldFileSyncRepository(fileSyncDbPath);
				try(final Stream<MigratedJobAndReports> jobs = oldFileSyncRepository.listMigratedJobsAndReports()) {
					jobs.forEachOrdered(jobAndRepots -> {
						Loggers.systemLogger.info("[MIGRATION] - migrating old file sync job '{}'", jobAndRepots.getName());
						jobAndRepots.getMigratedJob(sourcesRegistry).ifPresentOrElse(job -> {
							try {
								// The job is saved with a null second argument before its reports;
								// getReports builds the reports from this saved job object.
								fileSyncRepository.saveJob(job, null);
								jobAndRepots.getReports(job).forEachOrdered(report -> {
									fileSyncRepository.saveReport(report);
								});
							} catch (final UserError ex) {
								// Catching per job keeps the stream going, so one bad job does not
								// stop the rest from migrating.
								Loggers.systemLogger.error("[MIGRATION] - could not migrate old file sync job '{}'", job.getName(), ex);
							}
						}, () -> Loggers.systemLogger.warn("[MIGRATION] - could not migrate old file sync job '{}'", jobAndRepots.getName()));

					});
				} finally {
					// The old store is shut down whether streaming finished or threw, and before
					// the backup below touches it.
					oldFileSyncRepository.shutDown();
				}
				Loggers.systemLogger.info("[MIGRATION] Done migrating old file sync jobs");
				try {
					// The backup runs only after the old store is shut down. A backup failure
					// still aborts the migration, even though the jobs are already saved in the
					// new repository.
					oldFileSyncRepository.backupRepository(AppDirs.getDbBackupDir());
				} catch (final IOException ex) {
					Loggers.systemLogger.error("[MIGRATION] Could not backup old file sync DB after migration!", ex);
					ClientEventHooks.getInstance().onVolumeNameChanged("Data synchronizer job migration failed.\nPlease contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/");
					throw new MigrationFileSyncException(ex);
				}
			} catch (final DbInitException ex) {
				Loggers.systemLogger.error("[MIGRATION] Could not open old file sync DB for migration!", ex);
				ClientEventHooks.getInstance().onVolumeNameChanged("Data synchronizer job migration failed.\nPlease contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/");
				throw new MigrationFileSyncException(ex);
			}
		}
	}

	private FileSyncMigration() {
	}

}
