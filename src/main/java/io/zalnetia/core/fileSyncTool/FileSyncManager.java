/*
 * Coordinates file-sync jobs, from setup through validation, scheduling and teardown, and hands
 * running work to FileSyncJobManager. The constructor makes sure a local disk source exists, opens
 * the repository, runs the data migration, and builds the job runner, connection tracker and proxy
 * manager. start() must come next: it counts jobs per source, refreshes source connections,
 * removes jobs whose source is gone, rewrites expired schedules, and only then flips the ready
 * flag, after which startJobs() hands control to the runner. Adding and updating a job both pass
 * through checkJobConfig, persist the result, move source session counts, and either run the job
 * at once or log its next run. shutdown() stops the runner and tracker before closing the shared
 * repository.
 */
package io.zalnetia.core.fileSyncTool;

import com.google.common.collect.LinkedHashMultiset;
import com.google.common.collect.Multiset;

import io.zalnetia.DbInitException;
import io.zalnetia.FileSyncMigration;
import io.zalnetia.JobConfig;
import io.zalnetia.JobContext;
import io.zalnetia.FlagSet;
import io.zalnetia.JobReport;
import io.zalnetia.MigrationFileSyncException;
import io.zalnetia.ProxyConfig;
import io.zalnetia.SyncJobSource;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.ZalnetiaSettings;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.JobWarnings;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.fileSyncTool.performance.JobPerformanceReport;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.JobSourceConnectionState;
import io.zalnetia.core.fileSyncTool.source.LocalJobSource;
import io.zalnetia.core.fileSyncTool.source.proxy.JobSourceProxy;
import io.zalnetia.core.fileSyncTool.source.proxy.JobSourceProxyManager;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.UseSpecificSettings;
import io.zalnetia.core.fileSyncTool.task.FileActionExecutor;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.nitritedb.migration.repository.OldFileSyncRepository;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.ActiveSyncSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.PeriodicSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public final class FileSyncManager {
    private final FileSystemCore fileSystemCore;
    private final FileSyncRepository repository;
    private final FileSyncJobManager jobRunner;
    private final SourceConnectionTracker sourceState;
    private final JobSourceProxyManager proxyManager;
    /**
     * Filled from the settings' names and consulted only by hasExcludedSuffix as a plain ends-with
     * test.
     */
    private final SequencedSet<String> excludedSuffixes;
    /**
     * Stays false until start() has finished its cleanup pass; isReady reports it.
     */
    private final AtomicBoolean ready;

    public FileSyncManager(FileSystemCore fileSystemCore, ZalnetiaSettings settings) throws DbInitException, MigrationFileSyncException {
        this.fileSystemCore = Objects.requireNonNull(fileSystemCore);
        // A local source is created only when no id is stored yet. It gets a random 16-character
        // id, is registered, and the settings are saved, so later launches reuse the same source
        // instead of creating a new one.
        if (settings.getLocalSourceId() == null) {
            var sourceId = CommonUtils.randomString(16);
            var source = new LocalJobSource(sourceId, "Local disk", "Job local source");
            Loggers.systemLogger.info("Creating new local source disk '{}'", source);
            settings.getFileSyncSources().putSource(sourceId, source);
            settings.setLocalSourceId(sourceId);
            settings.savePrivateUserConfig();
        }
        // The check for old database data happens before the new repository opens, and the flag is
        // passed into its constructor. Migration then runs against the configured sources before
        // the job runner is built on the repository.
        var needsMigration = OldFileSyncRepository.hasOldDBData(AppDirs.getDbDir());
        repository = new FileSyncRepository(needsMigration);
        FileSyncMigration.migrate(repository, settings.getFileSyncSources());
        jobRunner = new FileSyncJobManager(repository, fileSystemCore);
        sourceState = new SourceConnectionTracker(fileSystemCore);
        proxyManager = buildProxyManager(settings);
        excludedSuffixes = settings.getSettingsNames();
        ready = new AtomicBoolean(false);
    }

    /**
     * The global proxy becomes the default. Only entries that are UseSpecificSettings get their
     * own proxy registered here; any other entry gets no per-source proxy from this method.
     */
    private static JobSourceProxyManager buildProxyManager(ZalnetiaSettings settings) {
        var manager = new JobSourceProxyManager(settings.getGlobalProxy().toProxySettings());
        settings.getJobSourceProxies().forEach((k, v) -> {
            if (v instanceof UseSpecificSettings spec)
                manager.setProxy(k, spec.getConfig().toProxySettings());
        });
        return manager;
    }

    public boolean isReady() {
        return ready.get();
    }

    public void start() {
        repository.initialize();
        Multiset<String> countsBySession;
        try (var stream = repository.streamJobs()) {
            // Each job adds one count to its source id; LinkedHashMultiset keeps first-seen order.
            // For example, jobs on sources A, B, A give A×2 and B×1, which are then passed to
            // refreshSourceCounts.
            countsBySession = stream
                    .map(JobConfig::requireSourceId)
                    .collect(Collectors.toCollection(LinkedHashMultiset::create));
            FileSyncUtils.refreshSourceCounts(countsBySession);
        }
        // Every configured source gets its connection state updated with refreshed set to false
        // before the job cleanup below runs.
        FileSystemCore.settings.getFileSyncSources()
        .getSources()
        .forEach(s -> updateSourceConnection(s, false));

        var now = Instant.now();
        // Drop jobs without a configured source and disable schedules that have expired
        try (var activeJobs = repository.streamJobs()) {
            activeJobs.forEach(job -> {
                // A job whose source id no longer resolves is removed through removeJob, which
                // also stops it. The lambda then returns early, so no schedule evaluation happens
                // for it.
                if (fileSystemCore.findSource(job.requireSourceId()).isEmpty()) {
                    Loggers.systemLogger.warn("FILE-SYNC: removing job {} because it has no configured source location", job.getJobName());
                    removeJob(job.getJobName());
                    return;
                }
                // findExpired yields a range only for an expired schedule. That range is saved as
                // the job's new schedule through copyWith, with every other field kept, and
                // becomes the schedule that is evaluated. Otherwise the stored schedule is
                // evaluated together with the job's stored state, and the next run is only logged
                // here.
                var nextRun = JobScheduleEvaluator.evaluate(JobScheduleEvaluator.findExpired(job.getSchedule(), now)
                .map(expiredRange -> {
                    Loggers.systemLogger.info("FILE-SYNC: job {} has an expired schedule, will disable it", job.getJobName());
                    repository.saveConfig(job.copyWith(job.getId(), job.requireSourceId(), job.requireSourceConfig(), job.getSourcePath(), job.getOptions(), expiredRange, job.getSources()));
                    return expiredRange;
                }).orElseGet(job::getSchedule),
                repository.getJobState(job.getJobName()), now)
                .getNextRun();
                if (nextRun != null) {
                    Loggers.systemLogger.info("FILE-SYNC: job {} is scheduled to run at {}", job.getJobName(), nextRun.atZone(ZoneId.systemDefault()));
                }
            });
        }

        // Set only after cleanup, so isReady stays false through cleanup and migration.
        ready.set(true);
    }

    /** Resumes the enabled active syncs and starts the schedule check, once the first mount has registered the volumes. */
    public void startJobs() {
        jobRunner.start();
    }

    /**
     * The stream is collected inside try-with-resources, so callers receive a plain list and the
     * repository stream is closed before returning.
     */
    public List<JobConfig> listJobs() {
        try (var jobs = repository.streamAllJobs()) {
            return jobs.collect(Collectors.toList());
        }
    }

    /**
     * Logs nothing when no job has a performance report. Otherwise each job's report is formatted
     * with its source name, or "<unknown>" if the source id no longer resolves, and the reports
     * are joined with a divider line between them.
     */
    public void logPerformanceStats() {
        var jobStats = collectPerformanceReports();
        if (!jobStats.isEmpty()) {
            var divider = "------------------------------------------------------------------------";
            var contents = jobStats
            .stream()
            .map(stats -> {
                var sourceName = fileSystemCore.findSource(stats.getJob().requireSourceId())
                .map(JobSource::getName)
                .orElse("<unknown>");
                return stats.format(sourceName);
            })
            .collect(Collectors.joining(System.lineSeparator() + divider + System.lineSeparator()));
            Loggers.systemLogger.info("\n=============== JOB PERFORMANCE STATS OF LAST {} SECONDS ===============\n{}\n{}\n========================================================================",
            30, divider, contents);
        }
    }

    /**
     * Jobs without a report give an empty Optional, which flatMap drops, so the list holds only
     * jobs the runner has data for.
     */
    private List<JobPerformanceReport> collectPerformanceReports() {
        try (var activeJobs = repository.streamAllJobs()) {
        return activeJobs
        .map(jobRunner::getPerformanceReport)
        .flatMap(Optional::stream)
        .toList();
        }
    }

    public void refreshRunner() {
        jobRunner.checkActiveJobs();
    }

    public JobConfig getJob(String jobName) {
        return repository.findJob(jobName);
    }

    /**
     * The repository may return null for a job with no stored state; that case becomes an empty
     * Optional.
     */
    public Optional<JobContext> findJobState(String jobName) {
        return Optional.ofNullable(repository.getJobState(jobName));
    }

    /**
     * The filter is applied as a stream predicate, and the list is built before the repository
     * stream is closed.
     */
    public List<JobReport> findEntries(JobReportFilter filter) {
        try (var jobReports = repository.streamEntries()) {
        return jobReports
        .filter(filter)
        .collect(Collectors.toList());
        }
    }

    public JobReport getEntry(String entryId) {
        return repository.findEntry(entryId);
    }

    /**
     * The runner's record for the key takes precedence; the stored entry is used only when the
     * runner returns null.
     */
    public JobReport resolveEntry(String entryId) {
        var fromJob = jobRunner.findRecordByKey(entryId);
        return fromJob != null ? fromJob : getEntry(entryId);
    }

    public JobRunStatus getJobStatus(JobConfig job) {
        return jobRunner.determineAction(job);
    }

    public JobReport getSyncEntry(JobConfig job) {
        return FileSyncUtils.findJobProgressForJob(job, repository);
    }

    public Optional<JobPerformanceReport> getPerformanceReport(JobConfig job) {
        return jobRunner.getPerformanceReport(job);
    }

    /**
     * addJob and updateJob call this with the job name when a job should start right away.
     */
    public void runJob(String jobId) {
        Loggers.systemLogger.info("FILE-SYNC: will run job {}", jobId);
        jobRunner.startJob(jobId);
    }

    public void runReconciliation(String jobId) {
        Loggers.systemLogger.info("FILE-SYNC: will run reconciliation for job {}", jobId);
        jobRunner.startReconciliation(jobId);
    }

    public void cancelJob(String jobId) {
        Loggers.systemLogger.info("FILE-SYNC: will cancel job {}", jobId);
        jobRunner.stopJob(jobId);
    }

    public void cancelReconciliation(String jobId) {
        Loggers.systemLogger.info("FILE-SYNC: will cancel reconciliation {}", jobId);
        jobRunner.stopReconciliation(jobId);
    }

    /**
     * Checks run in a fixed order, and the first failing one throws: required fields, catch-up
     * schedule rules, source reachability, destination resolution, name and destination
     * uniqueness. Only after all of these are warnings collected. A null jobId means the job is
     * new.
     */
    public JobWarnings checkJobConfig(String jobId, String jobName, JobSource source, JobSourceConfig sourceDetails, String destination, FlagSet options, JobSchedule schedule, List<JobRule> sources) throws FileSyncException {
        if (jobName == null || jobName.isEmpty())
            throw new FileSyncException(UserErrorType.FILE_SYNC_MISSING_JOB_NAME, FileSyncErrorOrigin.OTHER);

        if (source == null)
            throw new FileSyncException(UserErrorType.FILE_SYNC_MISSING_SOURCE, FileSyncErrorOrigin.SOURCE);

        if (destination == null || destination.isEmpty())
            throw new FileSyncException(UserErrorType.FILE_SYNC_MISSING_DESTINATION, FileSyncErrorOrigin.DESTINATION);

        // A one-time catch-up schedule must be at least five minutes away. A run four minutes
        // ahead, or a null duration, gives FILE_SYNC_TIME_TOO_CLOSE.
        if (schedule.isCatchUp() && schedule.getType().equals(JobSchedule.Type.ONCE)) {
            var duration = schedule.durationUntilNext();
            if (duration == null || duration.compareTo(Duration.ofMinutes(5L)) < 0)
                throw new FileSyncException(UserErrorType.FILE_SYNC_TIME_TOO_CLOSE, FileSyncErrorOrigin.OTHER);
            
        }

        // For periodic catch-up schedules, a to-time of midnight is rejected, the window must not
        // be reversed, the frequency must be whole hours, and the window must span at least one
        // frequency. Example: 08:00–12:00 with 7200 seconds passes (4h ≥ 2h). 18000 seconds fails
        // the last rule, and 5400 fails the whole-hour rule.
        if (schedule.isCatchUp() && schedule.getType().equals(JobSchedule.Type.PERIODIC)) {
            // The cast depends on a PERIODIC type always being a PeriodicSchedule instance; any
            // other class here would throw ClassCastException.
            var periodicSchedule = (PeriodicSchedule) schedule;
            if (periodicSchedule.getToTime().equals(LocalTime.of(0, 0)))
                throw new FileSyncException(UserErrorType.FILE_SYNC_TO_TIME_OUTSIDE_RANGE, FileSyncErrorOrigin.OTHER);

            if (periodicSchedule.getFromTime().isAfter(periodicSchedule.getToTime()))
                throw new FileSyncException(UserErrorType.FILE_SYNC_MALFORMED_PERIOD, FileSyncErrorOrigin.OTHER);

            if (periodicSchedule.getFrequency() % 3600 != 0)
                throw new FileSyncException(UserErrorType.FILE_SYNC_MALFORMED_FREQUENCY, FileSyncErrorOrigin.OTHER);

            var syncPeriodDuration = Duration.between(
                periodicSchedule.getFromTime(),
                periodicSchedule.getToTime()
            );
            var frequencyDuration = Duration.ofSeconds(periodicSchedule.getFrequency());
            if (syncPeriodDuration.compareTo(frequencyDuration) < 0)
                throw new FileSyncException(UserErrorType.FILE_SYNC_FREQUENCY_BIGGER_THAN_PERIOD, FileSyncErrorOrigin.OTHER);
        }

        // A session is opened only to resolve the source location, and try-with-resources closes
        // it. The resolved value is discarded, so this step acts purely as a check that throws if
        // resolution fails.
        try (var session = source.createSession(fileSystemCore)) {
            source.resolveLocation(fileSystemCore, session, sourceDetails);
        }

        // The destination is resolved again only for a new job or a changed destination; otherwise
        // the given string is used as it stands.
        var destinationPath = jobId == null || hasDestinationChanged(jobId, destination) ? FileSyncUtils.resolveDestinationPath(destination, fileSystemCore) : destination;
        var sourcePath = FileSyncUtils.resolveSourcePath(destinationPath, source, sourceDetails);
        // UserErrors from the uniqueness checks are rethrown as FileSyncException, keeping the
        // error type and cause and setting the origin to OTHER.
        try {
            repository.checkJobName(jobId, jobName);
            repository.checkDestination(jobId, source.getId(), sourceDetails, destinationPath);
        } catch (UserError e) {
            throw new FileSyncException(e.getType(), e, FileSyncErrorOrigin.OTHER);
        }

        // From here on, findings only set warning flags; none of them rejects the job.
        var out = new JobWarnings();
        if (hasSourceChanged(jobId, source.getId(), sourceDetails))
            out.setJobSourceChanged(true);
        if (hasDestinationChanged(jobId, destinationPath))
            out.setDestinationPathChanged(true);
        var disk = resolveVolume(destinationPath);
        // These warnings apply only when the volume has no trash retention of at least one day. An
        // immutability-enabled volume then flags overwrites, and an enabled delete option flags
        // deletions.
        if (!hasLimit(disk)) {
            if (isVolumeEnabled(disk))
                out.setNoTrashForOverwrite(true);
            if (options.isDeleteEnabled())
                out.setNoTrashForDelete(true);
        }
        var destinationTaken = isDestinationTaken(jobId, sourcePath);
        if (destinationTaken)
            out.setDuplicateDestination(true);
        if (isScheduleActive(schedule, disk.getVolumeId()))
            out.setScheduledWhileAirGapped(true);
        // Active sync schedules also have their initial-run and reconciliation schedules checked
        // against the volume's air-gap times.
        if (schedule.isCatchUp() && schedule instanceof ActiveSyncSchedule activeSync) {
            if (isScheduleActive(activeSync.getInitialRunSchedule(), disk.getVolumeId()))
                out.setInitialRunAirGapped(true);
            if (isScheduleActive(activeSync.getReconciliationSchedule(), disk.getVolumeId()))
                out.setReconciliationAirGapped(true);
        }
        // A null rules list is rejected only after every earlier check has passed, so errors from
        // those checks take priority.
        if (sources == null)
            throw new FileSyncException(UserErrorType.FILE_SYNC_MISSING_RULES, FileSyncErrorOrigin.OTHER);
        return out;
    }

    /**
     * Returns true only when the schedule is catch-up and air gap is enabled for the volume, and
     * then either the schedule is recurring or at least one upcoming run falls at an air-gapped
     * time.
     */
    public boolean isScheduleActive(JobSchedule schedule, String volumeId) {
        if (!schedule.isCatchUp())
            return false;
        if (!fileSystemCore.isAirGapEnabled(volumeId))
            return false;
        if (FileSyncUtils.isRecurringEnabled(schedule))
            return true;
        for (var time : schedule.upcomingRuns())
            if (fileSystemCore.isAirGappedAt(volumeId, time))
                return true;
        return false;
    }

    public JobConfig addJob(String jobName, JobSource source, JobSourceConfig sourceDetails, String destination, FlagSet options, JobSchedule schedule, List<JobRule> sources) throws FileSyncException {
        checkJobConfig(null, jobName, source, sourceDetails, destination, options, schedule, sources);
        var job = JobConfig.create(jobName, source.getId(), sourceDetails, FileSyncUtils.resolveDestinationPath(destination, fileSystemCore), options, schedule, sources);
        // A fresh JobContext is passed only for recurring schedules; otherwise null is passed. The
        // run-on-add decision is made before persisting.
        var info = JobScheduleEvaluator.evaluate(schedule, FileSyncUtils.isRecurringEnabled(schedule) ? new JobContext() : null, Instant.now());
        var runOnAdd = shouldRunOnAdd(info);
        try {
            repository.addJob(job, new JobContext());
        } catch (UserError e) {
            throw new FileSyncException(e.getType(), e, FileSyncErrorOrigin.OTHER);
        }
        // The session count is raised only after the repository accepted the job, so a failed add
        // leaves the count untouched.
        source.incrementSessionCount();
        Loggers.systemLogger.info("FILE-SYNC: job {} was added", job.getJobName());
        if (runOnAdd) {
            runJob(job.getJobName());
        } else {
            var nextRun = info.getNextRun();
            if (nextRun != null)
                Loggers.systemLogger.info("FILE-SYNC: added job {} is scheduled to run at {}", job.getJobName(), nextRun.atZone(ZoneId.systemDefault()));
        }
        return job;
    }

    /**
     * Only SCHEDULED_ACTIVE_FIRST_COPY can return true, and then only if shouldRunNow holds. The
     * running states throw IllegalStateException. Because this switch expression lists each
     * constant with no default, adding a constant to the enum stops it from compiling until that
     * constant is handled.
     */
    private static boolean shouldRunOnAdd(JobSchedulingInfo schedulingInfo) {
        var action = JobState.compute(schedulingInfo);
        return switch (action) {
            case STOPPED_REGULAR, SCHEDULED_REGULAR, STOPPED_ACTIVE_FIRST_COPY, STOPPED_ACTIVE -> false;
            case SCHEDULED_ACTIVE_FIRST_COPY -> schedulingInfo.shouldRunNow();
            case RUNNING_REGULAR, RUNNING_ACTIVE_FIRST_COPY,
                 RUNNING_ACTIVE_SYNC, RUNNING_ACTIVE_RECONCILIATION -> {
                throw new IllegalStateException("Unexpected running job state for added job");
            }
        };
    }

    public JobConfig updateJob(String jobId, String jobName, JobSource source, JobSourceConfig sourceDetails, String destination, FlagSet options, JobSchedule schedule, List<JobRule> sources) throws FileSyncException {
        var old = repository.findJob(jobId);
        if (old == null)
            throw new FileSyncException(UserErrorType.FILE_SYNC_NO_JOB_TO_UPDATE, FileSyncErrorOrigin.OTHER);
        var oldState = repository.getJobState(jobId);
        var oldSourceId = old.requireSourceId();
        // The old source must still resolve, because its session count is decremented after the
        // update; otherwise the update fails with FILE_SYNC_UNKNOWN_SOURCE_ID before anything is
        // saved.
        var oldSource = fileSystemCore.findSource(oldSourceId)
        .orElseThrow(() -> new FileSyncException(UserErrorType.FILE_SYNC_UNKNOWN_SOURCE_ID, oldSourceId, FileSyncErrorOrigin.OTHER));
        checkJobConfig(old.getJobName(), jobName, source, sourceDetails, destination, options, schedule, sources);
        // When every field matches the stored job, the old config is returned as is: nothing is
        // persisted, run, stopped or counted.
        if (jobName.equals(old.getId()) &&
        source.getId().equals(old.requireSourceId()) &&
        sourceDetails.equals(old.requireSourceConfig()) &&
        destination.equals(old.getSourcePath()) &&
        options.equals(old.getOptions()) &&
        schedule.equals(old.getSchedule()) &&
        sources.equals(old.getSources()))
            return old;
        // State is kept, or created, only for recurring schedules. Otherwise it is set to null,
        // and that null is both evaluated and saved with the job.
        if (FileSyncUtils.isRecurringEnabled(schedule)) {
            if (oldState == null)
                oldState = new JobContext();
        } else
            oldState = null;
        var schedulingInfo = JobScheduleEvaluator.evaluate(schedule, oldState, Instant.now());
        // The old job's current state decides the outcome. Stopped or scheduled jobs follow the
        // add rule. A running regular job is left running and not restarted. A running first copy
        // is stopped and then follows the add rule. A running active sync or reconciliation is
        // stopped and always restarted.
        boolean runOnUpdate = switch (jobRunner.determineAction(old).getState()) {
            case STOPPED_REGULAR, SCHEDULED_REGULAR, STOPPED_ACTIVE_FIRST_COPY, SCHEDULED_ACTIVE_FIRST_COPY, STOPPED_ACTIVE -> shouldRunOnAdd(schedulingInfo);
            case RUNNING_REGULAR -> false;
            case RUNNING_ACTIVE_FIRST_COPY -> {
                jobRunner.stopJob(old.getJobName());
                yield shouldRunOnAdd(schedulingInfo);
            }
            case RUNNING_ACTIVE_SYNC, RUNNING_ACTIVE_RECONCILIATION -> {
                jobRunner.stopJob(old.getJobName());
                yield true;
            }
        };
        var jobConfig = old.copyWith(jobName, source.getId(), sourceDetails, destination, options, schedule, sources);
        try {
            // The job is saved under its old name together with the new config and the adjusted
            // state.
            repository.updateJob(old.getJobName(), jobConfig, oldState);
        } catch (UserError e) {
            throw new FileSyncException(e.getType(), e, FileSyncErrorOrigin.OTHER);
        }
        // The count moves from the old source to the new one; when both are the same source, the
        // decrement and increment cancel out.
        oldSource.decrementSessionCount();
        source.incrementSessionCount();
        Loggers.systemLogger.info("FILE-SYNC: job {} was updated", old.getJobName());
        if (runOnUpdate) {
            runJob(jobConfig.getJobName());
        } else {
            var nextRun = schedulingInfo.getNextRun();
            if (nextRun != null)
                Loggers.systemLogger.info("FILE-SYNC: updated job {} is scheduled to run at {}", jobConfig.getJobName(), nextRun.atZone(ZoneId.systemDefault()));
        }

        return jobConfig;
    }

    /**
     * The session count drops only when the job exists and its source resolves. Stopping and
     * deleting happen either way, so an unknown id still reaches the runner and the repository.
     */
    public void removeJob(String jobId) {
        var job = repository.findJob(jobId);
        if (job != null)
            fileSystemCore.findSource(job.requireSourceId()).ifPresent(JobSource::decrementSessionCount);
        jobRunner.stopJob(jobId);
        repository.deleteJob(jobId, false);
        Loggers.systemLogger.info("FILE-SYNC: job {} was removed", jobId);
    }

    public JobSourceConnectionState getSourceConnectionState(JobSource source) {
        return sourceState.getConnectionState(source);
    }

    public void updateSourceConnection(JobSource source, boolean refreshed) {
        sourceState.updateConnectionState(source, refreshed);
    }

    public void forgetSource(JobSource source) {
        sourceState.forgetSource(source);
    }

    public void updateProxyConfig(ProxyConfig config) {
        proxyManager.setDefaultProxy(config.toProxySettings());
    }

    /**
     * A null config is passed to the proxy manager as null settings for that name.
     */
    public void updateProxyConfig(String name, ProxyConfig config) {
        proxyManager.setProxy(name, config == null ? null : config.toProxySettings());
    }

    public JobSourceProxy getSourceProxy(String name) {
        return proxyManager.getProxy(name);
    }

    /**
     * Matches by plain suffix: with an entry ".tmp", "a.tmp" matches and "a.txt" does not. An
     * empty set never matches.
     */
    public boolean hasExcludedSuffix(String fileName) {
        return excludedSuffixes.stream().anyMatch(fileName::endsWith);
    }

    /**
     * With no stored digest, the file counts as changed and is never read. Otherwise a fresh
     * checksum is computed, with the stop future passed through, and compared to the stored one
     * with MessageDigest.isEqual.
     */
    public boolean hasContentChanged(String filePath, JobConfig job, JobSource jobSource, SyncJobSource jobSession, CompletableFuture<JobStoppedException.Origin> stopReason) throws FileSyncException {
        var digest = repository.findDigest(job.getJobName(), filePath);
        if (digest == null)
            return true;
        var currentDigest = FileActionExecutor.computeChecksum(filePath, job, jobSource, jobSession, stopReason);
        return !MessageDigest.isEqual(currentDigest, digest);
    }

    /**
     * Stores the digest under the job name and file path, the same key hasContentChanged reads
     * back.
     */
    public void saveDigest(String jobName, String filePath, byte[] digest) {
        repository.saveDigest(jobName, filePath, digest);
    }

    /**
     * The repository, which the job runner was built with, is closed only after the runner and the
     * connection tracker have been shut down.
     */
    public void shutdown() {
        jobRunner.shutdown();
        sourceState.shutdown();
        repository.close();
    }

    /**
     * The volume id is the first path element: "vol1/backups/x" gives "vol1". A path with no name
     * elements, such as "/", gives PATH_DESTINATION_INCOMPLETE; an unparseable string gives
     * PATH_DESTINATION_FORMAT; an unknown id gives PATH_NO_VOLUME_FROM_DEST.
     */
    private Volume resolveVolume(String destinationPath) throws FileSyncException {
        String volumeId;
        try {
            var path = Path.of(destinationPath);
            if (path.getNameCount() < 1)
                throw new FileSyncException(UserErrorType.PATH_DESTINATION_INCOMPLETE, FileSyncErrorOrigin.DESTINATION);
            volumeId = path.getName(0).toString();
        } catch (InvalidPathException e) {
            throw new FileSyncException(UserErrorType.PATH_DESTINATION_FORMAT, FileSyncErrorOrigin.DESTINATION);
        }
        var volume = fileSystemCore.findVolume(volumeId);
        if (volume == null)
            throw new FileSyncException(UserErrorType.PATH_NO_VOLUME_FROM_DEST, FileSyncErrorOrigin.DESTINATION);
        return volume;
    }

    /**
     * Returns true only when the volume has a trash configuration whose days are greater than
     * zero; a null configuration or zero days gives false.
     */
    private static boolean hasLimit(Volume volume) {
        var conf = volume.getTrashConf();
        if (conf == null)
            return false;
        return conf.getDays() > 0;
    }

    /**
     * Null immutability settings count as not enabled.
     */
    private static boolean isVolumeEnabled(Volume volume) {
        return volume.getImmutabilityConf() != null && volume.getImmutabilityConf().isEnabled();
    }

    /**
     * Returns false for a new job or an unknown id; otherwise it compares both the source id and
     * the source config with the stored job.
     */
    private boolean hasSourceChanged(String jobId, String sourceId, JobSourceConfig sourceDetails) {
        if (jobId == null)
            return false;
        var old = repository.findJob(jobId);
        if (old == null)
            return false;
        return !old.requireSourceId().equals(sourceId) || !old.requireSourceConfig().equals(sourceDetails);
    }

    /**
     * Compares against the stored job's getSourcePath; a null id or unknown job yields false.
     */
    private boolean hasDestinationChanged(String jobId, String destination) {
        if (jobId == null)
            return false;
        var old = repository.findJob(jobId);
        if (old == null)
            return false;
        return !old.getSourcePath().equals(destination);
    }

    /**
     * Each stored job's path is resolved through its own source and compared with sourcePath,
     * skipping the job with the given name. A job whose source cannot be found or resolved counts
     * as no match rather than failing the check.
     */
    private boolean isDestinationTaken(String jobName, String sourcePath) {
        try (var jobs = repository.streamJobs()) {
            return jobs.anyMatch(j -> {
                try {
                    var src = fileSystemCore.findSource(j.requireSourceId())
                    .orElseThrow(() -> new FileSyncException(UserErrorType.FILE_SYNC_UNKNOWN_SOURCE_ID, j.requireSourceId(), FileSyncErrorOrigin.SOURCE));
                    var otherPath = FileSyncUtils.resolveSourcePath(j.getSourcePath(), src, j.requireSourceConfig());
                    return !j.getJobName().equals(jobName) && otherPath.equals(sourcePath);
                } catch (FileSyncException e) {
                    return false;
                }
            });
        }
    }

    /**
     * Deletes the file only when FileSyncUtils.isLogOfJob matches it to the job. A file that is
     * already gone is not an error, and an IOException is rethrown as UncheckedIOException.
     */
    private static void deleteFileIfMatch(String jobName, Path file) {
        boolean matches = FileSyncUtils.isLogOfJob(file, jobName);
        if (!matches)
            return;
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
