package io.zalnetia.core.fileSyncTool;

import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.JobContext;
import io.zalnetia.JobReport;

import java.time.Instant;

/**
 * The state of a job.
 */
public enum JobState {
    /**
     * regular job which is not running and not scheduled.
     */
    STOPPED_REGULAR,
    /**
     * regular job which is not running and scheduled.
     */
    SCHEDULED_REGULAR,

    /**
     * regular job which is already running.
     */
    RUNNING_REGULAR,


    /**
     * Active job still needs to complete the first copy from source to destination, but it is not running and not scheduled.
     */
    STOPPED_ACTIVE_FIRST_COPY,

    /**
     * Active job still needs to complete the first copy from source to destination, but it is not running and scheduled.
     */
    SCHEDULED_ACTIVE_FIRST_COPY,

    /**
     * First copy of active job is already running.
     */
    RUNNING_ACTIVE_FIRST_COPY,

    /**
     * Active job past the first copy. No reconciliation nor active sync are running at the moment.
     */
    STOPPED_ACTIVE,

    /**
     * active job which is synchronizing at the moment.
     */
    RUNNING_ACTIVE_SYNC,

    /**
     * active job which is reconciling at the moment.
     */
    RUNNING_ACTIVE_RECONCILIATION;

    /**
     * Evaluates the schedule at the current instant and treats the job as not running.
     */
    public static JobState compute(JobSchedule jobSchedule, JobContext jobContext) {
        return compute(JobScheduleEvaluator.evaluate(jobSchedule, jobContext, Instant.now()));
    }

    public static JobState compute(JobSchedulingInfo schedInfo) {
        return compute(schedInfo, null, null);
    }

    public static JobState compute(JobSchedule jobSchedule, JobContext jobContext, JobReport runningReport, JobReport reconciliationReport) {
        return compute(JobScheduleEvaluator.evaluate(jobSchedule, jobContext, Instant.now()), runningReport, reconciliationReport);
    }

    /**
     * A running report takes precedence; schedInfo is read only when there is no report or a
     * REGULAR report has left its running phases.
     */
    public static JobState compute(JobSchedulingInfo schedInfo, JobReport runningReport, JobReport reconciliationReport) {
        if (runningReport != null) {
            return switch (runningReport.getProgress().getType()) {
                case REGULAR -> switch (runningReport.getProgress().getPhase()) {
                    case STARTED, DISCOVERING_AND_SYNCHRONIZING, SYNCHRONIZING -> RUNNING_REGULAR;
                    // A regular report in any other phase falls back to the schedule.
                    default -> schedInfo.isScheduled() ? SCHEDULED_REGULAR : STOPPED_REGULAR;
                };
                case ACTIVE_INITIAL -> RUNNING_ACTIVE_FIRST_COPY;
                // reconciliationReport is consulted only alongside an ACTIVE_SYNC running report
                // and is ignored otherwise.
                case ACTIVE_SYNC -> reconciliationReport != null ? RUNNING_ACTIVE_RECONCILIATION : RUNNING_ACTIVE_SYNC;
                // A reconciliation report must be passed as reconciliationReport, never as
                // runningReport.
                case ACTIVE_RECONCILIATION -> throw new IllegalStateException("unexpected running report type");
            };
        } else {
            return switch (schedInfo.getScheduleKind()) {
                case REGULAR_NOT_SCHEDULED -> STOPPED_REGULAR;
                case REGULAR_ONCE, REGULAR_RECURRENT -> schedInfo.isScheduled() ? SCHEDULED_REGULAR : STOPPED_REGULAR;
                case ACTIVE_INITIAL_NOT_SCHEDULED -> STOPPED_ACTIVE_FIRST_COPY;
                case ACTIVE_INITIAL -> schedInfo.isScheduled() ? SCHEDULED_ACTIVE_FIRST_COPY : STOPPED_ACTIVE_FIRST_COPY;
                // After the first copy, being scheduled does not change the state.
                case ACTIVE_RECONCILIATION_NOT_SCHEDULED, ACTIVE_RECONCILIATION -> STOPPED_ACTIVE;
            };
        }
    }

    /**
     * isRegular and isActiveSync are exact complements; each switch must list every constant,
     * which the compiler enforces.
     */
    public boolean isRegular() {
        return switch (this) {
            case STOPPED_REGULAR, SCHEDULED_REGULAR, RUNNING_REGULAR -> true;
            case STOPPED_ACTIVE_FIRST_COPY, SCHEDULED_ACTIVE_FIRST_COPY, RUNNING_ACTIVE_FIRST_COPY, STOPPED_ACTIVE, RUNNING_ACTIVE_SYNC, RUNNING_ACTIVE_RECONCILIATION -> false;

        };
    }

    public boolean isActiveSync() {
        return switch (this) {
            case STOPPED_REGULAR, SCHEDULED_REGULAR, RUNNING_REGULAR -> false;
            case STOPPED_ACTIVE_FIRST_COPY, SCHEDULED_ACTIVE_FIRST_COPY, RUNNING_ACTIVE_FIRST_COPY, STOPPED_ACTIVE, RUNNING_ACTIVE_SYNC, RUNNING_ACTIVE_RECONCILIATION -> true;
        };
    }

    public boolean isRunning() {
        return switch (this) {
            case STOPPED_REGULAR, SCHEDULED_REGULAR, STOPPED_ACTIVE_FIRST_COPY, SCHEDULED_ACTIVE_FIRST_COPY, STOPPED_ACTIVE -> false;
            case RUNNING_REGULAR, RUNNING_ACTIVE_FIRST_COPY, RUNNING_ACTIVE_SYNC, RUNNING_ACTIVE_RECONCILIATION -> true;
        };
    }
}
