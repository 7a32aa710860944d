/*
 * Converts the core sync-job state, progress reports, schedules, sources and performance
 * statistics into the front-end model objects the API returns, and maps a few front-end enums back
 * to core ones. The entry points toFeJob, toFeJobDetail, toFeJobRunRef and toFeSource read live
 * data from a ZalnetiaSession and pass the pieces through the private enum and record converters.
 * A job's run comes from its in-progress progress when there is one, otherwise from the last
 * stored report, and both paths go through toFeJobRun. Failed lookups become ApiError exceptions:
 * 404 for a missing job and 400 for a missing source. Every method is static and no state is kept
 * between calls.
 */
package io.zalnetia;

import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.CreditLimits;
import io.zalnetia.common.model.ExclusionRule;
import io.zalnetia.common.model.FeBottleneckKind;
import io.zalnetia.common.model.FeJobRegexType;
import io.zalnetia.common.model.FeJobRuleTargetType;
import io.zalnetia.common.model.FeJobRunDetails;
import io.zalnetia.common.model.FeJobRunFeedback;
import io.zalnetia.common.model.FeJobRunState;
import io.zalnetia.common.model.FeJobRunType;
import io.zalnetia.common.model.FeJobSource;
import io.zalnetia.common.model.FeJobStartReason;
import io.zalnetia.common.model.FeJobState;
import io.zalnetia.common.model.FeWeekDay;
import io.zalnetia.common.model.Job;
import io.zalnetia.common.model.JobDetail;
import io.zalnetia.common.model.JobRun;
import io.zalnetia.common.model.JobStatus;
import io.zalnetia.common.model.TransferPerformance;
import io.zalnetia.common.model.jobScheduling.FeJobSchedule;
import io.zalnetia.common.model.jobScheduling.FeJobSchedulingType;
import io.zalnetia.common.model.jobScheduling.OneTimeJobSchedule;
import io.zalnetia.common.model.jobScheduling.PeriodicJobSchedule;
import io.zalnetia.common.model.jobScheduling.RecurrentJobSchedule;
import io.zalnetia.common.model.jobScheduling.SyncJobSchedule;
import io.zalnetia.common.model.location.FeJobSourceType;
import io.zalnetia.common.model.location.FeSourceDetails;
import io.zalnetia.common.model.location.FeJobSourceBase;
import io.zalnetia.common.util.Optionals;
import io.zalnetia.core.fileSyncTool.JobRunStatus;
import io.zalnetia.core.fileSyncTool.JobSchedulingInfo;
import io.zalnetia.core.fileSyncTool.performance.JobPerformanceReport;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.LocalJobSource;
import io.zalnetia.core.fileSyncTool.source.S3JobSource;
import io.zalnetia.core.fileSyncTool.source.SmbJobSource;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.JobSourceProxySettings;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.InitialProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPhase;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.ReconciliationProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.RegularProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.SyncProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.ActiveSyncSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.OnceSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.PeriodicSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.WeeklySchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRegexType;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRuleTargetType;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceType;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobLocalSourceConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobS3SourceConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSMBSourceConfig;

import java.time.DayOfWeek;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only static methods and no fields, so it can be called from any thread that has a session.
 */
public class JobMapper {
    /**
     * The session returns null for an unknown id, and this turns that null into a 404 error
     * carrying the id, so callers can use the result without a null check.
     */
    public static JobConfig getJobOrThrow(ZalnetiaSession coreSession, String jobId) {
        var jobViewRaw = coreSession.getSyncJob(jobId);
        if (jobViewRaw == null) {
            throw ApiError.newSimpleException(404, "Job not found with ID '%s'", jobId);
        }
        return jobViewRaw;
    }

    /**
     * Only the four terminal feedback values have a phase to map to. The null case returns null
     * instead of throwing, because an enum switch without a null case throws NullPointerException
     * on null.
     */
    public static JobPhase toJobPhase(FeJobRunFeedback feedback) {
        return switch (feedback) {
            case null -> null;
            case SUCCESS -> JobPhase.FINISHED_WITH_SUCCESS;
            case PARTIAL_SUCCESS -> JobPhase.FINISHED_WITH_PARTIAL_SUCCESS;
            case ERROR -> JobPhase.FINISHED_WITH_ERROR;
            case CANCELLED -> JobPhase.CANCELLED_BY_USER;
        };
    }

