/*
 * Turns front-end job and source requests into sync-engine settings and forwards them to a
 * ZalnetiaSession. Job creation, verification and update all go through buildSettings. It starts
 * from a stored job's values when a job id is given, then overlays each non-null request field,
 * converting schedules, exclusion rules and option flags along the way. Source create and edit
 * methods check for name clashes and, for SMB and S3, connection clashes in
 * FileSystemCore.settings. They then build a fresh source object, test it through
 * connectSyncSource, and register proxy settings only after that test passes. Run-control methods
 * read the job's JobRunStatus and reject redundant requests with a 400 before calling the session.
 */
package io.zalnetia;

import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.ExclusionRule;
import io.zalnetia.common.model.JobDetail;
import io.zalnetia.common.model.FeJobRegexType;
import io.zalnetia.common.model.FeJobRuleTargetType;
import io.zalnetia.common.model.UpdateJobLocalSourceRequest;
import io.zalnetia.common.model.FeMessage;
import io.zalnetia.common.model.CreateJobS3SourceRequest;
import io.zalnetia.common.model.UpdateJobS3SourceRequest;
import io.zalnetia.common.model.CreateJobSmbSourceRequest;
import io.zalnetia.common.model.UpdateJobSmbSourceRequest;
import io.zalnetia.common.model.FeWeekDay;
import io.zalnetia.common.model.SyncJob;
import io.zalnetia.common.model.jobScheduling.FeJobSchedule;
import io.zalnetia.common.model.jobScheduling.OneTimeJobSchedule;
import io.zalnetia.common.model.jobScheduling.PeriodicJobSchedule;
import io.zalnetia.common.model.jobScheduling.RecurrentJobSchedule;
import io.zalnetia.common.model.jobScheduling.SyncJobSchedule;
import io.zalnetia.common.model.location.FeJobSourceBase;
import io.zalnetia.common.model.location.FeSourceDetails;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.fileSyncTool.JobRunStatus;
import io.zalnetia.core.fileSyncTool.JobState;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.LocalJobSource;
import io.zalnetia.core.fileSyncTool.source.S3JobSource;
import io.zalnetia.core.fileSyncTool.source.SmbJobSource;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.JobSourceProxySettings;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.UseGlobalSettings;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.UseSpecificSettings;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.ActiveSyncSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.NoneSchedule;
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
import io.vertx.ext.web.validation.RequestParameter;

import java.io.File;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static io.zalnetia.JobMapper.findSourceOrThrow;
import static io.zalnetia.JobMapper.getJobOrThrow;
import static io.zalnetia.JobMapper.toFeJobDetail;
import static io.zalnetia.JobMapper.toFeSource;
import static io.zalnetia.RequiredParamsValidator.requireParameters;
import static io.zalnetia.common.Loggers.systemLogger;
import static io.zalnetia.common.userErrors.UserErrorType.FILE_SYNC_CONFLICTING_RULE;
import static io.zalnetia.common.userErrors.UserErrorType.FILE_SYNC_RULE_ALREADY_EXISTS;
import static io.zalnetia.common.userErrors.UserErrorType.FILE_SYNC_SOURCE_CONF_ALREADY_EXISTS;
import static io.zalnetia.common.userErrors.UserErrorType.FILE_SYNC_SOURCE_LOCAL_NOT_REMOVABLE;
import static io.zalnetia.common.userErrors.UserErrorType.FILE_SYNC_SOURCE_NAME_ALREADY_EXISTS;
import static io.zalnetia.common.userErrors.UserErrorType.PATH_SOURCE_NOT_EXISTS;
import static io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin.OTHER;
import static io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin.SOURCE;
import static io.zalnetia.core.fileSyncTool.FileSyncUtils.findActiveSource;
import static io.zalnetia.core.fileSyncTool.FileSyncUtils.findActiveSourceByName;
import static io.zalnetia.core.fileSyncTool.FileSyncUtils.findRegularSource;
import static io.zalnetia.core.fileSyncTool.FileSyncUtils.findRegularSourceByName;

public class FileSyncJobHandler
{
    /**
     * Mutable holder for one job's settings while buildSettings merges stored values with request
     * overrides. The defaults are an empty name and description, a fresh FlagSet, a NoneSchedule
     * and an empty rule list. The source and sourceConfig fields stay null unless a job id or a
     * location supplies them.
     */
    static class JobSettings
    {
        String name = "";
        JobSource source;
        JobSourceConfig sourceConfig;
        String description = "";
        FlagSet options = new FlagSet();
        JobSchedule schedule = new NoneSchedule();
        /**
         * List.of() is immutable, so buildSettings always replaces this list and never adds to it.
         */
        List<JobRule> rules = List.of();
    }

