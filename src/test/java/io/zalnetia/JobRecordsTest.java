package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.core.nitritedb.migration.repository.fileSync.OldJobProgress;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.RenameTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPerformanceData;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPhase;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.RegularProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.SyncProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.OnceSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSMBSourceConfig;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The stored records of the file sync: jobs and their run reports. */
class JobRecordsTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void jobsAndReportsReadBackAsStored() throws Exception {
        var flags = new FlagSet().withDeleteNonExistentFiles(true);
        flags.setSendEmailOnFinish(true);
        var job = JobConfig.create("docs", "src1", new JobSMBSourceConfig("team/docs"), "/vol/backup", flags,
                new OnceSchedule(Instant.parse("2030-01-01T10:00:00Z"), true), List.of());
        var read = mapper.readValue(mapper.writeValueAsString(job), JobConfig.class);
        assertEquals(job, read);
        assertEquals(job.getTime(), read.getTime());
        assertTrue(read.getOptions().isDeleteEnabled() && read.getOptions().isReportingEnabled());

        var progress = new RegularProgress(JobPhase.FINISHED_WITH_SUCCESS, 2, 2, 0, 0, 0, 0, 2, 2, 10, 10, 0, null, null,
                Instant.parse("2030-01-01T10:00:00Z"), Instant.parse("2030-01-01T10:00:01Z"), Instant.parse("2030-01-01T10:00:05Z"),
                JobStartReason.MANUAL, JobPerformanceData.EMPTY);
        var report = JobReport.create(progress, job);
        var readReport = mapper.readValue(mapper.writeValueAsString(report), JobReport.class);
        assertEquals(report.getReportName(), readReport.getReportName());
        assertEquals(job, readReport.getJobOptional().orElseThrow());
        assertEquals(progress.getEndTime(), readReport.getEnd());
    }

    @Test
    void snapshotsOfOneRunShareTheirReportName() {
        var start = Instant.parse("2030-01-01T10:00:00Z");
        var early = new SyncProgress(JobPhase.SYNCHRONIZING, JobStartReason.MANUAL, start, start.plusSeconds(5),
                1, 0, 0, 0, 1, 10, 0, 0, null, null, JobPerformanceData.EMPTY);
        var late = new SyncProgress(JobPhase.SYNCHRONIZING, JobStartReason.MANUAL, start, start.plusSeconds(60),
                3, 0, 0, 0, 3, 30, 0, 0, null, null, JobPerformanceData.EMPTY);
        var first = JobReport.create(early, "docs", "docs");
        var second = JobReport.create(late, "docs", "docs");
        first.setTime(start);
        second.setTime(start);
        assertEquals(first.getReportName(), second.getReportName());
        second.setTime(start.plusSeconds(86_400));
        assertNotEquals(first.getReportName(), second.getReportName());
        assertTrue(first.getJobOptional().isEmpty());
    }

    @Test
    void runCountsKeepTheirMeaningThroughMigrationAndStore() throws Exception {
        var start = Instant.parse("2030-01-01T10:00:00Z");
        var old = new OldJobProgress(OldJobProgress.Phase.FINISHED, 5, 4, 3, 2, 9, 8, 17, 14, 1000, 700, 1, null,
                start, start.plusSeconds(1), start.plusSeconds(9));
        var read = (RegularProgress) mapper.readValue(mapper.writeValueAsString(old.toProgress(Path.of("/old"))), JobProgress.class);
        assertEquals(List.of(5L, 4L, 3L, 2L, 9L, 8L, 17L, 14L, 1000L, 700L, 1L), List.of(read.getTotalFiles(), read.getCopiedFiles(),
                read.getFoldersToCreate(), read.getCreatedFolders(), read.getFilesToDelete(), read.getDeletedFiles(),
                read.getTotalActions(), read.getDoneActions(), read.getTotalBytes(), read.getCopiedBytes(), read.getFailedFiles()));
        assertEquals(JobPhase.FINISHED_WITH_SUCCESS, read.getPhase());

        var sync = new SyncProgress(JobPhase.FINISHED_WITH_PARTIAL_SUCCESS, JobStartReason.MANUAL, start, start.plusSeconds(5),
                6, 2, 1, 3, 12, 4096, 7, 2, "ok.log", "err.log", JobPerformanceData.EMPTY);
        var readSync = (SyncProgress) mapper.readValue(mapper.writeValueAsString(sync), JobProgress.class);
        assertEquals(List.of(6L, 2L, 1L, 3L, 12L, 4096L, 7L, 2L), List.of(readSync.getCopiedFiles(), readSync.getCreatedFolders(),
                readSync.getDeletedFiles(), readSync.getRenamedFiles(), readSync.getDoneActions(), readSync.getCopiedBytes(),
                readSync.getPendingChanges(), readSync.getFailedFiles()));
        assertEquals("err.log", readSync.getLogMessage(JobProgress.LogType.ERROR));
    }

    @Test
    void pendingRenameActionReadsBackAsStored() {
        var codec = new FileSyncRepository.JobActionListSerializer();
        List<JobAction> read = codec.deserialise(codec.serialise(List.of(new RenameTargetAction("a/x.txt", "a/y.txt"))));
        assertEquals("a/x.txt -> a/y.txt", read.getFirst().getPath());
    }
}