    /**
     * A one-to-one mapping with no null case, so a null type throws NullPointerException. Because
     * the switch has no default, adding a constant to FeJobRunType stops it from compiling until
     * that constant is mapped here.
     */
    public static JobProgress.Type toProgressType(FeJobRunType type) {
        return switch (type) {
            case REGULAR -> JobProgress.Type.REGULAR;
            case ACTIVE_INITIAL -> JobProgress.Type.ACTIVE_INITIAL;
            case ACTIVE_SYNC -> JobProgress.Type.ACTIVE_SYNC;
            case ACTIVE_RECONCILIATION -> JobProgress.Type.ACTIVE_RECONCILIATION;
        };
    }

    /**
     * Maps the nine core states one to one, grouped as regular, active first copy and active.
     * Because the switch is exhaustive with no default, a new core state must be added here before
     * this compiles.
     */
    public static FeJobState toFeJobState(JobRunStatus state) {
        return switch (state.getState()) {
            case STOPPED_REGULAR -> FeJobState.STOPPED_REGULAR;
            case SCHEDULED_REGULAR -> FeJobState.SCHEDULED_REGULAR;
            case RUNNING_REGULAR -> FeJobState.RUNNING_REGULAR;

            case STOPPED_ACTIVE_FIRST_COPY -> FeJobState.STOPPED_ACTIVE_FIRST_COPY;
            case SCHEDULED_ACTIVE_FIRST_COPY -> FeJobState.SCHEDULED_ACTIVE_FIRST_COPY;
            case RUNNING_ACTIVE_FIRST_COPY -> FeJobState.RUNNING_ACTIVE_FIRST_COPY;

            case STOPPED_ACTIVE -> FeJobState.STOPPED_ACTIVE;
            case RUNNING_ACTIVE_SYNC -> FeJobState.RUNNING_ACTIVE_SYNC;
            case RUNNING_ACTIVE_RECONCILIATION -> FeJobState.RUNNING_ACTIVE_RECONCILIATION;
        };
    }

    /**
     * Collapses phases for the UI: STARTED is shown as DISCOVERING_AND_SYNCHRONIZING, and all four
     * terminal phases become FINISHED. The outcome is carried separately by toFeRunFeedback, so
     * FINISHED_WITH_ERROR yields state FINISHED with feedback ERROR.
     */
    public static FeJobRunState toFeRunState(JobPhase phase) {
        return switch (phase) {
            case STARTED, DISCOVERING_AND_SYNCHRONIZING -> FeJobRunState.DISCOVERING_AND_SYNCHRONIZING;
            case SYNCHRONIZING -> FeJobRunState.SYNCHRONIZING;
            case FINISHED_WITH_SUCCESS,
                    FINISHED_WITH_PARTIAL_SUCCESS,
                    FINISHED_WITH_ERROR,
                    CANCELLED_BY_USER -> FeJobRunState.FINISHED;
        };
    }

    /**
     * Returns null for every phase that is still running. For the four terminal phases it is the
     * inverse of toJobPhase.
     */
    public static FeJobRunFeedback toFeRunFeedback(JobPhase phase) {
        return switch (phase) {
            case STARTED, DISCOVERING_AND_SYNCHRONIZING, SYNCHRONIZING -> null;
            case FINISHED_WITH_SUCCESS -> FeJobRunFeedback.SUCCESS;
            case FINISHED_WITH_PARTIAL_SUCCESS -> FeJobRunFeedback.PARTIAL_SUCCESS;
            case FINISHED_WITH_ERROR -> FeJobRunFeedback.ERROR;
            case CANCELLED_BY_USER -> FeJobRunFeedback.CANCELLED;
        };
    }

    public static FeJobSchedulingType toFeSchedulingType(JobSchedule.Type type) {
        return switch (type) {
            case ONCE -> FeJobSchedulingType.ONE_TIME;
            case WEEKLY -> FeJobSchedulingType.RECURRENT;
            case PERIODIC -> FeJobSchedulingType.PERIODIC;
            case ACTIVE_SYNC -> FeJobSchedulingType.ACTIVE_SYNC;
            // A job with no schedule has no scheduling type, so callers must allow a null result.
            case NONE -> null;
        };
    }