    /**
     * Throws a 400 only when the state is exactly RUNNING_REGULAR. Every other state, including
     * the active-sync running states, goes on to the session's pauseSyncJob call with the job
     * name.
     */
    public static void startJob(ZalnetiaSession ctx, JobConfig job)
    {
        if (ctx.getSyncJobState(job).getState().equals(JobState.RUNNING_REGULAR))
            throw ApiError.newSimpleException(400, "Job is already running");

        ctx.pauseSyncJob(job.getJobName());
    }

    /**
     * Any of the three active running states (first copy, sync, reconciliation) is rejected.
     * RUNNING_REGULAR is not among them, so a job in that state passes through to pauseSyncJob.
     */
    public static void startActiveSync(ZalnetiaSession ctx, JobConfig job)
    {
        JobRunStatus status = ctx.getSyncJobState(job);
        if (status.getState().equals(JobState.RUNNING_ACTIVE_FIRST_COPY)
                || status.getState().equals(JobState.RUNNING_ACTIVE_SYNC)
                || status.getState().equals(JobState.RUNNING_ACTIVE_RECONCILIATION))
            throw ApiError.newSimpleException(400, "Job is already running");

        ctx.pauseSyncJob(job.getJobName());
    }

    /**
     * Only RUNNING_ACTIVE_RECONCILIATION is rejected here. Any other state reaches resumeSyncJob
     * with the job name.
     */
    public static void startReconciliation(ZalnetiaSession ctx, JobConfig job)
    {
        if (ctx.getSyncJobState(job).getState().equals(JobState.RUNNING_ACTIVE_RECONCILIATION))
            throw ApiError.newSimpleException(400, "Reconciliation is already running");

        ctx.resumeSyncJob(job.getJobName());
    }

    public static void stopJob(ZalnetiaSession ctx, JobConfig job)
    {
        JobRunStatus status = ctx.getSyncJobState(job);

        // Four states count as already stopped, and SCHEDULED_REGULAR is one of them, so a job
        // that is only waiting on its schedule gets the 400. Every other state, running or not,
        // reaches cancelSyncJob.
        boolean isStopped = switch (status.getState())
        {
            case STOPPED_REGULAR,
                 SCHEDULED_REGULAR,
                 STOPPED_ACTIVE_FIRST_COPY,
                 STOPPED_ACTIVE -> true;
            default -> false;
        };

        if (isStopped)
            throw ApiError.newSimpleException(400, "Job is already stopped");

        ctx.cancelSyncJob(job.getJobName());
    }

    public static void stopReconciliation(ZalnetiaSession ctx, JobConfig job)
    {
        JobRunStatus status = ctx.getSyncJobState(job);

        // This is the inverse of the other checks: the state must be exactly
        // RUNNING_ACTIVE_RECONCILIATION, otherwise a 400 is thrown. Only then is deleteSyncJob
        // called with the job name.
        if (!status.getState().equals(JobState.RUNNING_ACTIVE_RECONCILIATION))
            throw ApiError.newSimpleException(400, "Reconciliation is already stopped");

        ctx.deleteSyncJob(job.getJobName());
    }

    /**
     * Maps each front-end weekday to java.time's DayOfWeek. Collecting into a Set drops repeats,
     * so two entries that map to the same day count once. Callers check that the weekDays field is
     * present first, because calling stream() on a null list would throw a NullPointerException.
     */
    private static Set<DayOfWeek> toDayOfWeeks(List<FeWeekDay> weekDays)
    {
        return weekDays
                .stream()
                .map(FeWeekDay::toDayOfWeek)
                .collect(Collectors.toSet());
    }

