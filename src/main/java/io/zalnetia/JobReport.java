package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPhase;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * The report of one job run: its progress, the job it ran for and the report time. Reports built
 * from the old database carry only the job's name and id, not the job itself. The report name
 * is made of the job id, the run type and the report time, so the snapshots of one run that
 * share a report time are stored under one name.
 */
public final class JobReport {
    private final String jobName;
    private final String jobId;
    private final JobConfig job;
    private final JobProgress progress;
    private Instant time;

    private JobReport(String jobName, String jobId, JobConfig job, JobProgress progress, Instant time) {
        this.jobName = Objects.requireNonNull(jobName);
        this.jobId = Objects.requireNonNull(jobId);
        this.job = job;
        this.progress = Objects.requireNonNull(progress);
        this.time = time == null ? Instant.now() : time;
    }

    @JsonCreator
    public static JobReport fromJson(@JsonProperty("1") String jobName,
                                     @JsonProperty("2") String jobId,
                                     @JsonProperty("3") JobConfig job,
                                     @JsonProperty("4") JobProgress progress,
                                     @JsonProperty("5") String time) {
        return new JobReport(jobName, jobId, job, progress, time == null ? null : Instant.parse(time));
    }

    public static JobReport create(JobProgress progress, JobConfig job) {
        return new JobReport(job.getJobName(), job.getId(), job, progress, Instant.now());
    }

    public static JobReport create(JobProgress progress, String jobName, String jobId) {
        return new JobReport(jobName, jobId, null, progress, Instant.now());
    }

    @JsonIgnore
    public String getReportName() {
        // The time counts down, so a job's newest report of a type is stored and listed first.
        return jobId + "_" + progress.getType().getID() + "_" + (Long.MAX_VALUE - time.toEpochMilli());
    }

    @JsonProperty("1")
    public String getName() {
        return jobName;
    }

    @JsonProperty("2")
    public String getJobId() {
        return jobId;
    }

    @JsonProperty("3")
    public JobConfig getJob() {
        return job;
    }

    @JsonIgnore
    public Optional<JobConfig> getJobOptional() {
        return Optional.ofNullable(job);
    }

    @JsonProperty("4")
    public JobProgress getProgress() {
        return progress;
    }

    @JsonIgnore
    public JobPhase getPhase() {
        return progress.getPhase();
    }

    @JsonIgnore
    public Instant getReportTime() {
        return time;
    }

    @JsonProperty("5")
    public String getTimeString() {
        return time.toString();
    }

    public void setTime(Instant time) {
        this.time = Objects.requireNonNull(time);
    }

    @JsonIgnore
    public Optional<Instant> getStartOptional() {
        return Optional.ofNullable(progress.getStartTime());
    }

    /**
     * The start of the run, or the report time when the run has not started.
     */
    @JsonIgnore
    public Instant getStart() {
        return getStartOptional().orElse(time);
    }

    @JsonIgnore
    public Optional<Instant> getEndOptional() {
        return Optional.ofNullable(progress.getEndTime());
    }

    @JsonIgnore
    public Instant getEndTime() {
        return progress.getEndTime();
    }

    /**
     * The end of the run, or its start while it is still running.
     */
    @JsonIgnore
    public Instant getEnd() {
        return getEndOptional().orElseGet(this::getStart);
    }

    /**
     * The time an archived active sync report covers up to: the last update it counts.
     */
    @JsonIgnore
    public Optional<Instant> getOffsetOptional() {
        return getEndOptional();
    }

    @Override
    public String toString() {
        return getReportName() + " " + progress;
    }
}