    /**
     * Builds the summary row for one job. The source is looked up before any run data is read, so
     * a job whose source is gone fails with 400 even if it has runs.
     */
    public static JobStatus toFeJob(ZalnetiaSession coreSession, JobConfig job) {
        var jobState = coreSession.getSyncJobState(job);
        var source = findSourceOrThrow(coreSession, job.requireSourceId());
        var sourceLocation = toFeSourceLocation(coreSession, job.requireSourceConfig(), source);

        var jobRun = jobState.getProgress();
        String reportName;
        // While a run is in progress its report name stays null. Only the fallback to the last
        // stored report supplies a name, and that report also becomes the run shown. If neither
        // exists, both stay null and toFeJobRun returns null.
        if (jobRun != null) {
            reportName = null;
        } else {
            var lastReport = coreSession.getSyncJobStatus(job);
            reportName = lastReport == null ? null : lastReport.getReportName();
            jobRun = lastReport;
        }

        // These figures cover the whole job and go into the run's perf argument. They are separate
        // from the per-run figures that toFeRunPerformance derives from the report itself.
        var perf = coreSession.getSyncJobPerformance(job).orElse(null);

        return new JobStatus(
                job.getJobName(),
                job.getId(),
                sourceLocation,
                toFeJobState(jobState),
                jobState.getSchedulingInfo().getNextRun(),
                reportName,
                toFeJobRun(jobRun, false, toFePerformance(perf)),
                jobState.isRetry()
        );
    }

    /**
     * Builds a run-list entry from a stored report. When the report has no job, the source name,
     * location path and sync path all stay null. A missing source is tolerated here, unlike in
     * findSourceOrThrow: the name and location stay null, but the sync path is still taken from
     * the job.
     */
    public static Job toFeJobRunRef(JobReport report, ZalnetiaSession coreSession) {
        var job = report.getJobOptional().orElse(null);
        String sourceName = null;
        String locationPath = null;
        String syncPath = null;
        if (job != null) {
            var source = coreSession.findSyncSource(job.requireSourceId()).orElse(null);
            if (source != null) {
                sourceName = source.getName();
                locationPath = source.getAbsolutePath(job.requireSourceConfig());
            }
            syncPath = job.getSourcePath();
        }
        return new Job(
                report.getReportName(),
                report.getJobId(),
                report.getName(),
                sourceName,
                locationPath,
                syncPath,
                toFeJobRun(report, true, null)
        );
    }

    /**
     * A null report gives a null run, which lets callers pass the possibly absent last report
     * straight in. The progress phase drives both the state and the feedback, and the progress
     * details drive both the detail counts and the per-run performance.
     */
    public static JobRun toFeJobRun(JobReport run, boolean fillEndIfOptional, TransferPerformance perf) {
        if (run == null) {
            return null;
        }

        var start = run.getStart();
        // With fillEndIfOptional set, a report with no end reuses its start. For example, a report
        // started at 10:00 with no end gets end 10:00 in run lists, but a null end in job status
        // and detail.
        var end = run.getEndOptional().orElse(fillEndIfOptional ? start : null);
        var state = toFeRunState(run.getProgress().getPhase());
        // The identity mapper turns the optional ratio into a boxed value, so an empty ratio
        // becomes null rather than a number.
        var pct = Optionals.mapOptionalDoubleToObject(run.getProgress().getProgressRatio(), v -> v).orElse(null);
        var feedback = toFeRunFeedback(run.getProgress().getPhase());
        var details = toFeProgress(run.getProgress());

        var startReason = toFeStartReason(run.getProgress().getStartReason());
        var runType = toFeRunType(run.getProgress().getType());
        var rowPerf = toFeRunPerformance(run);


        return new JobRun(
                start,
                end,
                state,
                pct,
                feedback,
                details,
                startReason,
                runType,
                perf,
                rowPerf
        );
    }

    /**
     * Per-run figures come from the progress details. The result is null when there are no details
     * or the report has no job, since fromStats is given the job. The run type's enum name, such
     * as ACTIVE_SYNC, is passed as its label.
     */
    private static TransferPerformance toFeRunPerformance(JobReport run) {
        var rawPerf = run.getProgress().getDetails();
        var job = run.getJobOptional().orElse(null);
        if (rawPerf.isEmpty() || job == null) {
            return null;
        }
        return toFePerformance(JobPerformanceReport.fromStats(job, run.getProgress().getType().name(), rawPerf));
    }