    /**
     * Dispatches on the runtime subtype of the front-end schedule. Each branch checks its own
     * required JSON fields, builds the matching repository schedule and carries over the common
     * isEnabled flag. The active-sync branch calls this method again for its nested first-copy and
     * reconciliation schedules, passing the same source along.
     */
    private static JobSchedule createSchedule(FeJobSchedule scheduling, JobSource source)
    {
        // These two fields are checked for every subtype, before the switch picks a branch.
        requireParameters(scheduling.toJson(), "isEnabled", "type");

        return switch (scheduling)
        {
            case OneTimeJobSchedule schedule ->
            {
                requireParameters(schedule.toJson(), "runAt");

                yield new OnceSchedule(schedule.getRunAt(), scheduling.isEnabled());
            }
            case RecurrentJobSchedule schedule ->
            {
                requireParameters(schedule.toJson(), "weekDays", "runHours", "runMinutes");

                Set<DayOfWeek> weekDays = toDayOfWeeks(schedule.getWeekDays());
                // LocalTime.of throws DateTimeException for hours outside 0–23 or minutes outside
                // 0–59. For example, runHours 24 fails here rather than wrapping around to
                // midnight.
                LocalTime runAt = LocalTime.of(schedule.getRunHours(), schedule.getRunMinutes());

                yield new WeeklySchedule(runAt, weekDays, scheduling.isEnabled());
            }
            case PeriodicJobSchedule schedule ->
            {
                requireParameters(schedule.toJson(), "fromTime", "toTime", "frequency", "weekDays");

                Set<DayOfWeek> weekDays = toDayOfWeeks(schedule.getWeekDays());
                // LocalTime.parse expects ISO local-time text such as "08:30" or "08:30:15"; other
                // formats throw DateTimeParseException. The frequency value is passed to
                // PeriodicSchedule as given.
                LocalTime fromTime = LocalTime.parse(schedule.getFromTime());
                LocalTime toTime = LocalTime.parse(schedule.getToTime());
                int frequency = schedule.getFrequency();

                yield new PeriodicSchedule(fromTime, toTime, frequency, weekDays, scheduling.isEnabled());
            }
            case SyncJobSchedule schedule ->
            {
                // Support for active sync depends on the chosen source. This check runs before the
                // field check, so an unsupported source reports that error even when fields are
                // missing.
                if (!source.supportsSymlinks())
                    throw ApiError.newSimpleException(400, "Source does not support active synchronization");

                requireParameters(schedule.toJson(), "isReconcileOnStartup");

                var firstCopySchedule = schedule.getFirstCopySchedule();
                // Neither nested schedule may itself be active sync, which also keeps the
                // recursion to a single level.
                if (firstCopySchedule instanceof SyncJobSchedule)
                    throw ApiError.newSimpleException(400, "Initial run schedule cannot be of type 'active sync'");

                // A missing first-copy schedule defaults to an enabled one-time run at
                // Instant.now(), so the first copy is due at once. A missing reconciliation
                // schedule defaults to NoneSchedule instead.
                JobSchedule firstCopy = firstCopySchedule != null
                        ? createSchedule(firstCopySchedule, source)
                        : new OnceSchedule(Instant.now(), true);

                var reconciliationSchedule = schedule.getReconciliationSchedule();
                if (reconciliationSchedule instanceof SyncJobSchedule)
                    throw ApiError.newSimpleException(400, "Reconciliation schedule cannot be of type 'active sync'");

                JobSchedule reconciliation = reconciliationSchedule != null
                        ? createSchedule(reconciliationSchedule, source)
                        : new NoneSchedule();

                yield new ActiveSyncSchedule(firstCopy, reconciliation, schedule.isReconcileOnStartup(), scheduling.isEnabled());
            }
            // Any other schedule subtype is rejected, and the message includes its type value.
            default -> throw ApiError.newSimpleException(400, "Bad value '%s'", scheduling.getType().toString());
        };
    }
    
    /**
     * Looks the id up in the source repository of FileSystemCore.instance. An unknown id becomes a
     * FileSyncException with PATH_SOURCE_NOT_EXISTS and origin SOURCE. The path inside the
     * location is not consulted here.
     */
    private static JobSource resolveSource(FeSourceDetails location) throws FileSyncException
    {
        return FileSystemCore.instance
                .getSourceRepository()
                .getSource(location.getSourceId())
                .orElseThrow(() -> new FileSyncException(PATH_SOURCE_NOT_EXISTS, SOURCE));
    }

    // remove trailing separator
    private static JobSourceConfig createSourceFromLocation(JobSourceType type, FeSourceDetails location)
    {
        String path = location.getPath();
        // Only one trailing File.separator is removed, and only the platform's own separator. On
        // Unix "data/" becomes "data", but "data//" becomes "data/", and a path of just "/"
        // becomes an empty string.
        if (path.endsWith(File.separator))
            path = path.substring(0, path.length() - 1);

        return createSource(type, path);
    }

    // set path on source depending on type
    private static JobSourceConfig createSource(JobSourceType type, String path)
    {
        // The switch over JobSourceType has no default, so it covers every constant the enum
        // declares. Each config receives the path exactly as given.
        return switch (type)
        {
            case JobSourceType.SMB -> new JobSMBSourceConfig(path);
            case JobSourceType.S3 -> new JobS3SourceConfig(path);
            case JobSourceType.LOCAL -> new JobLocalSourceConfig(path);
        };
    }

