/*
 * Keeps at most one registered run per job name in activeJobs and carries it from start to
 * release. start resumes enabled active syncs and arms a periodic check, and that check and the
 * public start and stop methods read a job's state through determineAction and dispatch to private
 * run and cancel methods. Regular and first-copy runs use the runner pool, while an active sync
 * adds a watcher task and a reconciliation task on their own pools. Tasks report back through
 * callbacks, all map and flag changes happen under one monitor, and sequence numbers keep a stale
 * task from removing a newer run.
 */
package io.zalnetia.core.fileSyncTool;

import io.zalnetia.InternalErrorException;
import io.zalnetia.JobConfig;
import io.zalnetia.JobReport;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.fileSyncTool.performance.JobPerformanceReport;
import io.zalnetia.core.fileSyncTool.progress.SyncProgress;
import io.zalnetia.core.fileSyncTool.task.ActiveReconciliationTask;
import io.zalnetia.core.fileSyncTool.task.ActiveSyncJob;
import io.zalnetia.core.fileSyncTool.task.ActiveSyncWatchTask;
import io.zalnetia.core.fileSyncTool.task.ReconciliationTask;
import io.zalnetia.core.fileSyncTool.task.InitialRunJob;
import io.zalnetia.core.fileSyncTool.task.RegularJob;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPhase;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.ActiveSyncSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

// schedules, runs and cancels file sync jobs
final class FileSyncJobManager {

    /**
     * Runner, watcher and recon sizes are core sizes of pools with no thread cap, while
     * sessionPoolSize fixes the session scheduler's thread count.
     */
    private static final int runnerPoolSize = 8;
    private static final int sessionPoolSize = 8;
    private static final int watcherPoolSize = 4;
    private static final int reconPoolSize = 4;

    /**
     * Static counters, so thread name suffixes keep rising across all manager instances in the
     * JVM.
     */
    private static final AtomicLong runnerThreadIds = new AtomicLong(1);
    private static final AtomicLong sessionThreadIds = new AtomicLong(1);
    private static final AtomicLong watcherThreadIds = new AtomicLong(1);
    private static final AtomicLong reconThreadIds = new AtomicLong(1);

    /**
     * Multiplier from the action thread limit to the first JobActionExecutor argument; a limit of
     * 4 gives 40.
     */
    private static final int queueFactor = 10;

    /**
     * Static and shared by all instances: each registered run takes the next value, and callbacks
     * compare it with the value stored in activeJobs to tell their own run from a later one under
     * the same name.
     */
    private static final AtomicLong jobSequence = new AtomicLong(0);

    private final ScheduledExecutorService scheduler;
    private final ScheduledExecutorService sessionScheduler;
    private final ExecutorService jobRunner;
    private final JobActionExecutor jobActionExecutor;
    private final ExecutorService watcherPool;
    private final ExecutorService reconPool;

    /**
     * Job name to its running task group, kept in insertion order; the map is not thread-safe, so
     * every read and write happens while holding lock.
     */
    private final Map<String, JobTaskGroup> activeJobs;

    private final FileSyncRepository repository;
    private final FileSystemCore fileSystemCore;
    /**
     * Monitor guarding activeJobs and shutdown; it is reentrant, which lets startJob or
     * onActiveSyncFinished call determineAction and the run methods while already holding it.
     */
    private final Object lock;

    /**
     * Set once under lock and never cleared; each locked method checks it first, so nothing is
     * submitted or registered after the executors are shut down.
     */
    private volatile boolean shutdown;

    FileSyncJobManager(FileSyncRepository repository, FileSystemCore fileSystemCore) {
        this.scheduler = createScheduler();
        this.sessionScheduler = createSessionScheduler();
        this.jobRunner = createJobRunnerPool();
        // A non-positive configured thread count falls back to half the processors, at least one.
        this.jobActionExecutor = createResourceLimiter(FileSystemCore.settings.getActionThreads());
        this.watcherPool = createWatcherPool();
        this.reconPool = createReconPool();
        this.activeJobs = new LinkedHashMap<>();
        this.repository = Objects.requireNonNull(repository);
        this.fileSystemCore = Objects.requireNonNull(fileSystemCore);
        this.lock = new Object();
        this.shutdown = false;
    }

