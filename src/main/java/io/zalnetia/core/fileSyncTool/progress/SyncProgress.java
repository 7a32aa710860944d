/*
 * Tracks a continuous sync job whose statistics are kept per local calendar day. create resumes
 * the persisted ACTIVE_SYNC report when the current time still falls on that report's start day;
 * otherwise it starts from zero. refresh is then called repeatedly: within the day it saves a live
 * report, and after the day has ended it archives the report with zipped logs, remembers its name
 * in the job context and resets the counters for a new day. clearIfElapsed later drops that
 * remembered name once the archived report's offset has passed, optionally notifying the handler.
 * Counters change under one lock, while the error origin and message are volatile for lock-free
 * reads.
 */
package io.zalnetia.core.fileSyncTool.progress;

import io.zalnetia.JobConfig;
import io.zalnetia.JobContext;
import io.zalnetia.JobReport;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.FileSyncUtils;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CopyFileAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CreateDirAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.DeleteTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.RenameTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPerformanceData;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class SyncProgress extends LiveProgress {
    /* Guards all mutable progress state */
    private final Object lock = new Object();
    /**
     * Used for the day's log files and for repository lookups. The error recorders use this field,
     * while the action callbacks use the jobId they are given.
     */
    private final String jobId;
    private final FileSyncRepository repository;
    private final FileSystemCore handler;
    private final JobStartReason startReason;

    /**
     * Start of the current day window, either resumed from the stored report or reset to the
     * rollover time by refresh.
     */
    private Instant startTime;
    /**
     * Time of the last refresh, capped at the end of the start day.
     */
    private Instant lastUpdate;

    /**
     * createdCount counts every finished copy, new or not, and updatedCount counts created
     * directories. create restores them from the stored copied-file and created-folder figures.
     */
    private long createdCount;
    private long updatedCount;
    private long deletedCount;
    private long renamedCount;
    private long successCount;

    private long bytesDone;
    private long errorCount;

    private Path successLogPath;
    private Path errorLogPath;

    /* « Transient fields to be reset on sync progress flush » */
    private volatile String errorOrigin;
    /**
     * Volatile so the getters can read them without the lock. recordError sets them, and only a
     * day rollover in refresh clears them.
     */
    private volatile String errorMessage;

    public static SyncProgress create(String jobId, JobStartReason jobStartReason,
                                      FileSyncRepository repository, FileSystemCore handler) {
        final JobReport jobReport = FileSyncUtils.findJobProgressByNameAndType(
                jobId, Set.of(JobProgress.Type.ACTIVE_SYNC), repository
        );
        final Instant currentInstant = Instant.now();
        // Resumes only if now lies between the stored start and the last instant of that start's
        // local day, both inclusive. A run started at 09:00 and resumed at 23:00 the same day
        // continues; a call just after midnight, or one before the start after a clock change,
        // begins afresh.
        if (jobReport != null && jobReport.getProgress() instanceof io.zalnetia.core.rocksdb.repository.fileSync.progress.SyncProgress syncProgress &&
            (currentInstant.compareTo(syncProgress.getStartTime()) >= 0 && currentInstant.compareTo(
                    endOfDay(syncProgress.getStartTime())) <= 0))
        {
            // The stored end time becomes lastUpdate. The stored log paths, held as strings, are
            // turned back into paths by the constructor.
            return new SyncProgress(
                    jobId,
                    repository,
                    handler,
                    jobStartReason,
                    syncProgress.getStartTime(),
                    syncProgress.getEndTime(),
                    syncProgress.getCopiedFiles(),
                    syncProgress.getCreatedFolders(),
                    syncProgress.getDeletedFiles(),
                    syncProgress.getRenamedFiles(),
                    syncProgress.getDoneActions(),
                    syncProgress.getCopiedBytes(),
                    syncProgress.getFailedFiles(),
                    syncProgress.getLogMessage(JobProgress.LogType.SUCCESS),
                    syncProgress.getLogMessage(JobProgress.LogType.ERROR)
            );
        }
        else {
            // Fresh window: start and last update are both now, counters are zero, and no logs
            // exist yet.
            return new SyncProgress(
                    jobId,
                    repository,
                    handler,
                    jobStartReason,
                    currentInstant,
                    currentInstant,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    null,
                    null
            );
        }
    }

    private SyncProgress(String jobId, FileSyncRepository repository, FileSystemCore handler, JobStartReason startReason,
                         Instant startTime, Instant lastUpdate, long createdCount, long updatedCount, long deletedCount,
                         long renamedCount, long successCount, long bytesDone, long errorCount, String successLogPath,
                         String errorLogPath) {
        this.jobId = Objects.requireNonNull(jobId);
        this.repository = Objects.requireNonNull(repository);
        this.handler = Objects.requireNonNull(handler);
        this.startReason = Objects.requireNonNull(startReason);
        this.startTime = Objects.requireNonNull(startTime);
        this.lastUpdate = Objects.requireNonNull(lastUpdate);
        this.createdCount = createdCount;
        this.updatedCount = updatedCount;
        this.deletedCount = deletedCount;
        this.renamedCount = renamedCount;
        this.successCount = successCount;
        this.bytesDone = bytesDone;
        this.errorCount = errorCount;

        this.successLogPath = successLogPath == null ? null : Path.of(successLogPath);
        this.errorLogPath = errorLogPath == null ? null : Path.of(errorLogPath);
        this.errorOrigin = null;
        this.errorMessage = null;
    }

    /* Can refresh if same day with start time. If it does refresh, stats are flushed. */
    public boolean refresh(JobPerformanceData perfData) {
        /* Validate job's presence before continuing */
        final JobConfig jobConfig = repository.getJob(jobId);
        // Without a job config, nothing is saved and the state is untouched. The result is true
        // only when a day rollover happened.
        if (jobConfig == null)
            return false;

        synchronized (lock) {
            final Instant currentInstant = Instant.now();
            // The last nanosecond of the start time's day in the system default zone.
            final Instant offset = endOfDay(startTime);
            // Caps lastUpdate so that a refresh running after midnight still closes the old window
            // at its end. For a start at 10:00 and a refresh at 00:05 the next day, the archived
            // report ends at 23:59:59.999999999.
            lastUpdate = CommonUtils.min(currentInstant, offset);
            if (currentInstant.compareTo(offset) <= 0) {
                // Same day: the live report is saved with the current figures, and false is still
                // returned.
                final JobReport jobReport = buildRecord(jobConfig, perfData);
                repository.saveReport(jobReport, true);
                // Runs on every refresh, so an earlier archived report is cleared as soon as its
                // offset passes, even in the middle of a day.
                clearIfElapsed(currentInstant, jobConfig.getOptions().shouldNotifySource());
                return false;
            } else {
                /* Store old report and remember its name */
                final JobReport jobReport = buildArchivedRecord(jobConfig, perfData);
                repository.saveReport(jobReport, true);
                repository.updateContext(
                        jobId, ctx -> ctx.setArchivedReportName(
                                jobReport.getReportName()
                        )
                );
                /* Zero-state most of the fields */
                startTime = currentInstant;
                lastUpdate = currentInstant;
                createdCount = 0;
                updatedCount = 0;
                deletedCount = 0;
                renamedCount = 0;
                successCount = 0;

                bytesDone = 0;
                errorCount = 0;

                successLogPath = null;
                errorLogPath = null;

                errorOrigin = null;
                errorMessage = null;

                // Runs after the new name was stored, so the check applies to the report just
                // archived.
                clearIfElapsed(currentInstant, jobConfig.getOptions().shouldNotifySource());
                return true;
            }
        }
    }

    private void clearIfElapsed(final Instant currentInstant, boolean notifySource) {
        // Follows the context to the stored archived report name and loads that report; a missing
        // context, name or report yields null.
        final JobReport previousJobReport = Optional.ofNullable(repository.getContext(jobId))
                .map(JobContext::getArchivedReportName).map(repository::getReport).orElse(null);
        if (previousJobReport == null)
            return;

        final Instant startTimeOffset = previousJobReport.getOffsetOptional().orElse(null);
        // A report without an offset, or one whose offset is still ahead, stays remembered for a
        // later refresh.
        if (startTimeOffset == null || currentInstant.isBefore(startTimeOffset))
            return;

        /* Forget the stored report name and hand the elapsed report to the handler */
        repository.updateContext(
                jobId, ctx -> ctx.setArchivedReportName((String) null)
        );

        // The handler is called even when the source cannot be resolved, in which case it receives
        // null.
        if (notifySource) {
            final JobSource jobSource = previousJobReport.getJobOptional().map(JobConfig::requireSourceId)
                    .flatMap(handler::findSource).orElse(null);
            handler.onReportElapsed(previousJobReport, jobSource);
        }
    }

    private static Instant endOfDay(Instant instant) {
        // Setting nano-of-day to LocalTime.MAX gives 23:59:59.999999999 local time on the same
        // date.
        return instant.atZone(ZoneId.systemDefault()).with(ChronoField.NANO_OF_DAY, LocalTime.MAX.toNanoOfDay())
                .toInstant();
    }

    @Override
    public Instant getStartTime() {
        return startTime;
    }

    @Override
    public void onBytesTransferred(long bytes) {
        synchronized (lock) {
            // Floors the byte total at zero, so a negative correction cannot make it negative.
            bytesDone = Math.max(0, bytesDone + bytes);
        }
    }

    @Override
    public void onCopyFinished(CopyFileAction action, boolean created, String jobId) {
        synchronized (lock) {
            createdCount++;
            successCount++;
            // The created flag only changes the log wording between created and updated file; both
            // cases raise createdCount.
            logSuccess(SuccessfulAction.from(action, created), action.getPath(), jobId);
        }
    }

    @Override
    public void onDirectoryCreated(CreateDirAction action, String jobId) {
        synchronized (lock) {
            updatedCount++;
            successCount++;
            logSuccess(SuccessfulAction.from(action), action.getPath(), jobId);
        }
    }

    @Override
    public void onTargetDeleted(DeleteTargetAction action, String targetPath, String jobId) {
        synchronized (lock) {
            deletedCount++;
            successCount++;
            logSuccess(SuccessfulAction.from(action), targetPath, jobId);
        }
    }

    @Override
    public void onTargetRenamed(RenameTargetAction action, String jobId) {
        synchronized (lock) {
            renamedCount++;
            successCount++;
            logSuccess(SuccessfulAction.from(action), action.getPath(), jobId);
        }
    }

    /**
     * Callers hold the lock. A failed write only goes to the system logger and keeps the previous
     * path.
     */
    private void logSuccess(SuccessfulAction successAction, String ev, String jobId) {
        try {
            successLogPath = writeSuccessLog(successAction, ev, jobId);
        } catch (IOException exc) {
            Loggers.systemLogger.error("FILE-SYNC: An I/O error occurred when writing to a success log file", exc);
        }
    }

    @Override
    public void onActionFailed(JobAction action, Throwable error, String jobId) throws IOException {
        synchronized (lock) {
            final FileSyncErrorOrigin errorOrigin = originOf(error);
            // Source-side errors log the copy's source path or a placeholder; all others log the
            // action's own path.
            final String path = errorOrigin == FileSyncErrorOrigin.SOURCE ? describeAction(action) : action.getPath();
            errorLogPath = writeErrorLog(action.getType().toString(), errorOrigin, path,
                    ExceptionUtils.getRootCauseMessage(error), jobId);
            errorCount++;
        }
    }

    /**
     * Writes the job-level error first, so if that throws, neither errorCount nor the transient
     * origin and message change. A FileSyncException contributes its user message; any other error
     * contributes its root cause message.
     */
    public void recordError(Throwable exc) {
        synchronized (lock) {
            try {
                errorLogPath = writeJobErrorLog(jobId, exc);
                errorCount++;
                errorOrigin = originOf(exc).toString();
                errorMessage = exc instanceof FileSyncException erxcp ? erxcp.getUserMessage() :
                        ExceptionUtils.getRootCauseMessage(exc);
            } catch (IOException e) {
                Loggers.systemLogger.error("FILE-SYNC: An I/O error occurred when writing to an error log file", e);
            }
        }
    }

    public void recordWatchEvent(String ev, String path) throws IOException {
        synchronized (lock) {
            // The arguments land crosswise, so the line reads "[WatchEvent] [SOURCE] [path] - ev".
            // An I/O failure propagates and leaves errorCount as it was.
            errorLogPath = writeErrorLog("WatchEvent", FileSyncErrorOrigin.SOURCE, ev, path, jobId);
            errorCount++;
        }
    }

    public void recordWatchError(Throwable exc) {
        synchronized (lock) {
            try {
                // Watch errors have no item path, so the fixed "[general]" marker takes the path's
                // place in the line.
                errorLogPath = writeErrorLog("Watch", originOf(exc), "[general]",
                        ExceptionUtils.getRootCauseMessage(exc), jobId);
                errorCount++;
            } catch (IOException e) {
                Loggers.systemLogger.error("FILE-SYNC: An I/O error occurred when writing to an error log file", e);
            }
        }
    }

    public void recordReconciliationError(Throwable exc) {
        synchronized (lock) {
            try {
                // Same shape as recordWatchError, labelled as an internal reconciliation error.
                errorLogPath = writeErrorLog("InternalReconciliation", originOf(exc),
                        "[general]", ExceptionUtils.getRootCauseMessage(exc), jobId);
                errorCount++;
            } catch (IOException e) {
                Loggers.systemLogger.error("FILE-SYNC: An I/O error occurred when writing to an error log file", e);
            }
        }
    }

    public String getErrorOrigin() {
        return errorOrigin;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public JobProgress.Type getProgressType() {
        return JobProgress.Type.ACTIVE_SYNC;
    }

    @Override
    public JobReport buildRecord(JobConfig jobConfig, JobPerformanceData perfData) {
        synchronized (lock) {
            // The phase is derived from the counts at build time rather than stored. The pending
            // count is queried from the repository while the lock is held.
            final JobReport jobReport = JobReport.create(new io.zalnetia.core.rocksdb.repository.fileSync.progress.SyncProgress(
                    JobProgress.derivePhase(successCount, errorCount),
                    startReason,
                    startTime,
                    lastUpdate,
                    createdCount,
                    updatedCount,
                    deletedCount,
                    renamedCount,
                    successCount,
                    bytesDone,
                    repository.getPendingCount(jobId),
                    errorCount,
                    successLogPath == null ? null : successLogPath.toString(),
                    errorLogPath == null ? null : errorLogPath.toString(),
                    perfData
            ), jobConfig);
            // The report time is this window's start, which changes at each day rollover.
            jobReport.setTime(getStartTime());
            return jobReport;
        }
    }

    @Override
    public JobReport buildArchivedRecord(JobConfig jobConfig, JobPerformanceData perfData) {
        synchronized (lock) {
            // Logs are zipped first, and the fields keep the zip paths; refresh clears them right
            // after archiving.
            successLogPath = zipLogFile(successLogPath).orElse(null);
            errorLogPath = zipLogFile(errorLogPath).orElse(null);
            // Pending is reported as 0 in the archived record instead of being queried.
            final JobReport jobReport = JobReport.create(new io.zalnetia.core.rocksdb.repository.fileSync.progress.SyncProgress(
                    JobProgress.derivePhase(successCount, errorCount),
                    startReason,
                    startTime,
                    lastUpdate,
                    createdCount,
                    updatedCount,
                    deletedCount,
                    renamedCount,
                    successCount,
                    bytesDone,
                    0,
                    errorCount,
                    successLogPath == null ? null : successLogPath.toString(),
                    errorLogPath == null ? null : errorLogPath.toString(),
                    perfData
            ), jobConfig);
            jobReport.setTime(getStartTime());
            return jobReport;
        }
    }
}