    /**
     * With a non-null jobId, starts from the stored job; getJobOrThrow handles unknown ids. With a
     * null jobId, starts from the JobSettings defaults. Each non-null argument then overrides one
     * setting. The order matters: location is resolved before scheduling and isSyncSecurityInfo,
     * because both read settings.source. For example, an update carrying only a new name keeps the
     * stored source, schedule, rules and options.
     */
    private static JobSettings buildSettings(
            ZalnetiaSession ctx,
            String jobId,
            FeSourceDetails location,
            String description,
            String name,
            FeJobSchedule scheduling,
            List<ExclusionRule> sources,
            Boolean isConcludeOnCloud,
            Boolean isDeleteOnDestination,
            Boolean isSyncSecurityInfo,
            Boolean isSendEmailOnFinish) throws FileSyncException
    {
        JobSettings settings = new JobSettings();

        if (jobId != null)
        {
            JobConfig job = getJobOrThrow(ctx, jobId);
            settings.name = job.getJobName();
            settings.source = findSourceOrThrow(ctx, job.requireSourceId());
            settings.sourceConfig = job.requireSourceConfig();
            settings.description = job.getSourcePath();
            settings.schedule = job.getSchedule();
            settings.rules = job.getSources();
            settings.options = job.getOptions();
        }

        if (name != null)
            settings.name = name;

        if (location != null)
        {
            // A new location replaces both the source and its config. The config's kind follows
            // the type of the resolved source, not anything in the request.
            settings.source = resolveSource(location);
            settings.sourceConfig = createSourceFromLocation(settings.source.getType(), location);
        }

        if (description != null)
            settings.description = description;

        // Because location was handled above, a schedule sent together with a new location is
        // checked against the new source's symlink support.
        if (scheduling != null)
            settings.schedule = createSchedule(scheduling, settings.source);

        // A null rule list keeps the current rules. An empty list builds zero rules and so clears
        // them.
        if (sources != null)
            settings.rules = buildRules(sources);

        if (isConcludeOnCloud != null)
            settings.options.setConcludeOnCloud(isConcludeOnCloud);

        if (isDeleteOnDestination != null)
            settings.options.setDeleteOnDestination(isDeleteOnDestination);

        // The flag is stored as true only when it is requested and the source is file-based.
        // Asking for true on a source that is not file-based stores false. When the argument is
        // null, the earlier flag is kept even if the location just changed.
        if (isSyncSecurityInfo != null)
            settings.options.setSyncSecurityInfo(isSyncSecurityInfo && settings.source.isFileBased());

        if (isSendEmailOnFinish != null)
            settings.options.setSendEmailOnFinish(isSendEmailOnFinish);

        return settings;
    }

    /**
     * One-to-one mapping between the front-end and repository regex types. Switching on a null
     * enum value throws a NullPointerException.
     */
    private static JobRegexType toRegexType(FeJobRegexType regexType)
    {
        return switch (regexType)
        {
            case FeJobRegexType.EXTENSION -> JobRegexType.EXTENSION;
            case FeJobRegexType.PREFIX -> JobRegexType.PREFIX;
            case FeJobRegexType.FOLDER -> JobRegexType.FOLDER;
            case FeJobRegexType.CUSTOM -> JobRegexType.CUSTOM;
        };
    }

    /**
     * Strips one leading character that the rule types treat as decoration. For EXTENSION, ".log"
     * becomes "log"; for PREFIX, "/tmp" or "\tmp" becomes "tmp". FOLDER and CUSTOM pass through
     * unchanged. Only a single character is removed, so "..log" becomes ".log".
     */
    private static String normalizeRegex(String regex, FeJobRegexType regexType)
    {
        return switch (regexType)
        {
            case FeJobRegexType.EXTENSION ->
            {
                if (regex.startsWith("."))
                    regex = regex.substring(1);

                yield regex;
            }
            case FeJobRegexType.PREFIX ->
            {
                if (regex.startsWith("/") || regex.startsWith("\\"))
                    regex = regex.substring(1);

                yield regex;
            }
            default -> regex;
        };
    }

    /**
     * An explicit target type always wins. Without one, the default follows the regex type:
     * EXTENSION targets files, FOLDER targets directories, and PREFIX and CUSTOM target both.
     */
    private static JobRuleTargetType toRuleTargetType(FeJobRegexType regexType, FeJobRuleTargetType targetType)
    {
        if (targetType != null)
        {
            return switch (targetType)
            {
                case FILE -> JobRuleTargetType.FILE;
                case DIRECTORY -> JobRuleTargetType.DIRECTORY;
                case BOTH -> JobRuleTargetType.BOTH;
            };
        }
        else
        {
            return switch (regexType)
            {
                case CUSTOM -> JobRuleTargetType.BOTH;
                case EXTENSION -> JobRuleTargetType.FILE;
                case FOLDER -> JobRuleTargetType.DIRECTORY;
                case PREFIX -> JobRuleTargetType.BOTH;
            };
        }
    }

