package io.zalnetia.core.fileSyncTool;

import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;

import java.time.Instant;
import java.util.Objects;

/**
 * What a job's schedule says at one instant: which schedule applies, whether it is enabled with a
 * run still to come, the next run and whether a run is due now.
 */
public final class JobSchedulingInfo {

    public enum Kind {
        REGULAR_NOT_SCHEDULED,
        REGULAR_ONCE,
        REGULAR_RECURRENT,
        ACTIVE_INITIAL_NOT_SCHEDULED,
        ACTIVE_INITIAL,
        ACTIVE_RECONCILIATION_NOT_SCHEDULED,
        ACTIVE_RECONCILIATION
    }

    private final Kind kind;
    private final boolean scheduled;
    private final Instant nextRun;
    private final boolean due;

    JobSchedulingInfo(Kind kind, boolean scheduled, Instant nextRun, boolean due) {
        this.kind = Objects.requireNonNull(kind);
        this.scheduled = scheduled;
        this.nextRun = nextRun;
        this.due = due;
    }

    public Kind getKind() {
        return kind;
    }

    public Kind getScheduleKind() {
        return kind;
    }

    /**
     * The part of an active sync job the schedule drives: its first copy or its reconciliation.
     */
    public Kind getSyncMode() {
        return kind;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * The next run, or null when the schedule is disabled or has no run left.
     */
    public Instant getNextRun() {
        return scheduled ? nextRun : null;
    }

    public boolean shouldRunNow() {
        return scheduled && due;
    }

    /**
     * True when the periodic check must start something now.
     */
    public boolean isActionable() {
        return shouldRunNow();
    }

    public JobStartReason getStartReason() {
        return kind == Kind.REGULAR_ONCE ? JobStartReason.SCHEDULED_ONCE : JobStartReason.SCHEDULED_RECURRENT;
    }
}