    private static TransferPerformance toFePerformance(JobPerformanceReport perf) {
        // Null comes in and null goes out, because the job-wide performance is optional in both
        // toFeJob and toFeJobDetail.
        if (perf == null) return null;
        // Credit figures are only reported when credits were granted
        CreditLimits limits = perf.getCreditsGranted() <= 0.0 ? null
                : new CreditLimits(perf.getCreditsUsed(), perf.getCreditsGranted(), perf.getCreditWaitRatio());
        // The arguments are positional and must match the constructor order. The write wait ratio
        // comes after the transferred files, not next to the read wait ratio.
        return new TransferPerformance(
                perf.getReadRate(), perf.getWriteRate(), perf.getReadWaitRatio(), perf.getTransferredBytes(),
                perf.getTransferredFiles(), perf.getWriteWaitRatio(),
                perf.getQueueDepth(), toFeBottleneckKind(perf.getBottleneckKind()), limits
        );
    }

    /**
     * One-to-one mapping. A null kind throws NullPointerException, and a new core kind must be
     * added here before this compiles.
     */
    private static FeBottleneckKind toFeBottleneckKind(JobPerformanceReport.BottleneckKind kind) {
        return switch (kind) {
            case IDLE -> FeBottleneckKind.IDLE;
            case READ_BOUND -> FeBottleneckKind.READ_BOUND;
            case WRITE_BOUND -> FeBottleneckKind.WRITE_BOUND;
            case SMB_CREDIT_STARVED -> FeBottleneckKind.SMB_CREDIT_STARVED;
        };
    }

    /**
     * One-to-one mapping with no null case, so every stored progress must carry a start reason,
     * even if that reason is UNKNOWN.
     */
    private static FeJobStartReason toFeStartReason(JobStartReason startReason) {
        return switch (startReason) {
            case MANUAL -> FeJobStartReason.MANUAL;
            case SCHEDULED_ONCE -> FeJobStartReason.SCHEDULED_ONCE;
            case SCHEDULED_RECURRENT -> FeJobStartReason.SCHEDULED_RECURRENT;
            case STARTUP -> FeJobStartReason.STARTUP;
            case UNKNOWN -> FeJobStartReason.UNKNOWN;
        };
    }

    /**
     * The inverse of toProgressType, mapping each core run type to the front-end type of the same
     * name.
     */
    private static FeJobRunType toFeRunType(JobProgress.Type runType) {
        return switch (runType) {
            case REGULAR -> FeJobRunType.REGULAR;
            case ACTIVE_INITIAL -> FeJobRunType.ACTIVE_INITIAL;
            case ACTIVE_RECONCILIATION -> FeJobRunType.ACTIVE_RECONCILIATION;
            case ACTIVE_SYNC -> FeJobRunType.ACTIVE_SYNC;
        };
    }

    /**
     * Each day is converted on its own. The list keeps the set's iteration order, so it is sorted
     * only if the set is, as an EnumSet would give Monday first.
     */
    public static List<FeWeekDay> toFeWeekDays(Set<DayOfWeek> daysOfWeek) {
        return daysOfWeek.stream().map(FeWeekDay::fromDayOfWeek).collect(Collectors.toList());
    }

