package io.zalnetia.core.fileSyncTool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.JobContext;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.ActiveSyncSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.NoneSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.OnceSchedule;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/** When a job runs: the schedule evaluation that the job states and the periodic check rest on. */
class JobSchedulingTest {

    @Test
    void activeSyncRunsItsFirstCopyThenFollowsTheReconciliationSchedule() {
        var now = Instant.now();
        var schedule = new ActiveSyncSchedule(new OnceSchedule(now, true),
                new OnceSchedule(now.plus(Duration.ofHours(1)), true), false, true);
        var context = new JobContext();

        var first = JobScheduleEvaluator.evaluate(schedule, context, now);
        assertEquals(JobSchedulingInfo.Kind.ACTIVE_INITIAL, first.getKind());
        assertTrue(first.shouldRunNow());
        assertEquals(JobState.SCHEDULED_ACTIVE_FIRST_COPY, JobState.compute(first));

        context.setEndTime(now);
        var after = JobScheduleEvaluator.evaluate(schedule, context, now);
        assertEquals(JobSchedulingInfo.Kind.ACTIVE_RECONCILIATION, after.getKind());
        assertFalse(after.isActionable());
        assertEquals(now.plus(Duration.ofHours(1)), after.getNextRun());
        assertEquals(JobState.STOPPED_ACTIVE, JobState.compute(after));

        var none = new ActiveSyncSchedule(new NoneSchedule(), new NoneSchedule(), false, true);
        assertEquals(JobState.STOPPED_ACTIVE_FIRST_COPY, JobState.compute(JobScheduleEvaluator.evaluate(none, null, now)));
    }

    @Test
    void runOnceSchedulesRunOnTimeAndAreDisabledOnceExpired() {
        var now = Instant.now();
        var later = new OnceSchedule(now.plus(Duration.ofMinutes(10)), true);
        assertTrue(JobScheduleEvaluator.findExpired(later, now).isEmpty());
        var info = JobScheduleEvaluator.evaluate(later, null, now);
        assertEquals(JobState.SCHEDULED_REGULAR, JobState.compute(info));
        assertFalse(info.shouldRunNow());
        assertTrue(JobScheduleEvaluator.evaluate(later, null, later.getRunAt()).shouldRunNow());

        var past = new OnceSchedule(now.minus(Duration.ofMinutes(10)), true);
        var disabled = JobScheduleEvaluator.findExpired(past, now).orElseThrow();
        assertFalse(disabled.isCatchUp());
        var stopped = JobScheduleEvaluator.evaluate(disabled, null, now);
        assertEquals(JobState.STOPPED_REGULAR, JobState.compute(stopped));
        assertNull(stopped.getNextRun());
    }

    @Test
    void aJobWithoutScheduleHasNoNextRun() {
        var none = new NoneSchedule();
        assertNull(none.nextRunAfter(Instant.now()));
        assertNull(none.durationUntilNext());
    }
}
