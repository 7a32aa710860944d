/*
 * Turns the counters, timestamps and log paths inherited from AbstractJobProgress into persisted
 * JobReport records tagged ACTIVE_INITIAL. Both builders read the shared state under the inherited
 * lock. They copy it, with the start reason and the given performance data, into the
 * repository-layer InitialProgress record. buildArchivedRecord first replaces the two log paths
 * with their zipped versions, so any record built afterwards also points at the archives.
 */
package io.zalnetia.core.fileSyncTool.progress;

import io.zalnetia.JobConfig;
import io.zalnetia.JobReport;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPerformanceData;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;

/**
 * Concrete tracker for the initial run of a job: the superclass does all counting, and this class
 * chooses only the progress type and the record shape.
 */
public class InitialProgress extends AbstractJobProgress {
    public InitialProgress(JobStartReason startReason) {
        super(startReason);
    }

    @Override
    public JobProgress.Type getProgressType() {
        return JobProgress.Type.ACTIVE_INITIAL;
    }

    @Override
    public JobReport buildRecord(JobConfig jobConfig, JobPerformanceData perfData) {
        // Holding the lock keeps the snapshot consistent, because no callback can raise a counter
        // or swap a log path between one field being read and the next.
        synchronized (lock) {
            // The record class has the same simple name as this class, so it must be written fully
            // qualified. A null log path is passed on as null, not as the string "null".
            final JobReport jobReport = JobReport.create(new io.zalnetia.core.rocksdb.repository.fileSync.progress.InitialProgress(
                    phase,
                    itemsProcessed,
                    successfulTransfers,
                    skippedItems,
                    successfulDeletions,
                    failedItems,
                    renamedItems,
                    totalOperations,
                    successfulActions,
                    bytesProcessed,
                    pendingBytes,
                    errorCount,
                    successLogPath == null ? null : successLogPath.toString(),
                    errorLogPath == null ? null : errorLogPath.toString(),
                    discoveryStartedAt,
                    synchronizingStartedAt,
                    finishedAt,
                    startReason,
                    perfData
            ), jobConfig);
            jobReport.setTime(getStartTime());
            return jobReport;
        }
    }

    @Override
    public JobReport buildArchivedRecord(JobConfig jobConfig, JobPerformanceData perfData) {
        synchronized (lock) {
            // zipLogFile keeps null as null and hands back the original path when zipping fails,
            // so the field still names an existing file. The fields themselves are overwritten,
            // not only the report.
            successLogPath = zipLogFile(successLogPath).orElse(null);
            errorLogPath = zipLogFile(errorLogPath).orElse(null);
            // As in buildRecord, the report time is the run start.
            final JobReport jobReport = JobReport.create(new io.zalnetia.core.rocksdb.repository.fileSync.progress.InitialProgress(
                    phase,
                    itemsProcessed,
                    successfulTransfers,
                    skippedItems,
                    successfulDeletions,
                    failedItems,
                    renamedItems,
                    totalOperations,
                    successfulActions,
                    bytesProcessed,
                    pendingBytes,
                    errorCount,
                    successLogPath == null ? null : successLogPath.toString(),
                    errorLogPath == null ? null : errorLogPath.toString(),
                    discoveryStartedAt,
                    synchronizingStartedAt,
                    finishedAt,
                    startReason,
                    perfData
            ), jobConfig);
            jobReport.setTime(getStartTime());
            return jobReport;
        }
    }
}