    /**
     * Dispatches on getType() and casts to the matching subclass, so a schedule whose type and
     * class disagree throws ClassCastException. The catch-up flag is read once from the base
     * schedule and passed to every variant.
     */
    public static FeJobSchedule toFeSchedule(JobSchedule input) {
        var catchUp = input.isCatchUp();

        return switch (input.getType()) {
            case ONCE -> {
                var once = (OnceSchedule) input;
                var runAt = once.getRunAt();
                yield new OneTimeJobSchedule(runAt, catchUp);
            }
            case WEEKLY -> {
                var weekly = (WeeklySchedule) input;
                var atTime = weekly.getAtTime();
                var days = toFeWeekDays(weekly.getDaysOfWeek());

                // Only the hour and minute are passed on, so 14:30 becomes 14 and 30 and anything
                // finer in the time is not sent.
                yield new RecurrentJobSchedule(days, atTime.getHour(), atTime.getMinute(), catchUp);
            }
            case PERIODIC -> {
                var periodic = (PeriodicSchedule) input;
                // The periodic window is sent as the times' toString text, unlike the weekly case,
                // which sends separate hour and minute numbers.
                var fromTime = periodic.getFromTime().toString();
                var toTime = periodic.getToTime().toString();
                var frequency = periodic.getFrequency();
                var days = toFeWeekDays(periodic.getDaysOfWeek());

                yield new PeriodicJobSchedule(fromTime, toTime, frequency, days, catchUp);
            }
            case ACTIVE_SYNC -> {
                var activeSync = (ActiveSyncSchedule) input;
                // Both nested schedules go through this same method recursively, so a nested NONE
                // schedule comes out as null inside the SyncJobSchedule.
                var initialSchedule = toFeSchedule(activeSync.getInitialRunSchedule());
                var reconciliationSchedule = toFeSchedule(activeSync.getReconciliationSchedule());
                var initialRunCatchup = activeSync.isInitialRunCatchUp();

                yield new SyncJobSchedule(initialSchedule, reconciliationSchedule, initialRunCatchup, catchUp);
            }
            case NONE -> null;
        };
    }

    /**
     * One-to-one mapping over the three source kinds that describeSource and toFeSource also
     * handle.
     */
    private static FeJobSourceType toFeSourceType(JobSourceType sourceType) {
        return switch (sourceType) {
            case LOCAL -> FeJobSourceType.LOCAL;
            case SMB -> FeJobSourceType.SMB;
            case S3 -> FeJobSourceType.S3;
        };
    }

    // No source configuration yields kind details
    public static FeJobSource toFeSourceKind(JobSourceConfig source) {
        // Null returns null before the switch, because a switch on a null selector without a null
        // case throws.
        if (source == null) return null;
        return switch (source) {
            default -> null;
        };
    }

    /**
     * Pairs the source's absolute path for this config with the config's own path from
     * describeSource. It also reads the source's live state for its error message and its status,
     * converted by getFeType.
     */
    public static FeSourceDetails toFeSourceLocation(ZalnetiaSession coreSession, JobSourceConfig rawConfig, JobSource source) {
        var locationPath = source.getAbsolutePath(rawConfig);
        var sourceState = coreSession.getSyncSourceState(source);
        var sourceError = sourceState.getErrorMessage();

        return new FeSourceDetails(
                toFeSourceType(source.getType()),
                source.getId(),
                describeSource(rawConfig),
                locationPath,
                sourceError,
                sourceState.getStatus().getFeType()
        );
    }

    /**
     * The switch is exhaustive without a default, so it relies on the config type permitting only
     * these three subtypes, and a new config kind must be added here. A null config throws
     * NullPointerException.
     */
    private static String describeSource(JobSourceConfig source) {
        return switch (source) {
            case JobLocalSourceConfig local -> local.getPath();
            case JobSMBSourceConfig smb -> smb.getPath();
            case JobS3SourceConfig s3 -> s3.getPath();
        };
    }