    /**
     * Converts the request's rules in order, comparing each new JobRule only with rules already
     * accepted. The duplicate check runs before the overlap check, so an identical pair is
     * reported as "already exists" rather than as a conflict. The first failure aborts the whole
     * list. Normalization happens first, so EXTENSION rules ".log" and "log" are built from
     * identical arguments. An empty input gives an empty list.
     */
    private static List<JobRule> buildRules(List<ExclusionRule> simpleSources) throws FileSyncException
    {
        List<JobRule> sources = new LinkedList<>();

        for (ExclusionRule simpleSource : simpleSources)
        {
            JobRule source = new JobRule(
                    toRegexType(simpleSource.getRegexType()),
                    normalizeRegex(simpleSource.getRegexParam(), simpleSource.getRegexType()),
                    toRuleTargetType(simpleSource.getRegexType(), simpleSource.getTargetType()));

            if (sources.contains(source))
                throw new FileSyncException(FILE_SYNC_RULE_ALREADY_EXISTS, OTHER);

            // A conflict error carries the text of the incoming rule, not of the earlier rule it
            // overlaps.
            if (sources.stream().anyMatch(s -> s.overlaps(source)))
                throw new FileSyncException(FILE_SYNC_CONFLICTING_RULE, source.toString(), OTHER);

            sources.add(source);
        }

        return sources;
    }

    /**
     * Builds the merged settings and runs them through createSyncJobWithPaths, returning only the
     * warnings, each wrapped as a FeMessage with level "warning". Errors raised by buildSettings
     * propagate as FileSyncException. Only errors from the session call are logged and turned into
     * a 400 carrying the formatted message.
     */
    public static List<FeMessage> verifyJob(
            ZalnetiaSession ctx,
            String jobId,
            SyncJob job) throws FileSyncException
    {
        var settings = buildSettings(ctx, jobId, job.getSource(),
                job.getDestination(), job.getName(), job.getScheduling(),
                job.getRules(), job.getConcludeOnCloud(), job.getDeleteOnDestination(),
                job.getSyncSecurityInfo(), job.getSendEmailOnFinish()
        );

        try
        {
            var res = ctx.createSyncJobWithPaths(jobId, settings.name, settings.source, settings.sourceConfig, settings.description,
                    settings.options, settings.schedule, settings.rules);

            return res.getWarnings()
                    .stream()
                    .map(w -> new FeMessage(w, "warning"))
                    .collect(Collectors.toList());
        }
        catch (FileSyncException ex1)
        {
            systemLogger.error("FILE-SYNC: error while verifying job", ex1);
            throw ApiError.newSimpleException(400, ex1.getFormattedMessage());
        }
    }

    /**
     * Uses the same merge as verifyJob, so every field missing from the request keeps its stored
     * value. updateSyncJob is then called with the same jobId, and its result is converted to a
     * front-end JobDetail.
     */
    public static JobDetail updateJob(
            ZalnetiaSession ctx,
            String jobId,
            SyncJob job) throws FileSyncException
    {
        var settings = buildSettings(ctx, jobId, job.getSource(),
                job.getDestination(), job.getName(), job.getScheduling(),
                job.getRules(), job.getConcludeOnCloud(), job.getDeleteOnDestination(),
                job.getSyncSecurityInfo(), job.getSendEmailOnFinish()
        );

        try
        {
            var jobUpdated = ctx.updateSyncJob(jobId, settings.name, settings.source, settings.sourceConfig, settings.description,
                    settings.options, settings.schedule, settings.rules);

            return toFeJobDetail(ctx, jobUpdated);
        }
        catch (FileSyncException ex1)
        {
            systemLogger.error("FILE-SYNC: error while updating job", ex1);
            throw ApiError.newSimpleException(400, ex1.getFormattedMessage());
        }
    }

    /**
     * Passes a null jobId, so there is no stored base. Fields the request leaves out take the
     * JobSettings defaults: empty name and description, NoneSchedule, no rules and a fresh
     * FlagSet.
     */
    public static JobDetail createJob(ZalnetiaSession ctx, SyncJob job) throws FileSyncException
    {
        var settings = buildSettings(ctx, null, job.getSource(),
                job.getDestination(), job.getName(), job.getScheduling(),
                job.getRules(), job.getConcludeOnCloud(), job.getDeleteOnDestination(),
                job.getSyncSecurityInfo(), job.getSendEmailOnFinish()
        );

        try
        {
            var jobCreated = ctx.createSyncJob(settings.name, settings.source, settings.sourceConfig, settings.description,
                    settings.options, settings.schedule, settings.rules);

            return toFeJobDetail(ctx, jobCreated);
        }
        catch (FileSyncException ex1)
        {
            systemLogger.error("FILE-SYNC: error while creating job", ex1);
            throw ApiError.newSimpleException(400, ex1.getFormattedMessage());
        }
    }


    /**
     * Removes by job name, with no run-state check of its own.
     */
    public static void deleteJob(
            ZalnetiaSession ctx,
            JobConfig job)
    {
        ctx.removeSyncJob(job.getJobName());
    }
    
