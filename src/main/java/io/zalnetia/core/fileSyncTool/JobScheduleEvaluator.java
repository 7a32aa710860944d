package io.zalnetia.core.fileSyncTool;

import io.zalnetia.JobContext;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.ActiveSyncSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.NoneSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.OnceSchedule;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * Evaluates job schedules. Scheduled jobs are checked once every checkInterval, and a run is due
 * from its time until one interval later.
 */
public final class JobScheduleEvaluator {
    public static final Duration checkInterval = Duration.ofMinutes(1);

    private JobScheduleEvaluator() {
    }

    /**
     * An active sync job uses its initial run schedule until its first copy has finished (the
     * context has a lease), then its reconciliation schedule.
     */
    public static JobSchedulingInfo evaluate(JobSchedule schedule, JobContext context, Instant now) {
        if (schedule instanceof ActiveSyncSchedule active) {
            var firstCopyDone = context != null && context.getLease() != null;
            var inner = firstCopyDone ? active.getReconciliationSchedule() : active.getInitialRunSchedule();
            var none = inner instanceof NoneSchedule;
            var kind = firstCopyDone
                    ? (none ? JobSchedulingInfo.Kind.ACTIVE_RECONCILIATION_NOT_SCHEDULED : JobSchedulingInfo.Kind.ACTIVE_RECONCILIATION)
                    : (none ? JobSchedulingInfo.Kind.ACTIVE_INITIAL_NOT_SCHEDULED : JobSchedulingInfo.Kind.ACTIVE_INITIAL);
            return evaluateInner(kind, inner, active.isCatchUp() && inner.isCatchUp(), now);
        }
        var kind = switch (schedule.getType()) {
            case NONE -> JobSchedulingInfo.Kind.REGULAR_NOT_SCHEDULED;
            case ONCE -> JobSchedulingInfo.Kind.REGULAR_ONCE;
            case WEEKLY, PERIODIC -> JobSchedulingInfo.Kind.REGULAR_RECURRENT;
            case ACTIVE_SYNC -> throw new IllegalStateException("active sync schedule of type " + schedule.getClass());
        };
        return evaluateInner(kind, schedule, schedule.isCatchUp(), now);
    }

    private static JobSchedulingInfo evaluateInner(JobSchedulingInfo.Kind kind, JobSchedule schedule, boolean enabled, Instant now) {
        if (schedule instanceof NoneSchedule)
            return new JobSchedulingInfo(kind, false, null, false);
        var due = enabled && schedule.isDueAt(now, checkInterval);
        var nextRun = schedule.nextRunAfter(now);
        return new JobSchedulingInfo(kind, enabled && (nextRun != null || due), nextRun, due);
    }

    /**
     * A disabled copy of an enabled run-once schedule whose time has passed by more than one check
     * interval, or empty when the schedule has not expired. An active sync schedule expires with
     * its initial run or reconciliation schedule.
     */
    public static Optional<JobSchedule> findExpired(JobSchedule schedule, Instant now) {
        if (schedule instanceof OnceSchedule once) {
            if (once.isCatchUp() && once.getRunAt().plus(checkInterval).isBefore(now))
                return Optional.of(new OnceSchedule(once.getRunAt(), false));
            return Optional.empty();
        }
        if (schedule instanceof ActiveSyncSchedule active) {
            var initial = findExpired(active.getInitialRunSchedule(), now);
            var reconciliation = findExpired(active.getReconciliationSchedule(), now);
            if (initial.isEmpty() && reconciliation.isEmpty())
                return Optional.empty();
            return Optional.of(new ActiveSyncSchedule(initial.orElse(active.getInitialRunSchedule()),
                    reconciliation.orElse(active.getReconciliationSchedule()), active.isInitialRunCatchUp(), active.isCatchUp()));
        }
        return Optional.empty();
    }
}
