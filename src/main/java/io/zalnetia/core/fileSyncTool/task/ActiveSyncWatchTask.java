/*
 * Keeps a job's active-sync watch running until it is stopped. It opens a watch session and an
 * event source on the job's source, then repeatedly lists events, stores them in the repository
 * and schedules follow-up discovery for the paths they touch. When the session fails it reopens
 * the source, pausing three seconds after ordinary errors and recording only the first error of a
 * run. The current watch session is kept in a shared field, so onFinish can close it under the
 * same lock.
 */
package io.zalnetia.core.fileSyncTool.task;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.fileSyncTool.ActiveSyncScheduler;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFailureException;
import io.zalnetia.core.fileSyncTool.progress.SyncProgress;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.JobSourceConnectionState;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncJobEvent;
import io.zalnetia.JobConfig;
import io.zalnetia.SessionOption;
import io.zalnetia.StorageUrl;
import io.zalnetia.SyncJobSource;
import io.zalnetia.WatchFailureHandler;
import io.zalnetia.SyncEventSource;

import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ActiveSyncWatchTask extends AbstractFileSyncTask {

    private final ScheduledExecutorService executor;
    private final FileSyncRepository repository;
    private final FileSystemCore fileSystemCore;
    private final SyncProgress progressTracker;

    private final Object watcherLock;
    /**
     * The last session opened by openWatcher, read and written only under watcherLock.
     */
    private SyncJobSource watcher;

    public ActiveSyncWatchTask(
        ScheduledExecutorService executor, 
        FileSyncRepository repository, 
        FileSystemCore fileSystemCore,
        SyncProgress progressTracker
    ) {
        this.executor = Objects.requireNonNull(executor);
        this.repository = Objects.requireNonNull(repository);
        this.fileSystemCore = Objects.requireNonNull(fileSystemCore);
        this.progressTracker = Objects.requireNonNull(progressTracker);
        this.watcherLock = new Object();
        this.watcher = null;
    }

    @Override
    public void process(JobConfig job) {
        try {
            // One handler serves the whole task. For each failing path it logs and records the
            // error in the progress, and it throws only if that recording fails.
            WatchFailureHandler watchErrorPolicy = createErrorHandler();
            // Gates error reporting. While true, the next error is logged and recorded; it then
            // stays false until a reopened source reports CONNECTED.
            boolean firstTime = true;
            // The outer loop reopens the source after each failure. A SourceFailureException
            // retries at once with no delay and no record; other FileSyncExceptions retry after a
            // three-second pause.
            while (true) {
                JobStoppedException.throwIfDone(this.completion);
                JobSource source = this.fileSystemCore.findSource(
                    job.requireSourceId()
                ).orElseThrow(
                    () -> new FileSyncException(UserErrorType.FILE_SYNC_UNKNOWN_SOURCE_ID, job.requireSourceId(), FileSyncErrorOrigin.SOURCE)
                );
                // Both resources close on every exit from the inner loop, the event source first
                // and then the session.
                try (SyncJobSource sourceSession = this.openWatcher(source, job.getJobName());
                     SyncEventSource eventSource = source.startActiveSync(sourceSession, job.requireSourceConfig())) {
                    // After an earlier error, reporting is re-armed only if the reopened source is
                    // connected. For example: an error is reported, the source reopens with state
                    // CONNECTED, and the next error is reported again; if the state is anything
                    // else, it is not.
                    if (!firstTime)
                        firstTime = this.fileSystemCore.getConnectionState(source).getType().equals(JobSourceConnectionState.Type.CONNECTED);
                    // Root used to resolve the relative paths carried by the event counters.
                    StorageUrl root = source.resolveLocation(this.fileSystemCore, sourceSession, job.requireSourceConfig());
                    // This loop has no normal exit. It ends only through an exception, which
                    // closes the session and the event source.
                    while (true) {
                        JobStoppedException.throwIfDone(this.completion);
                        List<ActiveSyncJobEvent> events;
                        events = eventSource.listEvents(watchErrorPolicy);
                        // The repository stores the batch and returns counters for the touched
                        // paths, which drive discovery scheduling.
                        List<FileSyncRepository.EventCounter> touched = this.repository.addWatchEvents(
                            job.getJobName(), 
                            events, 
                            source.getSeparator()
                        );
                        this.scheduleDiscovery(job, source, sourceSession, root, touched);
                    }
                } catch (SourceFailureException e) {
                    // Source failed, retry
                } catch (FileSyncException e) {
                    // If the job was stopped meanwhile, the error ends as a stop instead of a
                    // retry.
                    JobStoppedException.throwIfDone(this.completion);
                    // Let's retry...
                    if (firstTime) {
                        firstTime = false;
                        Loggers.systemLogger.error("FILE-SYNC: error reading active sync watch event", e);
                        this.progressTracker.recordWatchError(e);
                    }
                    // An interrupted pause is treated as a stop, with the interrupt flag restored.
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
            // A stop is only logged and is never recorded as a watch error.
            Loggers.systemLogger.warn("FILE-SYNC: job {} active sync watch was stopped by '{}'", job.getJobName(), e.getOrigin());
        } catch (FileSyncException e) {
            Loggers.systemLogger.error("FILE-SYNC: job {} active sync watch aborted with error", job.getJobName(), e);
            // Errors thrown outside the retry catch, such as an unknown source id, end the watch
            // and are recorded.
            this.progressTracker.recordWatchError(e);
        } catch (Throwable t) {
            Loggers.systemLogger.error("FILE-SYNC: !!! job {} active sync watch aborted with internal error !!!", job.getJobName(), t);
            Exception e = new Exception("Internal error! Please contact Example team");
            this.progressTracker.recordWatchError(e);
        } 
    }

    /**
     * The watch reports a folder that appeared, not what it holds: such a folder, or one that
     * changed many times, is walked again by the internal reconciliation.
     */
    private void scheduleDiscovery(JobConfig job, JobSource source, SyncJobSource session, StorageUrl root,
            List<FileSyncRepository.EventCounter> touched) throws FileSyncException {
        // The LinkedHashSet drops duplicate counters, compared by equals, while keeping first-seen
        // order, so each counter is checked once per batch.
        for (FileSyncRepository.EventCounter counter : new LinkedHashSet<>(touched)) {
            // When no attributes come back, the counter is skipped and no discovery is scheduled
            // for it.
            Optional<BasicFileAttributes> attributes = source.getAttributes(root.resolve(counter.getPath()).toString(), session, job.requireSourceConfig());
            if (attributes.isPresent())
                ActiveSyncScheduler.scheduleDiscoveryEvent(counter, attributes.get(), job.getJobName(), this.repository, job.getSourcePath());
        }
    }

    private WatchFailureHandler createErrorHandler() {
        return (path, e) -> {
            // Called for each failing path. It logs, records the root-cause message for that path,
            // then returns.
            Loggers.systemLogger.warn("FILE-SYNC: Skipping file/folder '{}' due to error while watching events: {}", path, e.toString());
            try {
                this.progressTracker.recordWatchEvent(
                    path, 
                    ExceptionUtils.getRootCauseMessage(e)
                );
            } catch (IOException ie) {
                // A failure to record the error is raised as an IO_ERROR FileSyncException with
                // origin OTHER.
                throw new FileSyncException(UserErrorType.IO_ERROR, ie, FileSyncErrorOrigin.OTHER);
            }
        };
    }

    private SyncJobSource openWatcher(JobSource source, String jobName) {
        // Shares the lock with onFinish, so the session cannot be replaced while it is being
        // closed.
        synchronized (this.watcherLock) {
            this.watcher = source.createSession(
                this.fileSystemCore,
                new SessionOption.Watch(
                    jobName, 
                    this.executor, 
                    this.repository
                )
            );
            return this.watcher;
        }
    }

    @Override
    protected void onFinish() {
        // Closes the most recently opened session, if there is one.
        synchronized (this.watcherLock) {
            if (this.watcher != null) {
                this.watcher.close();
            }
        }
    }
}