    /**
     * Both clash checks search active sources, first by name and then by hostname plus share name.
     * The new source gets a random id from CommonUtils. The connection is tested before anything
     * is registered. A failure that carries test results becomes a FAILED_TESTS error with those
     * results as data; any other failure becomes a plain 400.
     */
    public static FeJobSourceBase createSmbSource(
            ZalnetiaSession ctx,
            CreateJobSmbSourceRequest smbJobSource) throws FileSyncException
    {
        if (findActiveSourceByName(FileSystemCore.settings, smbJobSource.getName()) != null)
            throw new FileSyncException(FILE_SYNC_SOURCE_NAME_ALREADY_EXISTS, SOURCE);
        
        if (findActiveSource(FileSystemCore.settings, smbJobSource.getHostname(), smbJobSource.getShareName()) != null)
            throw new FileSyncException(FILE_SYNC_SOURCE_CONF_ALREADY_EXISTS, SOURCE);

        String id = CommonUtils.randomString(16);
        
        SmbJobSource sourceTypeIndependent = new SmbJobSource(
                id,
                smbJobSource.getName(),
                smbJobSource.getDescription(),
                smbJobSource.getHostname(),
                smbJobSource.getDomain(),
                smbJobSource.getShareName(),
                smbJobSource.getUsername(),
                smbJobSource.getPassword(), 
                1);
        
        try
        {
            ctx.connectSyncSource(sourceTypeIndependent, null);
        }
        catch (FileSyncException ex1)
        {
            systemLogger.error("FILE-SYNC: error while creating SMB source", ex1);

            if (ex1.getTestResults() != null)
                throw ApiError.newExceptionWithData(
                        400,
                        ErrorCode.FAILED_TESTS,
                        ex1.getTestResults(),
                        ex1.getFormattedMessage());

            throw ApiError.newSimpleException(400, ex1.getFormattedMessage());
        }

        // Reached only after connectSyncSource succeeds. The cast fixes the parameter type for the
        // null argument.
        ctx.setSyncSourceProxy(sourceTypeIndependent, (JobSourceProxySettings) null);

        return toFeSource(ctx, sourceTypeIndependent);
    }
    
    /**
     * Unlike the SMB path, the clash checks search regular sources, by name and by endpoint plus
     * bucket. Path-style addressing is enabled only when the request's flag is exactly true, so
     * null counts as false. The proxy settings are built before connecting, so the same object is
     * used for the connection test and for registration.
     */
    public static FeJobSourceBase createS3Source(
            ZalnetiaSession ctx,
            CreateJobS3SourceRequest s3JobSource) throws FileSyncException
    {
        if (findRegularSourceByName(FileSystemCore.settings, s3JobSource.getName()) != null)
            throw new FileSyncException(FILE_SYNC_SOURCE_NAME_ALREADY_EXISTS, SOURCE);

        if (findRegularSource(FileSystemCore.settings, s3JobSource.getEndpoint(), s3JobSource.getBucket()) != null)
            throw new FileSyncException(FILE_SYNC_SOURCE_CONF_ALREADY_EXISTS, SOURCE);

        String id = CommonUtils.randomString(16);
        
        S3JobSource sourceTypeIndependent = new S3JobSource(
                id,
                s3JobSource.getName(),
                s3JobSource.getDescription(),
                s3JobSource.getEndpoint(),
                s3JobSource.getBucket(),
                s3JobSource.getAccessKey(),
                s3JobSource.getSecretKey(),
                s3JobSource.getRegion(),
                Boolean.TRUE.equals(s3JobSource.isPathStyleEnabled()),
                s3JobSource.getCertificateName(),
                s3JobSource.getCertificate());

        JobSourceProxySettings settings = createProxySettings(s3JobSource);

        try
        {
            ctx.connectSyncSource(sourceTypeIndependent, settings);
        }
        catch (FileSyncException ex1)
        {
            systemLogger.error("FILE-SYNC: error while creating S3 source", ex1);

            if (ex1.getTestResults() != null)
                throw ApiError.newExceptionWithData(
                        400,
                        ErrorCode.FAILED_TESTS,
                        ex1.getTestResults(),
                        ex1.getFormattedMessage());

            throw ApiError.newSimpleException(400, ex1.getFormattedMessage());
        }

        ctx.setSyncSourceProxy(sourceTypeIndependent, settings);

        return toFeSource(ctx, sourceTypeIndependent);
    }

