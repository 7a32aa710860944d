/*
 * Tracks one reconciliation run. Action callbacks raise per-kind counters and append to the
 * success or error log. The job drives the phase through onDiscoveryStarted, then
 * onDiscoveryFinished, then one of finish, cancelByUser or failWithError. Every mutation and both
 * record builders hold the same lock, so a record is a consistent snapshot. The CopyCallback byte
 * hooks do nothing; byte progress arrives only through onBytesTransferred.
 */
package io.zalnetia.core.fileSyncTool.progress;

import io.zalnetia.JobConfig;
import io.zalnetia.JobReport;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CopyCallback;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CopyFileAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CreateDirAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.DeleteTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.RenameTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPerformanceData;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPhase;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ReconciliationProgress extends LiveProgress implements CopyCallback {
    /* Guards all mutable progress state */
    private final Object lock;
    /**
     * Fixed at construction; it names this run's log files and is the time stamped on every report
     * built from it.
     */
    private final Instant startTime;
    private final JobStartReason startReason;
    private JobPhase phase;

    /**
     * Each success callback raises one of the four per-kind counters together with successCount,
     * so successCount is their sum.
     */
    private long fileCount;
    private long dirCount;
    private long deleteCount;
    private long renameCount;
    private long successCount;

    /**
     * Never negative, because onBytesTransferred clamps the running total at zero.
     */
    private long bytesDone;
    private long errorCount;

    /**
     * The last file written for each log kind. It is null until the first write and is replaced by
     * the zip path when the record is archived.
     */
    private Path successLogPath;
    private Path errorLogPath;

    /**
     * phaseStartedAt is set when discovery starts; phaseEndedAt is set by whichever of finish,
     * cancelByUser or failWithError runs last.
     */
    private Instant phaseStartedAt;
    private Instant phaseEndedAt;

    public ReconciliationProgress(JobStartReason startReason) {
        lock = new Object();
        startTime = Instant.now();
        this.startReason = Objects.requireNonNull(startReason);
        phase = JobPhase.STARTED;

        fileCount = 0;
        dirCount = 0;
        deleteCount = 0;
        successCount = 0;
        bytesDone = 0;
        errorCount = 0;

        successLogPath = null;
        errorLogPath = null;

        phaseStartedAt = null;
        phaseEndedAt = null;
    }

    @Override
    public Instant getStartTime() {
        return startTime;
    }

    /**
     * No-op: this tracker ignores these copy hooks and counts bytes in onBytesTransferred instead.
     */
    @Override
    public void supportsSymlinks() {
    }

    @Override
    public void onBytesCopied(long bytes) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onBytesTransferred(long bytes) {
        synchronized (lock) {
            // Negative deltas are accepted and the total floors at zero: with 100 bytes done, a
            // delta of -150 leaves 0, not -50.
            bytesDone = Math.max(0, bytesDone + bytes);
        }
    }

    @Override
    public void onCopyFinished(CopyFileAction action, boolean isNew, String jobId) {
        synchronized (lock) {
            fileCount++;
            successCount++;
            // The log is written while the lock is held, so this tracker's lines are appended one
            // at a time and successLogPath matches the latest counter.
            logSuccess(SuccessfulAction.from(action, isNew), action.getPath(), jobId);
        }
    }

    @Override
    public void onDirectoryCreated(CreateDirAction action, String jobId) {
        synchronized (lock) {
            dirCount++;
            successCount++;
            logSuccess(SuccessfulAction.from(action), action.getPath(), jobId);
        }
    }

    @Override
    public void onTargetDeleted(DeleteTargetAction action, String targetPath, String jobId) {
        synchronized (lock) {
            deleteCount++;
            successCount++;
            logSuccess(SuccessfulAction.from(action), targetPath, jobId);
        }
    }

    @Override
    public void onTargetRenamed(RenameTargetAction action, String jobId) {
        synchronized (lock) {
            renameCount++;
            successCount++;
            logSuccess(SuccessfulAction.from(action), action.getPath(), jobId);
        }
    }

    /**
     * Callers already hold the lock. A write failure is only reported to the system logger; the
     * counters were raised before the call, and successLogPath keeps its previous value.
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
            // For source-side errors, the copy's source path or a placeholder is logged; for all
            // others, the action's own path.
            final String path = errorOrigin == FileSyncErrorOrigin.SOURCE ? describeAction(action) : action.getPath();
            // Unlike success logging, an I/O failure here propagates to the caller. errorCount is
            // not raised in that case, because the increment follows the write.
            errorLogPath = writeErrorLog(action.getType().toString(), errorOrigin, path,
                    ExceptionUtils.getRootCauseMessage(error), jobId);
            errorCount++;
        }
    }

    @Override
    public void onFileCopied(String ev, String path, String jobId) throws IOException {
        synchronized (lock) {
            // The arguments land crosswise in writeErrorLog, so the line reads "[Discovery]
            // [SOURCE] [path] - ev".
            errorLogPath = writeErrorLog("Discovery", FileSyncErrorOrigin.SOURCE, ev, path, jobId);
            errorCount++;
        }
    }

    public void onDiscoveryStarted() {
        synchronized (lock) {
            phase = JobPhase.DISCOVERING_AND_SYNCHRONIZING;
            phaseStartedAt = Instant.now();
        }
    }

    public void onDiscoveryFinished() {
        synchronized (lock) {
            // Advances only from the combined phase, so a finish, cancel or failure that has
            // already happened is not overwritten.
            if (phase == JobPhase.DISCOVERING_AND_SYNCHRONIZING)
                phase = JobPhase.SYNCHRONIZING;
        }
    }

    public void finish() {
        synchronized (lock) {
            // The end phase comes from the success and error counts alone.
            phase = JobProgress.derivePhase(successCount, errorCount);
            phaseEndedAt = Instant.now();
        }
    }

    public void cancelByUser() {
        synchronized (lock) {
            phase = JobPhase.CANCELLED_BY_USER;
            phaseEndedAt = Instant.now();
        }
    }

    public void failWithError(String jobId, Throwable error) {
        synchronized (lock) {
            try {
                // A failed log write is only reported to the system logger and does not stop the
                // phase change. errorCount is not raised on this path.
                errorLogPath = writeJobErrorLog(jobId, error);
            } catch (IOException exc) {
                Loggers.systemLogger.error("FILE-SYNC: An I/O error occurred when writing to an error log file", exc);
            }
            phase = JobPhase.FINISHED_WITH_ERROR;
            phaseEndedAt = Instant.now();
        }
    }

    @Override
    public JobProgress.Type getProgressType() {
        return JobProgress.Type.ACTIVE_RECONCILIATION;
    }

    @Override
    public JobReport buildRecord(JobConfig jobConfig, JobPerformanceData perfData) {
        synchronized (lock) {
            // The record type has the same simple name as this class, hence the fully qualified
            // name; the snapshot is taken under the lock.
            final JobReport jobReport = JobReport.create(new io.zalnetia.core.rocksdb.repository.fileSync.progress.ReconciliationProgress(
                    phase,
                    startReason,
                    phaseStartedAt,
                    phaseEndedAt,
                    fileCount,
                    dirCount,
                    deleteCount,
                    renameCount,
                    successCount,
                    bytesDone,
                    errorCount,
                    successLogPath == null ? null : successLogPath.toString(),
                    errorLogPath == null ? null : errorLogPath.toString()
            ), jobConfig);
            jobReport.setTime(getStartTime());
            return jobReport;
        }
    }

    @Override
    public JobReport buildArchivedRecord(JobConfig jobConfig, JobPerformanceData perfData) {
        synchronized (lock) {
            // Log paths are replaced by their zips before the snapshot, so this record and any
            // later one refer to the archives. A failed zip leaves the original path in place.
            successLogPath = zipLogFile(successLogPath).orElse(null);
            errorLogPath = zipLogFile(errorLogPath).orElse(null);
            final JobReport jobReport = JobReport.create(new io.zalnetia.core.rocksdb.repository.fileSync.progress.ReconciliationProgress(
                    phase,
                    startReason,
                    phaseStartedAt,
                    phaseEndedAt,
                    fileCount,
                    dirCount,
                    deleteCount,
                    renameCount,
                    successCount,
                    bytesDone,
                    errorCount,
                    successLogPath == null ? null : successLogPath.toString(),
                    errorLogPath == null ? null : errorLogPath.toString()
            ), jobConfig);
            jobReport.setTime(getStartTime());
            return jobReport;
        }
    }
}