    // creates schedule task executor
    private static ScheduledExecutorService createScheduler() {
        // One thread runs checkScheduledJobs; after shutdown, pending delayed and periodic runs
        // are dropped rather than executed.
        var scheduler = new ScheduledThreadPoolExecutor(1, runnable ->
                new Thread(runnable, "FSyncJobScheduler"),
                new ThreadPoolExecutor.DiscardPolicy());
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return scheduler;
    }

    // creates scheduled session pool
    private static ScheduledExecutorService createSessionScheduler() {
        // Fixed pool of sessionPoolSize threads handed to every task object; shutdown drops its
        // delayed and periodic tasks.
        var scheduler = new ScheduledThreadPoolExecutor(sessionPoolSize, runnable ->
                new Thread(runnable, "FSyncJobSessionSched-" + sessionThreadIds.getAndIncrement()),
                new ThreadPoolExecutor.DiscardPolicy());
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return scheduler;
    }

    // creates job runner pool
    private static ExecutorService createJobRunnerPool() {
        // SynchronousQueue has no capacity, so each submit goes to an idle thread or starts a new
        // one; threads above the core count end after one idle second, and DiscardPolicy only
        // drops tasks once the pool is shut down.
        return new ThreadPoolExecutor(runnerPoolSize, Integer.MAX_VALUE,
                1L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                runnable -> new Thread(runnable, "FSyncJobRunner-" + runnerThreadIds.getAndIncrement()),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    // creates job action limiter
    private static JobActionExecutor createResourceLimiter(int resourceLimit) {
        int actualLimit;
        if (resourceLimit > 0) {
            actualLimit = resourceLimit;
        } else {
            // Example: with 0 configured on a 6-processor host, actualLimit is 3; on a single
            // processor 1/2 is 0, so the floor of 1 applies.
            actualLimit = Math.max(Runtime.getRuntime().availableProcessors() / 2, 1);
        }
        // multiplyExact throws ArithmeticException instead of wrapping for a huge limit; a limit
        // of 3 gives JobActionExecutor(30, 3).
        return new JobActionExecutor(Math.multiplyExact(actualLimit, queueFactor), actualLimit);
    }

    // creates job watcher pool
    private ExecutorService createWatcherPool() {
        // Same growth and one-second idle rules as the runner pool, with four core threads for
        // watcher tasks.
        return new ThreadPoolExecutor(watcherPoolSize, Integer.MAX_VALUE,
                1L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                runnable -> new Thread(runnable, "FSyncJobWatcher-" + watcherThreadIds.getAndIncrement()),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    // creates job reconciliation pool
    private ExecutorService createReconPool() {
        // Same growth and idle rules again, with four core threads shared by built-in and
        // on-demand reconciliation tasks.
        return new ThreadPoolExecutor(reconPoolSize, Integer.MAX_VALUE,
                1L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                runnable -> new Thread(runnable, "FSyncRecon-" + reconThreadIds.getAndIncrement()),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    // resumes enabled active sync jobs and schedules the periodic check of scheduled jobs
    void start() {
        Loggers.systemLogger.debug("FILE-SYNC: Initializing active sync jobs...");
        // The config stream is closed by try-with-resources; each check below skips a single
        // config rather than stopping the loop.
        try (var allConfigs = repository.streamConfigs()) {
            allConfigs.forEach(config -> {
                // Only catch-up active sync schedules are resumed; the pattern binding also gives
                // the schedule needed for the reconciliation check below.
                if (!config.getSchedule().isCatchUp()) {
                    return;
                }
                if (!(config.getSchedule() instanceof ActiveSyncSchedule activeSchedule)) {
                    return;
                }

                var context = repository.getContext(config.getJobName());
                // A job needs a stored context with a lease and the enabled flag; cancelActiveSync
                // clears that flag, so a job a user stopped stays stopped after restart.
                if (context == null || context.getLease() == null) {
                    return;
                }
                if (!context.isEnabled()) {
                    return;
                }

                // runActiveSync registers the group before returning, so runReconciliation below
                // finds it and can attach a reconciliation.
                runActiveSync(config.getJobName(), JobStartReason.STARTUP);

                if (activeSchedule.isInitialRunCatchUp()) {
                    runReconciliation(config.getJobName(), JobStartReason.STARTUP);
                }
            });
        }

        // first check at the start of the next minute
        Instant now = Instant.now();
        // Example: at 10:15:42.3 the truncated time is 10:15:00, plus one minute gives 10:16:00,
        // so the first check runs 17.7 seconds later and then every checkInterval.
        Duration initialDelay = Duration.between(now,
                now.truncatedTo(ChronoUnit.MINUTES).plus(1, ChronoUnit.MINUTES));
        scheduler.scheduleAtFixedRate(this::checkScheduledJobs, initialDelay.toNanos(),
                JobScheduleEvaluator.checkInterval.toNanos(), TimeUnit.NANOSECONDS);
    }

    // disables expired schedules, then starts scheduled regular runs, scheduled active sync
    // first copies and due reconciliations of running active syncs
    private void checkScheduledJobs() {
        // The whole scan holds lock, so no job can be started or cancelled between reading its
        // state and acting on it.
        synchronized (lock) {
            if (shutdown) {
                return;
            }
            Loggers.systemLogger.debug("FILE-SYNC: Checking scheduled jobs...");
            Instant now = Instant.now();
            try (var allConfigs = repository.streamConfigs()) {
                allConfigs.forEach(config -> {
                    // findExpired yields a replacement schedule only when the current one has
                    // expired; that replacement is saved to the repository and also used for this
                    // check.
                    JobSchedule actualSchedule = JobScheduleEvaluator.findExpired(config.getSchedule(), now)
                            .map(expiredSchedule -> {
                                Loggers.systemLogger.info(
                                        "FILE-SYNC: job {} has an expired schedule, will disable it", config.getJobName());
                                repository.saveConfig(config.copyWith(config.getId(), config.requireSourceId(),
                                        config.requireSourceConfig(), config.getSourcePath(),
                                        config.getOptions(), expiredSchedule, config.getSources()));
                                return expiredSchedule;
                            })
                            .orElseGet(config::getSchedule);
                    // Reference comparison: the config is copied only when findExpired supplied a
                    // different schedule, so determineAction sees the saved schedule without
                    // rereading the repository.
                    var actualConfig = actualSchedule == config.getSchedule() ? config
                            : config.copyWith(config.getId(), config.requireSourceId(),
                                    config.requireSourceConfig(), config.getSourcePath(),
                                    config.getOptions(), actualSchedule, config.getSources());
                    var report = determineAction(actualConfig);
                    var reportInfo = report.getSchedulingInfo();
                    // Jobs whose status is not actionable at this check are skipped.
                    if (!reportInfo.isActionable()) {
                        return;
                    }
                    // Each run method reloads the config by name on its worker thread, so config
                    // is used here only for its name; states without a case are left alone.
                    switch (report.getState()) {
                        case SCHEDULED_REGULAR -> runRegularJob(config.getJobName(), reportInfo.getStartReason());
                        case SCHEDULED_ACTIVE_FIRST_COPY ->
                                runActiveSyncJob(config.getJobName(), reportInfo.getStartReason());
                        // A running active sync only gets a reconciliation when the evaluated sync
                        // mode asks for one, and runReconciliation ignores the request if one is
                        // already attached.
                        case RUNNING_ACTIVE_SYNC -> {
                            switch (reportInfo.getSyncMode()) {
                                case ACTIVE_RECONCILIATION ->
                                        runReconciliation(config.getJobName(), reportInfo.getStartReason());
                            }
                        }
                    }
                });
            }
        }
    }

    // lets each running active sync task check its startup state
    void checkActiveJobs() {
        // Holding lock keeps activeJobs from changing while it is iterated.
        synchronized (lock) {
            if (shutdown) {
                return;
            }
            Loggers.systemLogger.debug("FILE-SYNC: Checking active sync jobs...");
            activeJobs.values().forEach(jobGroup -> {
                final Object mainJob = jobGroup.getMainTask();
                // Regular and initial-run groups are skipped. Only ActiveSyncJob has
                // checkStartup.
                if (!(mainJob instanceof ActiveSyncJob activeSyncJob)) {
                    return;
                }
                activeSyncJob.checkStartup();
            });
        }
    }

    // determines the current run status of a job
    JobRunStatus determineAction(JobConfig config) {
        // Unlike the other entry points this throws after shutdown, so callers inside the manager
        // check shutdown before calling it.
        synchronized (lock) {
            if (shutdown) {
                throw new IllegalStateException("Data Synchronizer is shutting down...");
            }

            var context = repository.getContext(config.getJobName());
            var activeJobGroup = activeJobs.get(config.getJobName());

            // A registered job is reported from its live task: the main task supplies the report,
            // an attached reconciliation task adds its progress, and the source is taken as
            // accessible.
            if (activeJobGroup != null) {
                JobReport reconciliationReport = null;
                if (activeJobGroup.getReconciliationTask() != null) {
                    reconciliationReport = activeJobGroup.getReconciliationTask().getProgress(config);
                }
                final JobReport mainReport = activeJobGroup.getMainTask().finishJob(config);
                return JobRunStatus.create(mainReport, reconciliationReport, config.getSchedule(), context, true);
            }

            // Only a job with no registered group pays for an access check on its source path.
            boolean sourceAccessible = checkSourceAccessible(config);
            return JobRunStatus.create(null, null, config.getSchedule(), context, sourceAccessible);
        }
    }

    // finds the report of a running job by its report name
    JobReport findRecordByKey(String reportKey) {
        // Returns null after shutdown or when no running main task has a report with this name;
        // jobs without a registered group never match.
        synchronized (lock) {
            if (shutdown) {
                return null;
            }
            try (var allConfigs = repository.streamConfigs()) {
                return allConfigs.map(config -> {
                            var activeJobGroup = activeJobs.get(config.getJobName());
                            if (activeJobGroup == null || activeJobGroup.getMainTask() == null) {
                                return null;
                            }
                            // A report is built for every running job, in config order, until one
                            // matches.
                            final JobReport mainReport = activeJobGroup.getMainTask().finishJob(config);
                            if (mainReport.getReportName().equals(reportKey)) {
                                return mainReport;
                            }
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .findFirst()
                        .orElse(null);
            }
        }
    }

    // checks whether the job's source path is accessible
    private boolean checkSourceAccessible(JobConfig config) {
        // Only these two exceptions mean inaccessible; any other exception reaches the caller of
        // determineAction.
        try {
            fileSystemCore.checkAccess(config.getSourcePath(), false, RequestOrigin.DS);
            return true;
        } catch (InternalErrorException ignored) {
            return false;
        } catch (OperationNotAllowedException ignored) {
            return false;
        }
    }

    // builds a job performance report
    Optional<JobPerformanceReport> getPerformanceReport(JobConfig config) {
        // Empty after shutdown or when the job has no registered group; otherwise the main task
        // builds the report.
        synchronized (lock) {
            if (shutdown) {
                return Optional.empty();
            }
            var activeJobGroup = activeJobs.get(config.getJobName());
            if (activeJobGroup == null) {
                return Optional.empty();
            }
            return activeJobGroup.getMainTask().buildPerformanceReport(config);
        }
    }

    // starts a job manually, depending on its state:
    // stopped or scheduled regular job -> regular run
    // stopped or scheduled active sync without first copy -> initial run
    // stopped active sync -> active sync
    void startJob(String jobName) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            var config = repository.findConfig(jobName);
            if (config == null) {
                return;
            }

            // Every start through this method counts as MANUAL, which makes the active sync run
            // methods set the context's enabled flag.
            JobStartReason startReason = JobStartReason.MANUAL;

            var status = determineAction(config);
            // Unknown job names return above; states without a case, such as a job already
            // running, do nothing.
            switch (status.getState()) {
                case STOPPED_REGULAR, SCHEDULED_REGULAR -> runRegularJob(jobName, startReason);
                case STOPPED_ACTIVE_FIRST_COPY, SCHEDULED_ACTIVE_FIRST_COPY -> runActiveSyncJob(jobName, startReason);
                case STOPPED_ACTIVE -> runActiveSync(jobName, startReason);
            }
        }
    }

    // stops a running job
    void stopJob(String jobName) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            var config = repository.findConfig(jobName);
            if (config == null) {
                return;
            }

            // Regular runs and each running phase of an active sync go to their own cancel path;
            // other states are left alone.
            var status = determineAction(config);
            switch (status.getState()) {
                case RUNNING_REGULAR -> cancelRegularJob(jobName);
                case RUNNING_ACTIVE_FIRST_COPY, RUNNING_ACTIVE_SYNC, RUNNING_ACTIVE_RECONCILIATION ->
                        cancelActiveSync(jobName);
            }
        }
    }

    // starts a reconciliation if the job is running an active sync
    void startReconciliation(String jobName) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            var config = repository.findConfig(jobName);
            if (config == null) {
                return;
            }

            var status = determineAction(config);
            // Any other state, including RUNNING_ACTIVE_RECONCILIATION, is ignored.
            switch (status.getState()) {
                case RUNNING_ACTIVE_SYNC -> runReconciliation(jobName, JobStartReason.MANUAL);
            }
        }
    }

    // stops the reconciliation if the job is running one
    void stopReconciliation(String jobName) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            var config = repository.findConfig(jobName);
            if (config == null) {
                return;
            }

            var status = determineAction(config);
            switch (status.getState()) {
                // Any other state is ignored.
                case RUNNING_ACTIVE_RECONCILIATION -> cancelReconciliation(jobName);
            }
        }
    }