    /**
     * Each field falls back to the old source's value when the request leaves it null; an empty
     * string is not null and does replace it. The clash checks compare by reference with old, so
     * the edited source may match its own name or connection. Renaming a source to a name another
     * source already holds fails. A fresh object is built with the unchanged sourceId and tested
     * before registration.
     */
    private static FeJobSourceBase editSmbSource(
            ZalnetiaSession ctx,
            String sourceId,
            UpdateJobSmbSourceRequest source,
            SmbJobSource old) throws FileSyncException
    {
        String name = source.getName() != null ? source.getName() : old.getName();
        String description = source.getDescription() != null ? source.getDescription() : old.getDescription();
        String hostname = source.getHostname() != null ? source.getHostname() : old.getHostname();
        String domain = source.getDomain() != null ? source.getDomain() : old.getDomain();
        String shareName = source.getShareName() != null ? source.getShareName() : old.getShareName();
        String username = source.getUsername() != null ? source.getUsername() : old.getUserName();
        String password = source.getPassword();
        if (password == null)
            password = old.getPassword();

        JobSource sourceOfName = findActiveSourceByName(FileSystemCore.settings, name);
        if (sourceOfName != null && (sourceOfName != old))
            throw new FileSyncException(FILE_SYNC_SOURCE_NAME_ALREADY_EXISTS, SOURCE);

        JobSource sourceOfConn = findActiveSource(FileSystemCore.settings, hostname, shareName);
        if (sourceOfConn != null && (sourceOfConn != old))
            throw new FileSyncException(FILE_SYNC_SOURCE_CONF_ALREADY_EXISTS, SOURCE);
        
        SmbJobSource sourceTypeIndependent = new SmbJobSource(
                sourceId,
                name,
                description,
                hostname,
                domain,
                shareName,
                username,
                password,
                1);
        // The session count is copied from the old source and overrides the value set by the
        // constructor.
        sourceTypeIndependent.setSessionCount(old.getSessionCount());

        try
        {
            ctx.connectSyncSource(sourceTypeIndependent, null);
        }
        catch (FileSyncException ex1)
        {
            systemLogger.error("FILE-SYNC: error while editing SMB source", ex1);

            if (ex1.getTestResults() != null)
                throw ApiError.newExceptionWithData(
                        400,
                        ErrorCode.FAILED_TESTS,
                        ex1.getTestResults(),
                        ex1.getFormattedMessage());

            throw ApiError.newSimpleException(400, ex1.getFormattedMessage());
        }

        ctx.setSyncSourceProxy(sourceTypeIndependent, (JobSourceProxySettings) null);

        return toFeSource(ctx, sourceTypeIndependent);
    }

    /**
     * Chooses the update request type from the existing source's runtime type and parses the same
     * JSON body into it, so an edit cannot change a source's kind. The switch has no default, so
     * Java accepts it only because these three patterns cover every permitted JobSource subtype.
     */
    public static FeJobSourceBase editSource(
            ZalnetiaSession ctx,
            String sourceId,
            RequestParameter jsonRequest,
            JobSource oldSource) throws FileSyncException
    {
        return switch (oldSource)
        {
            case LocalJobSource old ->
            {
                var source = new UpdateJobLocalSourceRequest(jsonRequest.getJsonObject());

                yield editLocalSource(ctx, sourceId, source, old);
            }
            case SmbJobSource old-> {
                var source = new UpdateJobSmbSourceRequest(jsonRequest.getJsonObject());

                yield editSmbSource(ctx, sourceId, source, old);
            }
            case S3JobSource old ->
            {
                var source = new UpdateJobS3SourceRequest(jsonRequest.getJsonObject());

                yield editS3Source(ctx, sourceId, source, old);
            }
        };
    }

