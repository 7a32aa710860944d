/*
 * Consumes the job's internal reconciliation events until it is stopped. It polls the events from
 * the repository and runs discovery on each event's path under the resolved source location, with
 * a flag set for flat-discovery events. Per-path discovery failures are only logged through a
 * callback whose other hooks do nothing. After source errors it reopens the session following a
 * three-second pause, except on high-severity errors and stops, which end the task. The walk pool
 * is shut down on exit.
 */
package io.zalnetia.core.fileSyncTool.task;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.fileSyncTool.performance.PerformanceListener;
import io.zalnetia.core.fileSyncTool.progress.SyncProgress;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.JobSourceConnectionState;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CopyCallback;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncInternalEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncJobEvent;
import io.zalnetia.JobConfig;
import io.zalnetia.SessionOption;
import io.zalnetia.StorageUrl;
import io.zalnetia.SyncJobSource;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;

public class ReconciliationTask extends AbstractFileSyncTask {
    
    private final ScheduledExecutorService executor;
    private final FileSyncRepository repository;
    private final FileSystemCore fileSystemCore;
    private final SyncProgress progressTracker;
    /**
     * Callback handed to discovery. Only onFileCopied acts, logging the path that could not be
     * discovered together with its error message.
     */
    private final CopyCallback listener;

    public ReconciliationTask(        
        ScheduledExecutorService executor, 
        FileSyncRepository repository, 
        FileSystemCore fileSystemCore,
        SyncProgress progressTracker
    ) {
        this.executor = Objects.requireNonNull(executor);
        this.repository = Objects.requireNonNull(repository);
        this.fileSystemCore = Objects.requireNonNull(fileSystemCore);
        this.progressTracker = Objects.requireNonNull(progressTracker);
        this.listener = new CopyCallback() {    
            @Override
            public void supportsSymlinks() {}
            @Override
            public void onBytesCopied(long bytes) {}
            @Override
            public void onComplete() {}
            @Override
            public void onCancel() {}
            
            @Override
            public void onFileCopied(String fileEntryPath, String errorMessage, String reconciliationPath) {
                Loggers.systemLogger.warn("FILE-SYNC: Internal reconciliation for {} failed to discover path '{}': {}", reconciliationPath, fileEntryPath, errorMessage);
            }
        };
    }
    
    @Override
    protected void process(JobConfig job) {

        ForkJoinPool walkDirPool = this.createWalkPool(job);
        try {
            // The same reporting gate as the watch task: only the first error of a run is
            // recorded, and reporting is re-armed when a reopened source is CONNECTED.
            boolean firstTime = true;
            while (true) {
                JobStoppedException.throwIfDone(this.completion);
                // Source creation
                JobSource source = this.fileSystemCore.findSource(
                    job.requireSourceId()
                ).orElseThrow(
                    () -> new FileSyncException(UserErrorType.FILE_SYNC_UNKNOWN_SOURCE_ID, job.requireSourceId(), FileSyncErrorOrigin.SOURCE)
                );

                // A cancellable session tied to this task's completion, reopened after each
                // recoverable error.
                try (SyncJobSource sourceSession = source.createSession(
                    this.fileSystemCore,
                    new SessionOption.Cancellable(
                        this.completion,
                        this.executor, 
                        PerformanceListener.NOOP
                    )
                )) {
                    StorageUrl sourceBasePath = source.resolveLocation(
                        this.fileSystemCore,
                        sourceSession, 
                        job.requireSourceConfig()
                    );

                    // Checked after the location resolves, so reporting is re-armed only when the
                    // session got this far and the source reports CONNECTED.
                    if (!firstTime)
                        firstTime = this.fileSystemCore.getConnectionState(source).getType().equals(JobSourceConnectionState.Type.CONNECTED);
                    // Runs until an exception. Each round polls one batch and runs discovery for
                    // all of it before polling again.
                    while (true) {
                        JobStoppedException.throwIfDone(this.completion);
                        List<ActiveSyncInternalEvent> allEvents =  this.fetchEvents(
                            job,
                            source
                        );

                        this.runEvents(
                            job, 
                            source, 
                            sourceSession, 
                            walkDirPool, 
                            sourceBasePath, 
                            allEvents
                        );
                    }
                } catch (FileSyncException e) {
                    // A stop that arrives during the error takes precedence over the error.
                    JobStoppedException.throwIfDone(this.completion);
                    // High-severity errors are not retried. The rethrow leaves the loop and is
                    // logged and recorded by the outer FileSyncException catch.
                    if (e.getSeverity() == FileSyncException.Severity.HIGH) {
                        throw e;
                    }
                    // Let's retry...
                    if (firstTime) {
                        firstTime = false;
                        Loggers.systemLogger.error("FILE-SYNC: error reading active sync internal reconciliation event", e);
                        this.progressTracker.recordReconciliationError(e);
                    }
                    // An interrupted pause counts as a stop, with the interrupt flag restored.
                    try {
                        // Sleep a bit before retrying
                        Thread.sleep(Duration.ofSeconds(3));
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw JobStoppedException.fromFuture(this.completion);
                    }
                }
            }
        } catch (JobStoppedException e) {
            Loggers.systemLogger.warn("FILE-SYNC: job {} active sync internal reconciliation was stopped by '{}'", job.getJobName(), e.getOrigin());
        } catch (FileSyncException e) {
            Loggers.systemLogger.error("FILE-SYNC: job {} active sync internal reconciliation aborted with error", job.getJobName(), e);
            this.progressTracker.recordReconciliationError(e);
        } catch (Throwable t) {
            Loggers.systemLogger.error("FILE-SYNC: !!! job {} active sync internal reconciliation aborted with internal error !!!", job.getJobName(), t);
            Exception e = new Exception("Internal error! Please contact Example team");
            this.progressTracker.recordReconciliationError(e);
        } finally {
            // Cancels any walk tasks still in the pool, on every exit.
            walkDirPool.shutdownNow();
        }
    }

    private void runEvents(JobConfig job, JobSource source, SyncJobSource sourceSession, ForkJoinPool walkDirPool, StorageUrl sourceBasePath,
    List<ActiveSyncInternalEvent> allEvents) throws FileSyncException {
        Loggers.systemLogger.debug("FILE-SYNC: Running {} internal reconciliation discovery events", allEvents.size());
        // Events run one by one in poll order. An exception in one leaves the rest of the batch
        // unrun and moves to the retry handling.
        for (ActiveSyncInternalEvent event : allEvents) {
            Loggers.systemLogger.debug("FILE-SYNC: - running an internal reconciliation {} event for: {}", event.getAction(), event.getPath());

            // The path is the event's relative path resolved under the source base. The second
            // argument is true only for FLAT_DISCOVERY events.
            JobActionDiscovery.discover(
                sourceBasePath.resolve(event.getPath()).toString(), 
                event.getAction().equals(ActiveSyncInternalEvent.Action.FLAT_DISCOVERY),
                job,
                source,
                sourceSession,
                walkDirPool,
                this.repository,
                this.fileSystemCore,
                this.completion,
                this.listener,
                ActiveSyncJobEvent.Origin.INTERNAL_RECONCILIATION
            );
        }
    }

    private List<ActiveSyncInternalEvent> fetchEvents(JobConfig job, JobSource source) {
        try {
            // The poll can be interrupted; an interrupt becomes a JobStoppedException, with the
            // flag restored.
            return this.repository.pollInternalEvents(
                job.getJobName(), 
                source.getSeparator()
            );
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw JobStoppedException.fromFuture(this.completion);
        }
    }
}
