package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * A stored file sync job. A job is known by its name, which is also its id. sourceId names the
 * job source (local disk, SMB share, S3 endpoint) and sourceConfig the folder or bucket path on
 * it; sourcePath is the destination folder in a volume, rules are the exclusion rules. A job
 * read from the old database only has the old source folder until it is migrated, so the source
 * id and config are checked where they are required.
 */
public final class JobConfig {
    private final String name;
    private final String sourceId;
    private final JobSourceConfig sourceConfig;
    private final String sourcePath;
    private final FlagSet options;
    private final JobSchedule schedule;
    private final List<JobRule> rules;
    private final String legacySourcePath;
    private Instant time;

    private JobConfig(String name, String sourceId, JobSourceConfig sourceConfig, String sourcePath, FlagSet options,
                      JobSchedule schedule, List<JobRule> rules, String legacySourcePath, Instant time) {
        this.name = Objects.requireNonNull(name);
        this.sourceId = sourceId;
        this.sourceConfig = sourceConfig;
        this.sourcePath = sourcePath;
        this.options = options == null ? new FlagSet() : options;
        this.schedule = Objects.requireNonNull(schedule);
        this.rules = rules == null ? List.of() : List.copyOf(rules);
        this.legacySourcePath = legacySourcePath;
        this.time = time == null ? Instant.now() : time;
    }

    /**
     * Jackson entry point; the creation time is kept as ISO-8601 text.
     */
    @JsonCreator
    public static JobConfig fromJson(@JsonProperty("1") String name,
                                     @JsonProperty("2") String sourceId,
                                     @JsonProperty("3") JobSourceConfig sourceConfig,
                                     @JsonProperty("4") String sourcePath,
                                     @JsonProperty("5") FlagSet options,
                                     @JsonProperty("6") JobSchedule schedule,
                                     @JsonProperty("7") List<JobRule> rules,
                                     @JsonProperty("8") String legacySourcePath,
                                     @JsonProperty("9") String time) {
        return new JobConfig(name, sourceId, sourceConfig, sourcePath, options, schedule, rules, legacySourcePath,
                time == null ? null : Instant.parse(time));
    }

    public static JobConfig create(String jobName, String sourceId, JobSourceConfig sourceConfig, String destinationPath,
                                   FlagSet options, JobSchedule schedule, List<JobRule> rules) {
        return new JobConfig(jobName, Objects.requireNonNull(sourceId), Objects.requireNonNull(sourceConfig),
                destinationPath, options, schedule, rules, null, Instant.now());
    }

    /**
     * A job of the old database: only the local folder it copied from is known.
     */
    public static JobConfig create(String jobName, String legacySourcePath, String destinationPath, FlagSet options,
                                   JobSchedule schedule) {
        return new JobConfig(jobName, null, null, destinationPath, options, schedule, List.of(),
                Objects.requireNonNull(legacySourcePath), Instant.now());
    }

    /**
     * The same job with every setting replaced; the creation time is kept.
     */
    public JobConfig copyWith(String jobName, String sourceId, JobSourceConfig sourceConfig, String destinationPath,
                              FlagSet options, JobSchedule schedule, List<JobRule> rules) {
        return new JobConfig(jobName, sourceId, sourceConfig, destinationPath, options, schedule, rules, null, time);
    }

    @JsonProperty("1")
    public String getJobName() {
        return name;
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonIgnore
    public String getId() {
        return name;
    }

    @JsonProperty("2")
    public String getSourceId() {
        return sourceId;
    }

    @JsonProperty("3")
    public JobSourceConfig getSourceConfig() {
        return sourceConfig;
    }

    public String requireSourceId() {
        if (sourceId == null)
            throw new IllegalStateException("Job " + name + " has no source");
        return sourceId;
    }

    public JobSourceConfig requireSourceConfig() {
        if (sourceConfig == null)
            throw new IllegalStateException("Job " + name + " has no source config");
        return sourceConfig;
    }

    /**
     * The destination folder of the job, its first element being the volume.
     */
    @JsonProperty("4")
    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * A copy, so a caller that edits the flags does not change this job.
     */
    @JsonProperty("5")
    public FlagSet getOptions() {
        return new FlagSet(options.isWaitUntilFilesAreUploaded(), options.isDeleteNonExistentFiles(),
                options.isSyncWindowsSecurityDescriptors(), options.isSendEmailOnFinish());
    }

    @JsonProperty("6")
    public JobSchedule getSchedule() {
        return schedule;
    }

    @JsonProperty("7")
    public List<JobRule> getSources() {
        return rules;
    }

    @JsonProperty("8")
    public String getLegacySourcePath() {
        return legacySourcePath;
    }

    @JsonIgnore
    public Instant getTime() {
        return time;
    }

    @JsonProperty("9")
    public String getTimeString() {
        return time.toString();
    }

    public void setTime(Instant time) {
        this.time = Objects.requireNonNull(time);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobConfig other
                && name.equals(other.name)
                && Objects.equals(sourceId, other.sourceId)
                && Objects.equals(sourceConfig, other.sourceConfig)
                && Objects.equals(sourcePath, other.sourcePath)
                && options.equals(other.options)
                && schedule.equals(other.schedule)
                && rules.equals(other.rules)
                && Objects.equals(legacySourcePath, other.legacySourcePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, sourceId, sourceConfig, sourcePath);
    }

    @Override
    public String toString() {
        return name;
    }
}
