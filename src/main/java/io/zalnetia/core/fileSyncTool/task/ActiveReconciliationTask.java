/*
 * Runs a single reconciliation pass for a job. It registers its progress as the repository's
 * action listener, finds the job's source and resolves a source location for log lines, then
 * checks the destination. Next it walks the source in a cancellable session and waits until the
 * changes found there are applied. Every outcome (finished, stopped, failed or internal error) is
 * recorded in the progress, and the archived report is saved before the listener is removed. The
 * walk pool created at the start is shut down on every exit path.
 */
package io.zalnetia.core.fileSyncTool.task;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.fileSyncTool.performance.PerformanceListener;
import io.zalnetia.core.fileSyncTool.progress.ReconciliationProgress;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobActionListener;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncJobEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPerformanceData;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;
import io.zalnetia.JobConfig;
import io.zalnetia.JobReport;
import io.zalnetia.SessionOption;
import io.zalnetia.SyncJobSource;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;

public class ActiveReconciliationTask extends AbstractFileSyncTask {
    
    private final ScheduledExecutorService executor;
    private final FileSyncRepository repository;
    private final FileSystemCore fileSystemCore;
    /**
     * Created per task from the start reason. It serves as the repository listener, the source of
     * the live report and the holder of the final state that is archived.
     */
    private final ReconciliationProgress progress;

    public ActiveReconciliationTask(
        JobStartReason startReason,
        ScheduledExecutorService executor, 
        FileSyncRepository repository, 
        FileSystemCore fileSystemCore
    ) {
        this.executor = Objects.requireNonNull(executor);
        this.repository = Objects.requireNonNull(repository);
        this.fileSystemCore = Objects.requireNonNull(fileSystemCore);
        this.progress = new ReconciliationProgress(startReason);
    }
    
    /**
     * Gives a live snapshot. Performance data is always empty for this task.
     */
    public JobReport getProgress(JobConfig job) {
        return this.progress.buildRecord(job, JobPerformanceData.EMPTY);
    }

    @Override
    protected void process(JobConfig job) {

        JobSource source = null;
        // Placeholder used in log lines when the job fails before its source path is known.
        String jobSourcePathAbsolute = "<unknown source>";
        // Created before the try blocks so the outer finally can always shut it down.
        ForkJoinPool walkDirPool = this.createWalkPool(job);
        try {
            try {
                // Adds listener
                this.repository.setActionListener(
                    job.getJobName(),
                    this.progress
                );

                // Source creation
                source = this.fileSystemCore.findSource(
                    job.requireSourceId()
                ).orElseThrow(
                    () -> new FileSyncException(UserErrorType.FILE_SYNC_UNKNOWN_SOURCE_ID, job.requireSourceId(), FileSyncErrorOrigin.SOURCE)
                );

                // First computed from the config alone, so the logs have a path even if opening a
                // session fails.
                jobSourcePathAbsolute = source.getAbsolutePath(job.requireSourceConfig());

                // Get absolute path from source
                try (SyncJobSource sourceSession = source.createSession(
                    this.fileSystemCore,
                    new SessionOption[]{}
                )) {
                    // Refined through a short session opened without options, which is closed
                    // before the long cancellable session starts.
                    jobSourcePathAbsolute = source.resolveLocation(
                        this.fileSystemCore, 
                        sourceSession,
                        job.requireSourceConfig()
                    ).toString();
                }

                // Check destination availability
                if (!runOperationSafely(job, this.fileSystemCore)) {
                    // Thrown inside the try, so it is logged and recorded through failWithError
                    // like any other job error.
                    throw new FileSyncException(UserErrorType.FILE_SYNC_DESTINATION_NOT_ACCESSIBLE, FileSyncErrorOrigin.DESTINATION);
                }

                // Source creation
                try (SyncJobSource sourceSession = source.createSession(
                    this.fileSystemCore,
                    new SessionOption.Cancellable(
                        this.completion,
                        this.executor, 
                        PerformanceListener.NOOP
                    )
                )) {
                    // The second location logged is job.getSourcePath(), not the resolved source
                    // path.
                    Loggers.systemLogger.info("FILE-SYNC: active reconciliation job {} from '{}' to '{}' started", job.getJobName(), jobSourcePathAbsolute, job.getSourcePath());
                    this.runReconciliation(
                        job,
                        source,
                        sourceSession,
                        walkDirPool
                    );
                }
                // Reconciliation complete
                this.progress.finish();
                Loggers.systemLogger.info("FILE-SYNC: active reconciliation job {} from '{}' to '{}' finished", job.getJobName(), jobSourcePathAbsolute, job.getSourcePath());
            } catch (JobStoppedException e) {
                Loggers.systemLogger.warn("FILE-SYNC: active reconciliation job {} from '{}' to '{}' was stopped by '{}'", job.getJobName(), jobSourcePathAbsolute, job.getSourcePath(), e.getOrigin());
                // Only a user cancellation marks the progress as cancelled. Other stop origins are
                // only logged and leave the progress as it is.
                if (e.getOrigin().isCancellation())
                    this.progress.cancelByUser();
            } catch (FileSyncException e) {
                Loggers.systemLogger.error("FILE-SYNC: active reconciliation job {} from '{}' to '{}' aborted with error", job.getJobName(), jobSourcePathAbsolute, job.getSourcePath(), e);
                this.progress.failWithError(job.getJobName(), e);
            } catch (Throwable t) {
                Loggers.systemLogger.error("FILE-SYNC: !!! active reconciliation job {} from '{}' to '{}' aborted with internal error !!!", job.getJobName(), jobSourcePathAbsolute, job.getSourcePath(), t);
                // The real cause is only logged; the report carries a generic message.
                Exception e = new Exception("Internal error! Please contact Example team");
                this.progress.failWithError(job.getJobName(), e);
            } finally {
                // Nested so the listener is removed even if building or saving the archived report
                // throws.
                try {
                    // Build final job performance record
                    JobReport record = this.progress.buildArchivedRecord(
                        job, 
                        JobPerformanceData.EMPTY
                    );
                    // Update job report
                    this.repository.saveJobReport(
                        record
                    );
                } finally {
                    // Removes listener
                    this.repository.setActionListener(
                        job.getJobName(), 
                        (JobActionListener) null
                    );
                }
            }
        } finally {
            // Cancels any walk tasks still in the pool, after the report has been saved.
            walkDirPool.shutdownNow();
        }
    }