    /**
     * Builds the full view of one job. It differs from toFeJob in how the run reference is named
     * and in hiding the next run while the first active copy is pending. A missing source fails
     * with 400 before the view is built.
     */
    public static JobDetail toFeJobDetail(ZalnetiaSession coreSession, JobConfig job) {
        var jobState = coreSession.getSyncJobState(job);
        var jobRun = jobState.getProgress();
        String runRefName;
        if (jobRun != null) {
            // A run in progress gets a reference name only when it is an ACTIVE_SYNC run. For
            // example, a running REGULAR run has a null name, while a finished run taken from the
            // last report always has its report's name.
            runRefName = jobRun.getProgress().getType() == JobProgress.Type.ACTIVE_SYNC ? jobRun.getReportName() : null;
        } else {
            var lastReport = coreSession.getSyncJobStatus(job);
            runRefName = lastReport == null ? null : lastReport.getReportName();
            jobRun = lastReport;
        }

        var rawSource = job.requireSourceConfig();
        var source = findSourceOrThrow(coreSession, job.requireSourceId());
        var summary = toFeSourceLocation(coreSession, rawSource, source);
        var schedule = toFeSchedule(job.getSchedule());
        var kind = toFeSourceKind(rawSource);
        var rules = toFeRules(job.getSources());
        var syncPath = job.getSourcePath();
        var flags = job.getOptions();
        // The context is looked up by job name, not id, and a missing one leaves the last-run time
        // null.
        var context = coreSession.findSyncJob(job.getJobName());
        // When the scheduling kind is ACTIVE_INITIAL, no next-run time is shown. Every other kind
        // passes its next run through, which may itself be null.
        var nextSchedule = jobState.getSchedulingInfo().getKind() == JobSchedulingInfo.Kind.ACTIVE_INITIAL ? null : jobState.getSchedulingInfo().getNextRun();
        var jobPerf = coreSession.getSyncJobPerformance(job).orElse(null);
        return new JobDetail(
                job.getId(),
                job.getJobName(),
                summary,
                syncPath,
                schedule,
                kind,
                rules,
                flags.isWaitUntilFilesAreUploaded(),
                flags.isDeleteNonExistentFiles(),
                flags.isSyncWindowsSecurityDescriptors(),
                flags.isSendEmailOnFinish(),
                toFeJobState(jobState),
                nextSchedule,
                runRefName,
                toFeJobRun(jobRun, false, toFePerformance(jobPerf)),
                context.map(JobContext::getLastRunAt).orElse(null),
                jobState.isRetry()
        );
    }

    /**
     * One-to-one mapping of rule pattern kinds. A null kind throws NullPointerException.
     */
    private static FeJobRegexType toFeRegexType(JobRegexType regexType) {
        return switch (regexType) {
            case EXTENSION -> FeJobRegexType.EXTENSION;
            case PREFIX -> FeJobRegexType.PREFIX;
            case FOLDER -> FeJobRegexType.FOLDER;
            case CUSTOM -> FeJobRegexType.CUSTOM;
        };
    }

    /**
     * One-to-one mapping of what a rule applies to: files, directories or both.
     */
    private static FeJobRuleTargetType toFeRuleTargetType(JobRuleTargetType targetType) {
        return switch (targetType) {
            case FILE -> FeJobRuleTargetType.FILE;
            case DIRECTORY -> FeJobRuleTargetType.DIRECTORY;
            case BOTH -> FeJobRuleTargetType.BOTH;
        };
    }

    /**
     * Keeps the rules in their original order, one exclusion rule each. An empty list gives an
     * empty list, and Stream.toList returns a list that cannot be modified.
     */
    private static List<ExclusionRule> toFeRules(List<JobRule> sources) {
        return sources.stream().map(s -> new ExclusionRule(toFeRegexType(s.getRegexType()), s.getPath(), toFeRuleTargetType(s.getTargetType()))).toList();
    }

