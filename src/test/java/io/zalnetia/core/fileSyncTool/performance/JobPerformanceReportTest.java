package io.zalnetia.core.fileSyncTool.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.FlagSet;
import io.zalnetia.JobConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPerformanceData;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.NoneSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobLocalSourceConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The figures a job's performance is reported with. */
class JobPerformanceReportTest {

    @Test
    void rateTrackerCountsOperationsUpToEachSnapshot() {
        var tracker = new RateTracker();
        tracker.record("a");
        tracker.recordAmount("a", 100);
        tracker.recordAmount("b", -1);
        tracker.record("c");
        var first = tracker.snapshot(System.nanoTime() + 1_000);
        assertEquals(100, first.amount());
        assertEquals(2, first.count());
        assertTrue(first.activeNanos() >= 1_000);
        var second = tracker.snapshot(System.nanoTime());
        assertEquals(0, second.amount());
        assertEquals(0, second.count());
    }

    @Test
    void storedTotalsTellWhichSideBoundsTheJob() {
        var job = JobConfig.create("j", "s", new JobLocalSourceConfig("/src"), "/vol/d", new FlagSet(), new NoneSchedule(), List.of());
        var readBound = JobPerformanceReport.fromStats(job, "REGULAR",
                new JobPerformanceData(2_000_000_000L, 1_000_000_000L, 800_000_000L, 0, 4_000, 4_000, 2, 3_000, 0, 0, 0, 0, 0));
        assertEquals(2_000, readBound.getReadRate());
        assertEquals(1.0, readBound.getTransferredFiles());
        assertEquals(JobPerformanceReport.BottleneckKind.READ_BOUND, readBound.getBottleneckKind());
        var writeBound = JobPerformanceReport.fromStats(job, "REGULAR",
                new JobPerformanceData(2_000_000_000L, 1_000_000_000L, 100_000_000L, 0, 4_000, 4_000, 2, 3_000, 0, 0, 0, 0, 0));
        assertEquals(JobPerformanceReport.BottleneckKind.WRITE_BOUND, writeBound.getBottleneckKind());
        var empty = JobPerformanceReport.fromStats(job, "REGULAR", JobPerformanceData.EMPTY);
        assertTrue(empty.isEmpty());
        assertEquals(JobPerformanceReport.BottleneckKind.IDLE, empty.getBottleneckKind());
    }
}