    private void runReconciliation(
        JobConfig job,
        JobSource source,
        SyncJobSource sourceSession, 
        ForkJoinPool walkDirPool
    ) throws FileSyncException, JobStoppedException {
        // The progress reaches discovery finished only if discover returns normally, and only then
        // does the method wait for the changes to be applied.
        this.progress.onDiscoveryStarted();

        // Remembered so the finally block knows whether to clear events and where to attach a
        // secondary interruption.
        Throwable failure = null;
        try {
            JobActionDiscovery.discover(
                null, // Recursive discovery
                false,
                job,
                source,
                sourceSession,
                walkDirPool,
                this.repository,
                this.fileSystemCore,
                this.completion,
                this.progress,
                ActiveSyncJobEvent.Origin.JOB_RECONCILIATION
            );
            this.progress.onDiscoveryFinished();
            this.awaitChangesApplied(job);
        } catch (Throwable t) {
            failure = t;
            // t is never reassigned, so this is a precise rethrow: only the checked exceptions the
            // try body can throw propagate, matching the throws clause.
            throw t;
        } finally {
            // Don't delete reconciliation additional events if job reconciliation was stopped
            if (!(failure instanceof JobStoppedException)) {
                // A stopped reconciliation keeps its additional events. A finished or failed one
                // clears them.
                try {
                    // Job reconciliation ended, so clear additional events
                    this.repository.clearAdditionalEvents(
                        job.getJobName()
                    );
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt during the clear becomes a stop only when nothing failed
                    // before. Otherwise the original failure propagates, with the interruption
                    // attached as suppressed.
                    if (failure == null)
                        throw JobStoppedException.fromFuture(this.completion);
                    else 
                        failure.addSuppressed(e);
                }
            }
        }
    }

    /**
     * The active sync applies what discovery found, and reports it to this reconciliation's
     * listener: the reconciliation lasts until it has.
     */
    private void awaitChangesApplied(JobConfig job) {
        try {
            // Waits in one-second slices and checks completion after each slice that times out, so
            // a stop is noticed within about a second. The loop ends once the repository reports
            // the changes applied.
            while (!this.repository.awaitChangesApplied(job.getJobName(), Duration.ofSeconds(1)))
                JobStoppedException.throwIfDone(this.completion);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw JobStoppedException.fromFuture(this.completion);
        }
    }
}