    /**
     * Fills the 16 positional slots in order: done and total pairs for files, folders, deletes,
     * actions and bytes, then failed files, two flags for whether a success or error log message
     * exists, then renamed files, a slot that every branch sets to 0, and pending changes. Each
     * branch must keep this exact order.
     */
    private static FeJobRunDetails toFeProgress(JobProgress progress) {
        return switch (progress) {
            // Reconciliation runs carry no planned totals, so every total is sent as 0. Only they
            // and sync runs fill the renamed-files count.
            case ReconciliationProgress r -> new FeJobRunDetails(
                    r.getCopiedFiles(),
                    0L,
                    r.getCreatedFolders(),
                    0L,
                    r.getDeletedFiles(),
                    0L,
                    r.getDoneActions(),
                    0L,
                    r.getCopiedBytes(),
                    0L,
                    r.getFailedFiles(),
                    r.getLogMessage(JobProgress.LogType.SUCCESS) != null,
                    r.getLogMessage(JobProgress.LogType.ERROR) != null,
                    r.getRenamedFiles(),
                    0L,
                    0L
            );

            // Initial and regular runs report real totals next to each done count. They have no
            // renamed or pending counts, so those slots are 0.
            case InitialProgress r -> new FeJobRunDetails(
                    r.getCopiedFiles(),
                    r.getTotalFiles(),
                    r.getCreatedFolders(),
                    r.getFoldersToCreate(),
                    r.getDeletedFiles(),
                    r.getFilesToDelete(),
                    r.getDoneActions(),
                    r.getTotalActions(),
                    r.getCopiedBytes(),
                    r.getTotalBytes(),
                    r.getFailedFiles(),
                    r.getLogMessage(JobProgress.LogType.SUCCESS) != null,
                    r.getLogMessage(JobProgress.LogType.ERROR) != null,
                    0L,
                    0L,
                    0L
            );

            // Uses the same layout as the initial branch, so a regular run and a first active copy
            // show the same details.
            case RegularProgress r -> new FeJobRunDetails(
                    r.getCopiedFiles(),
                    r.getTotalFiles(),
                    r.getCreatedFolders(),
                    r.getFoldersToCreate(),
                    r.getDeletedFiles(),
                    r.getFilesToDelete(),
                    r.getDoneActions(),
                    r.getTotalActions(),
                    r.getCopiedBytes(),
                    r.getTotalBytes(),
                    r.getFailedFiles(),
                    r.getLogMessage(JobProgress.LogType.SUCCESS) != null,
                    r.getLogMessage(JobProgress.LogType.ERROR) != null,
                    0L,
                    0L,
                    0L
            );

            // Sync runs have no totals either. They add the renamed files and put the pending
            // changes in the last slot.
            case SyncProgress r -> new FeJobRunDetails(
                    r.getCopiedFiles(),
                    0L,
                    r.getCreatedFolders(),
                    0L,
                    r.getDeletedFiles(),
                    0L,
                    r.getDoneActions(),
                    0L,
                    r.getCopiedBytes(),
                    0L,
                    r.getFailedFiles(),
                    r.getLogMessage(JobProgress.LogType.SUCCESS) != null,
                    r.getLogMessage(JobProgress.LogType.ERROR) != null,
                    r.getRenamedFiles(),
                    0L,
                    r.getPendingChanges()
            );
        };
    }

    /**
     * Builds the full source view for each concrete type. The front-end classes are written with
     * full names because they share simple names with the imported core classes. Proxy settings
     * are read only for S3 sources, and every variant carries the session count, live status and
     * error message.
     */
    public static FeJobSourceBase toFeSource(ZalnetiaSession coreSession, JobSource source) {
        var sourceState = coreSession.getSyncSourceState(source);
        return switch (source) {
            case LocalJobSource local -> new io.zalnetia.common.model.location.LocalJobSource(
                    source.getId(),
                    source.getName(),
                    source.getDescription(),
                    source.getSessionCount(),
                    sourceState.getStatus().getFeType(),
                    sourceState.getErrorMessage()
            );
            case SmbJobSource smb -> new io.zalnetia.common.model.location.SmbJobSource(
                    source.getId(),
                    source.getName(),
                    source.getDescription(),
                    smb.getHostname(),
                    smb.getDomain(),
                    smb.getShareName(),
                    smb.getUserName(),
                    source.getSessionCount(),
                    sourceState.getStatus().getFeType(),
                    sourceState.getErrorMessage()
            );
            case S3JobSource s3 -> new io.zalnetia.common.model.location.S3JobSource(
                    source.getId(),
                    source.getName(),
                    source.getDescription(),
                    s3.getEndpoint(),
                    s3.getBucket(),
                    s3.getAccessKey(),
                    s3.getRegion(),
                    s3.isPathStyleEnabled(),
                    s3.getCertificateName(),
                    s3.getCertificate(),
                    usesGlobalProxy(coreSession, source.getId()),
                    source.getSessionCount(),
                    sourceState.getStatus().getFeType(),
                    sourceState.getErrorMessage()
            );
        };
    }

    /**
     * A missing source gives status 400, where a missing job in getJobOrThrow gives 404. The id is
     * included in the message.
     */
    public static JobSource findSourceOrThrow(ZalnetiaSession coreSession, String sourceId) {
        return coreSession.findSyncSource(sourceId).orElseThrow(() -> ApiError.newSimpleException(400, "Source not found with ID '%s'", sourceId));
    }

    /**
     * Returns true only for the USE_GLOBAL setting type, and any other type gives false.
     */
    private static boolean usesGlobalProxy(ZalnetiaSession coreSession, String sourceId) {
        var config = coreSession.getSourceProxySettings(sourceId);
        return config.getType() == JobSourceProxySettings.Type.USE_GLOBAL;
    }
}