    /**
     * Follows the same fallback rule as the SMB edit, including the Boolean path-style flag, where
     * null falls back to the old value. Clash checks search regular sources and skip the source
     * being edited by reference. When the request leaves the proxy choice out,
     * createOptionalProxySettings returns null, and that null goes to both connectSyncSource and
     * setSyncSourceProxy.
     */
    private static FeJobSourceBase editS3Source(
            ZalnetiaSession ctx,
            String sourceId,
            UpdateJobS3SourceRequest source,
            S3JobSource old) throws FileSyncException
    {
        String name = source.getName() != null ? source.getName() : old.getName();
        String description = source.getDescription() != null ? source.getDescription() : old.getDescription();
        String endpoint = source.getEndpoint() != null ? source.getEndpoint() : old.getEndpoint();
        String bucket = source.getBucket() != null ? source.getBucket() : old.getBucket();
        String accessKey = source.getAccessKey() != null ? source.getAccessKey() : old.getAccessKey();
        String secretKey = source.getSecretKey() != null ? source.getSecretKey() : old.getSecretKey();
        String region = source.getRegion() != null ? source.getRegion() : old.getRegion();
        boolean isPathStyleEnabled = source.isPathStyleEnabled() != null ? source.isPathStyleEnabled() : old.isPathStyleEnabled();
        String certificateName = source.getCertificateName() != null ? source.getCertificateName() : old.getCertificateName();
        String certificate = source.getCertificate() != null ? source.getCertificate() : old.getCertificate();

        JobSource sourceOfName = findRegularSourceByName(FileSystemCore.settings, name);
        if (sourceOfName != null && (sourceOfName != old))
            throw new FileSyncException(FILE_SYNC_SOURCE_NAME_ALREADY_EXISTS, SOURCE);

        JobSource sourceOfConn = findRegularSource(FileSystemCore.settings, endpoint, bucket);
        if (sourceOfConn != null && (sourceOfConn != old))
            throw new FileSyncException(FILE_SYNC_SOURCE_CONF_ALREADY_EXISTS, SOURCE);
        
        S3JobSource sourceTypeIndependent = new S3JobSource(
                sourceId,
                name,
                description,
                endpoint,
                bucket,
                accessKey,
                secretKey,
                region,
                isPathStyleEnabled,
                certificateName,
                certificate);

        // Keeps the old session count on the rebuilt object.
        sourceTypeIndependent.setSessionCount(old.getSessionCount());

        JobSourceProxySettings settings = createOptionalProxySettings(source);

        try
        {
            ctx.connectSyncSource(sourceTypeIndependent, settings);
        }
        catch (FileSyncException ex1)
        {
            systemLogger.error("FILE-SYNC: error while editing S3 source", ex1);

            if (ex1.getTestResults() != null)
                throw ApiError.newExceptionWithData(
                        400,
                        ErrorCode.FAILED_TESTS,
                        ex1.getTestResults(),
                        ex1.getFormattedMessage());

            throw ApiError.newSimpleException(400, ex1.getFormattedMessage());
        }

        ctx.setSyncSourceProxy(sourceTypeIndependent, settings);

        return toFeSource(ctx, sourceTypeIndependent);
    }
    
    /**
     * Only the name and description can change for a local source. The name clash check searches
     * active sources. No connection test runs, so registration happens straight away with the old
     * session count.
     */
    private static FeJobSourceBase editLocalSource(
            ZalnetiaSession ctx,
            String sourceId,
            UpdateJobLocalSourceRequest source,
            LocalJobSource old) throws FileSyncException
    {
        String name = source.getName() != null ? source.getName() : old.getName();
        String description = source.getDescription() != null ? source.getDescription() : old.getDescription();

        JobSource sourceOfName = findActiveSourceByName(FileSystemCore.settings, name);
        if (sourceOfName != null && (sourceOfName != old))
            throw new FileSyncException(FILE_SYNC_SOURCE_NAME_ALREADY_EXISTS, SOURCE);

        LocalJobSource sourceTypeIndependent = new LocalJobSource(sourceId, name, description);
        sourceTypeIndependent.setSessionCount(old.getSessionCount());

        ctx.setSyncSourceProxy(sourceTypeIndependent, (JobSourceProxySettings) null);

        return toFeSource(ctx, sourceTypeIndependent);
    }
    
    public static void deleteSource(
            ZalnetiaSession ctx,
            JobSource source) throws FileSyncException
    {
        // A local source throws before anything is removed, so its jobs stay untouched. SMB and S3
        // sources are removed first, and their jobs are cleaned up afterwards.
        switch (source)
        {
            case LocalJobSource localSource ->
                throw new FileSyncException(FILE_SYNC_SOURCE_LOCAL_NOT_REMOVABLE, SOURCE);
            case SmbJobSource smbSource ->
                ctx.removeSyncSource(smbSource);
            case S3JobSource s3Source ->
                ctx.removeSyncSource(s3Source);
        }
        // its jobs go with it, as at start for jobs without a configured source
        for (JobConfig job : ctx.listSyncJobs())
            if (source.getId().equals(job.requireSourceId()))
                ctx.removeSyncJob(job.getJobName());
    }
    
    /**
     * The global proxy is chosen only when the flag is exactly true. Null and false both give
     * UseSpecificSettings.DEFAULT.
     */
    private static JobSourceProxySettings createProxySettings(CreateJobS3SourceRequest source)
    {
        if (Boolean.TRUE.equals(source.isUseGlobalProxy()))
            return new UseGlobalSettings();
        
        return UseSpecificSettings.DEFAULT;
    }
    
    /**
     * This method has three outcomes where the create path has two: a null flag returns null, true
     * selects the global settings, and false gives UseSpecificSettings.DEFAULT.
     */
    private static JobSourceProxySettings createOptionalProxySettings(UpdateJobS3SourceRequest source)
    {
        if (source.isUseGlobalProxy() == null)
            return null;
        
        // The null check above must come first, because comparing a null Boolean with == true
        // unboxes it and throws a NullPointerException.
        if (source.isUseGlobalProxy() == true)
            return new UseGlobalSettings();
        
        return UseSpecificSettings.DEFAULT;
    }
}