    // stops all running jobs and shuts down the executors
    void shutdown() {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            // Groups are stopped with the shutdown origin before the map is cleared; their task
            // callbacks later find shutdown set and return.
            for (JobTaskGroup g : activeJobs.values()) {
                g.stopAll(JobStoppedException.Origin.SHUTDOWN_CANCELLATION, false);
            }
            activeJobs.clear();

            // shutdown() lets already running tasks finish rather than interrupting them; the flag
            // is set last, still under lock, so no callback sees a partly torn down manager.
            scheduler.shutdown();
            sessionScheduler.shutdown();
            jobRunner.shutdown();
            watcherPool.shutdown();
            jobActionExecutor.shutdown();
            reconPool.shutdown();
            shutdown = true;
        }
    }

    // runs a regular job
    private void runRegularJob(String jobName, JobStartReason startReason) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            // Only one registered run per name; a second start while one is registered is ignored.
            if (activeJobs.containsKey(jobName)) {
                return;
            }

            // Taken before submit so the task's release callback can carry it.
            var sequence = jobSequence.getAndIncrement();

            var regularJob = new RegularJob(startReason, jobRunner,
                    sessionScheduler, jobActionExecutor, repository, fileSystemCore);

            Loggers.systemLogger.info("FILE-SYNC: running job {}", jobName);
            // The group is put into activeJobs after submit, but the task's release takes lock
            // first, so even a task that ends at once waits until the entry exists.
            Future<?> future = jobRunner.submit(() -> {
                var job = repository.findConfig(jobName);
                if (job == null) {
                    return;
                }

                try {
                    regularJob.execute(job);
                } catch (Throwable t) {
                    Loggers.systemLogger.error("FILE-SYNC: !!! UNEXPECTED ERROR IN JOB RUNNER !!!", t);
                } finally {
                    releaseRegularJob(jobName, sequence);
                }
            });

            // Registered under the same sequence that the task passes to releaseRegularJob.
            final var jobGroup = new JobTaskGroup(sequence, false, regularJob, future);
            activeJobs.put(jobName, jobGroup);
        }
    }

    // removes the job only if the finished run is still the registered one
    private void releaseRegularJob(String jobName, long sequence) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            var activeJobGroup = activeJobs.get(jobName);
            // Example: run 5 is cancelled and run 6 registered under the same name; when run 5's
            // task ends it finds sequence 6 and leaves run 6 in place.
            if (activeJobGroup == null || activeJobGroup.getSequence() != sequence) {
                return;
            }

            activeJobs.remove(jobName);
        }
    }

    // cancels running job
    private void cancelRegularJob(String jobName) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            // Removing first means the stopped task's own releaseRegularJob finds no entry and
            // does nothing.
            var activeJobGroup = activeJobs.remove(jobName);
            if (activeJobGroup == null) {
                return;
            }
            Loggers.systemLogger.info("FILE-SYNC: cancelling run of job {}", jobName);
            activeJobGroup.stopMainTask(JobStoppedException.Origin.USER_CANCELLATION, true);
        }
    }

    // runs an active sync job (does initial run)
    private void runActiveSyncJob(String jobName, JobStartReason startReason) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            if (activeJobs.containsKey(jobName)) {
                return;
            }

            // A manual start marks the context enabled, which start requires before it resumes the
            // active sync after restart.
            if (startReason == JobStartReason.MANUAL) {
                repository.updateContext(jobName, context -> context.setEnabled(true));
            }

            var sequence = jobSequence.getAndIncrement();

            Loggers.systemLogger.info("FILE-SYNC: running active sync initial run for job {}", jobName);
            var activeSyncInitialRunJob = new InitialRunJob(startReason, jobRunner,
                    sessionScheduler, jobActionExecutor, repository, fileSystemCore);

            Future<?> future = jobRunner.submit(() -> {
                var job = repository.findConfig(jobName);
                if (job == null) {
                    return;
                }
                try {
                    activeSyncInitialRunJob.execute(job);
                } catch (Throwable t) {
                    Loggers.systemLogger.error("FILE-SYNC: !!! UNEXPECTED ERROR IN JOB RUNNER !!!", t);
                } finally {
                    // The report is built in finally, so a run that threw still reaches
                    // onActiveSyncFinished and frees its entry.
                    JobReport report = activeSyncInitialRunJob.finishJob(job);
                    onActiveSyncFinished(jobName, sequence, report.getProgress(), startReason);
                }
            });

            final var jobGroup = new JobTaskGroup(sequence, true, activeSyncInitialRunJob, future);
            activeJobs.put(jobName, jobGroup);
        }
    }

    // on finish after initial run
    // sequence check & remove
    // on success starts the active sync
    private void onActiveSyncFinished(String jobName, long sequence, JobProgress report, JobStartReason reason) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            var activeJobGroup = activeJobs.get(jobName);
            if (activeJobGroup == null || activeJobGroup.getSequence() != sequence) {
                return;
            }

            // Removed before the phase check so the name is free whether or not the active sync
            // follows.
            activeJobs.remove(jobName);

            // Only a successful or partly successful first copy records its end time and goes on
            // to the active sync, keeping the same start reason; any other phase just frees the
            // name.
            if (report.getPhase() == JobPhase.FINISHED_WITH_SUCCESS ||
                    report.getPhase() == JobPhase.FINISHED_WITH_PARTIAL_SUCCESS) {
                repository.updateContext(jobName, context -> context.setEndTime(report.getEndTime()));
                // The entry was removed above, so runActiveSync's containsKey check passes; lock
                // is reentrant, so this nested call from the runner thread is allowed.
                runActiveSync(jobName, reason);
            }
        }
    }

    // runs an active sync
    private void runActiveSync(String jobName, JobStartReason reason) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            if (activeJobs.containsKey(jobName)) {
                return;
            }

            if (reason == JobStartReason.MANUAL) {
                repository.updateContext(jobName, context -> context.setEnabled(true));
            }

            var sequence = jobSequence.getAndIncrement();
            // One progress object is shared by the watcher, the sync job and the reconciliation
            // task.
            var progress = SyncProgress.create(jobName, reason, repository, fileSystemCore);
            var watchTask = new ActiveSyncWatchTask(sessionScheduler, repository, fileSystemCore, progress);
            var activeSyncBackupRunJob = new ActiveSyncJob(jobName, reason, sessionScheduler, jobActionExecutor,
                    repository, fileSystemCore, progress);
            var activeSyncReconRunJob = new ReconciliationTask(sessionScheduler, repository, fileSystemCore, progress);

            Loggers.systemLogger.info("FILE-SYNC: running active sync for job {}", jobName);
            // The three tasks share one sequence; after the first release removes the group, the
            // other two releases find no entry or a newer sequence and return.
            Future<?> watcherFuture = watcherPool.submit(() -> {
                var job = repository.findConfig(jobName);
                if (job == null) {
                    return;
                }
                try {
                    watchTask.execute(job);
                } catch (Throwable t) {
                    Loggers.systemLogger.error("FILE-SYNC: !!! UNEXPECTED ERROR IN JOB WATCHER !!!", t);
                } finally {
                    releaseActiveSync(jobName, sequence);
                }
            });
            Future<?> future = jobRunner.submit(() -> {
                var job = repository.findConfig(jobName);
                if (job == null) {
                    return;
                }
                try {
                    activeSyncBackupRunJob.execute(job);
                } catch (Throwable t) {
                    Loggers.systemLogger.error("FILE-SYNC: !!! UNEXPECTED ERROR IN JOB RUNNER !!!", t);
                } finally {
                    releaseActiveSync(jobName, sequence);
                }
            });
            Future<?> reconFuture = reconPool.submit(() -> {
                var job = repository.findConfig(jobName);
                if (job == null) {
                    return;
                }
                try {
                    activeSyncReconRunJob.execute(job);
                } catch (Throwable t) {
                    Loggers.systemLogger.error("FILE-SYNC: !!! UNEXPECTED ERROR IN INTERNAL RECONCILIATION RUNNER !!!", t);
                } finally {
                    releaseActiveSync(jobName, sequence);
                }
            });

            // Put after all three submits but still under lock, so no release can run before the
            // group is registered.
            final var jobGroup = new JobTaskGroup(sequence, true, activeSyncBackupRunJob, future,
                    watchTask, watcherFuture, null, null,
                    activeSyncReconRunJob, reconFuture);
            activeJobs.put(jobName, jobGroup);
        }
    }

    // stops all tasks of the active sync once one of them exits
    private void releaseActiveSync(String jobName, long sequence) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            var activeJobGroup = activeJobs.get(jobName);
            if (activeJobGroup == null || activeJobGroup.getSequence() != sequence) {
                return;
            }

            // ASYNC_TASK_EXIT is the stop origin here; unlike cancelActiveSync, the enabled flag
            // is left as is, so start may resume the job after restart.
            activeJobGroup.stopAll(JobStoppedException.Origin.ASYNC_TASK_EXIT, false);
            activeJobs.remove(jobName);
        }
    }

    // cancel active sync
    private void cancelActiveSync(String jobName) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            var activeJobGroup = activeJobs.get(jobName);
            if (activeJobGroup == null) {
                return;
            }

            // Groups that report not interruptable ignore the request.
            if (!activeJobGroup.isInterruptable()) {
                return;
            }

            Loggers.systemLogger.info("FILE-SYNC: cancelling run of active sync job {}", jobName);
            activeJobGroup.stopAll(JobStoppedException.Origin.USER_CANCELLATION, true);
            // Clearing the enabled flag keeps start from resuming this job after restart.
            repository.updateContext(jobName, context -> context.setEnabled(false));
            activeJobs.remove(jobName);
        }
    }

    // run reconciliation job
    private void runReconciliation(String jobName, JobStartReason reason) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            // A reconciliation attaches only to a registered, interruptable group that has none
            // yet; otherwise the call is ignored.
            var activeJobGroup = activeJobs.get(jobName);
            if (activeJobGroup == null) {
                return;
            }

            if (!activeJobGroup.isInterruptable()) {
                return;
            }

            if (activeJobGroup.getReconciliationTask() != null) {
                return;
            }

            // Reuses the group's sequence so clearReconciliation can check that the group was not
            // replaced meanwhile.
            var sequence = activeJobGroup.getSequence();
            var reconciliationJob = new ActiveReconciliationTask(reason, sessionScheduler, repository, fileSystemCore);

            Loggers.systemLogger.info("FILE-SYNC: running active sync reconciliation for job {}", jobName);
            Future<?> future = reconPool.submit(() -> {
                var job = repository.findConfig(jobName);
                if (job == null) {
                    return;
                }
                try {
                    reconciliationJob.execute(job);
                } catch (Throwable t) {
                    Loggers.systemLogger.error("FILE-SYNC: !!! UNEXPECTED ERROR IN JOB RECONCILIATION RUNNER !!!", t);
                } finally {
                    // Clears the slot only if it still holds this task, since cancelReconciliation
                    // or a newer reconciliation may have replaced it already.
                    synchronized (lock) {
                        if (activeJobGroup.getReconciliationTask() == reconciliationJob) {
                            clearReconciliation(jobName, sequence);
                        }
                    }
                }
            });

            // Set after submit but under lock, and the task's finally takes lock too, so it sees
            // these values.
            activeJobGroup.setReconciliationFuture(future);
            activeJobGroup.setReconciliationTask(reconciliationJob);
        }
    }

    // clear job reconciliation
    private void clearReconciliation(String jobName, long sequence) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            var activeJobGroup = activeJobs.get(jobName);
            if (activeJobGroup == null) {
                return;
            }

            // A different sequence means the name now belongs to a later run, which keeps its own
            // reconciliation.
            if (activeJobGroup.getSequence() != sequence) {
                return;
            }

            if (!activeJobGroup.isInterruptable()) {
                return;
            }

            activeJobGroup.setReconciliationTask(null);
            activeJobGroup.setReconciliationFuture(null);
        }
    }

    // cancel reconciliation
    private void cancelReconciliation(String jobName) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }

            var activeJobGroup = activeJobs.get(jobName);
            if (activeJobGroup == null) {
                return;
            }

            if (!activeJobGroup.isInterruptable()) {
                return;
            }

            Loggers.systemLogger.info("FILE-SYNC: cancelling reconciliation run of active sync job {}", jobName);
            // Slots are cleared here, so the stopped task's finally finds a different task in the
            // slot and leaves it.
            activeJobGroup.stopReconciliation(JobStoppedException.Origin.USER_CANCELLATION, true);
            activeJobGroup.setReconciliationTask(null);
            activeJobGroup.setReconciliationFuture(null);
        }
    }
}
