/*
 * Collects the settings of a job at the console, either from blank defaults or seeded from an
 * existing job's values. A static factory builds the wizard, and the constructor copies the given
 * values; through applyScheduling it also turns an existing schedule into the defaults the prompts
 * offer. configure then asks, in a fixed order, for source, exclusion rules, target path,
 * scheduling, option flags and name, storing each answer in the fields, with promptScheduling and
 * editExclusionRules as its helpers. When any prompt returns null the run stops with false or
 * null, and fields answered before that keep their new values; callers read the results through
 * the getters.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.ExclusionRule;
import io.zalnetia.common.model.FeJobRegexType;
import io.zalnetia.common.model.FeJobRuleTargetType;
import io.zalnetia.common.model.FeJobSource;
import io.zalnetia.common.model.jobScheduling.FeJobSchedulingType;
import io.zalnetia.common.model.jobScheduling.FeJobSchedule;
import io.zalnetia.common.model.jobScheduling.OneTimeJobSchedule;
import io.zalnetia.common.model.jobScheduling.PeriodicJobSchedule;
import io.zalnetia.common.model.jobScheduling.RecurrentJobSchedule;
import io.zalnetia.common.model.jobScheduling.SyncJobSchedule;
import io.zalnetia.common.model.location.FeJobSourceBase;
import io.zalnetia.common.model.location.FeJobSourceType;
import io.zalnetia.common.model.location.FeSourceDetails;
import io.zalnetia.common.util.LocalTimeUtil;

import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Handles interactive data population in job creation/editing
 */
public class JobWizard {
    private static final int DEFAULT_TIMEOUT_MINUTES = 10;
    private static final int MIN_INTERVAL_HOURS = 1;
    private static final int DAYS_PER_WEEK = 7;
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Offsets added to the current time to seed the default run time and the default time range:
     * ten minutes, one hour and seven hours, all in milliseconds.
     */
    private static final long TEN_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(DEFAULT_TIMEOUT_MINUTES);
    private static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(MIN_INTERVAL_HOURS);
    private static final long SEVEN_HOURS_MILLIS = TimeUnit.HOURS.toMillis(7L);
    /**
     * Space-separated list of all seven days, used as the default for every week-day prompt until
     * an existing schedule replaces it.
     */
    private static final String WEEK_DAYS = "monday tuesday wednesday thursday friday saturday sunday";

    private final CLIClient client;
    /**
     * Form state: each field starts as the value of the job being edited, or null/false for a new
     * one, and configure overwrites it as answers arrive.
     */
    private String jobName;
    private FeSourceDetails source;
    private String targetPath;
    private FeJobSchedule scheduling;
    private OneTimeJobSchedule initialCopyScheduling;
    private RecurrentJobSchedule reconciliationScheduling;
    private FeJobSource options;
    private List<ExclusionRule> exclusionRules;
    private Boolean concludeWhenInCloud;
    private Boolean deleteNonExistent;
    private Boolean syncSecurityInfo;
    private Boolean sendEmail;
    private Boolean reconcileOnStartup;
    private Instant startTime;
    private String weekDays = WEEK_DAYS;
    /**
     * Prompt defaults computed once when the wizard is built, from the clock at that moment: now
     * plus ten minutes for the run time, today for the date, and now plus one and seven hours for
     * the range; applyScheduling replaces them with an existing schedule's values.
     */
    private String runTime = LocalTimeUtil.a(System.currentTimeMillis() + TEN_MINUTES_MILLIS);
    private String runDate = LocalTimeUtil.c(System.currentTimeMillis());
    private String rangeStart = LocalTimeUtil.a(System.currentTimeMillis() + ONE_HOUR_MILLIS);
    private String rangeEnd = LocalTimeUtil.a(System.currentTimeMillis() + SEVEN_HOURS_MILLIS);
    private Integer intervalHours = MIN_INTERVAL_HOURS;
    private Boolean schedulingEnabled = false;
    /**
     * scheduleMode holds the letter chosen at the mode prompt (O once, R recurrent, A active) and
     * timeMode the one at the time prompt (T fixed time, R range); both mark the current choice
     * when the question is asked again.
     */
    private String scheduleMode = "O";
    private String timeMode = "T";

    /**
     * Create a new job wizard
     */
    public static JobWizard newEmpty(CLIClient client) {
        // A new job has no name, source, target, schedule or options, no exclusion rules and every
        // flag off; the constructor copies the empty List.of() into a mutable list.
        return new JobWizard(client, null, null, null, null, null, List.of(), false, false, false, false, null);
    }

    /**
     * Create a job wizard to edit existing job
     */
    public static JobWizard create(CLIClient client, String jobName, FeSourceDetails source,
                                   String targetPath, FeJobSchedule scheduling,
                                   FeJobSource options,
                                   List<ExclusionRule> exclusionRules,
                                   boolean concludeWhenInCloud, boolean deleteNonExistent,
                                   boolean syncSecurityInfo, boolean sendEmail, Instant startTime) {
        // Name, source, target path and rule list must be non-null for an edit, while scheduling,
        // options and startTime may be null; a null startTime later makes the active-sync prompts
        // ask about the initial copy.
        return new JobWizard(
                client,
                Objects.requireNonNull(jobName),
                Objects.requireNonNull(source),
                Objects.requireNonNull(targetPath),
                scheduling,
                options,
                Objects.requireNonNull(exclusionRules),
                concludeWhenInCloud,
                deleteNonExistent,
                syncSecurityInfo,
                sendEmail,
                startTime
        );
    }

    private JobWizard(CLIClient client, String jobName, FeSourceDetails source, String targetPath,
                      FeJobSchedule scheduling, FeJobSource options,
                      List<ExclusionRule> exclusionRules, boolean concludeWhenInCloud,
                      boolean deleteNonExistent, boolean syncSecurityInfo, boolean sendEmail,
                      Instant startTime) {
        this.client = Objects.requireNonNull(client);
        this.jobName = jobName;
        this.source = source;
        this.targetPath = targetPath;
        this.options = options;
        // Copied into a LinkedList because editExclusionRules adds to and clears this list in
        // place, which an immutable list such as List.of() would reject; the caller's list is left
        // untouched.
        this.exclusionRules = exclusionRules != null ? new LinkedList<>(exclusionRules) : null;
        this.concludeWhenInCloud = concludeWhenInCloud;
        this.deleteNonExistent = deleteNonExistent;
        this.syncSecurityInfo = syncSecurityInfo;
        this.sendEmail = sendEmail;
        this.startTime = startTime;
        // Runs after the field initializers, so a given schedule overrides the clock-based
        // defaults; with null, scheduling stays null and the defaults remain.
        applyScheduling(scheduling);
    }

    /**
     * Rebuilds the given schedule as a fresh object of the same subtype that keeps its enabled
     * flag. It also copies the schedule's parts into the prompt defaults and mode letters, so
     * configure offers the saved values again.
     */
    private void applyScheduling(FeJobSchedule schedule) {
        if (schedule != null) {
            schedulingEnabled = schedule.isEnabled();
            try {
                // There is no default branch, so every subtype of FeJobSchedule needs its own case
                // here.
                switch (schedule) {
                    case OneTimeJobSchedule scheduleTemp -> {
                        long epochMilli = scheduleTemp.getRunAt().toEpochMilli();
                        this.scheduling = new OneTimeJobSchedule(scheduleTemp.getRunAt(), schedulingEnabled);
                        runTime = LocalTimeUtil.a(epochMilli);
                        runDate = LocalTimeUtil.c(epochMilli);
                        scheduleMode = "O";
                    }
                    case RecurrentJobSchedule scheduleTemp -> {
                        this.scheduling = new RecurrentJobSchedule(scheduleTemp.getWeekDays(), scheduleTemp.getRunHours(), scheduleTemp.getRunMinutes(), schedulingEnabled);
                        runTime = scheduleTemp.formatRunTime();
                        weekDays = scheduleTemp.formatWeekDays();
                        scheduleMode = "R";
                        timeMode = "T";
                    }
                    case PeriodicJobSchedule scheduleTemp -> {
                        this.scheduling = new PeriodicJobSchedule(scheduleTemp.getFromTime(), scheduleTemp.getToTime(), scheduleTemp.getFrequency(), scheduleTemp.getWeekDays(), schedulingEnabled);
                        rangeStart = scheduleTemp.getFromTime();
                        rangeEnd = scheduleTemp.getToTime();
                        // Frequency is held in seconds and is converted to whole hours with
                        // truncation: 7200 gives 2, and 5400 gives 1.
                        intervalHours = (int) TimeUnit.SECONDS.toHours(scheduleTemp.getFrequency());
                        weekDays = scheduleTemp.formatWeekDays();
                        scheduleMode = "R";
                        timeMode = "R";
                    }
                    case SyncJobSchedule scheduleTemp -> {
                        this.scheduling = new SyncJobSchedule(scheduleTemp.getFirstCopySchedule(), scheduleTemp.getReconciliationSchedule(), scheduleTemp.isReconcileOnStartup(), schedulingEnabled);
                        // Active sync keeps its two parts separately so the initial-copy and
                        // reconciliation prompts can start from them.
                        initialCopyScheduling = (OneTimeJobSchedule) scheduleTemp.getFirstCopySchedule();
                        reconciliationScheduling = (RecurrentJobSchedule) scheduleTemp.getReconciliationSchedule();
                        reconcileOnStartup = scheduleTemp.isReconcileOnStartup();
                        scheduleMode = "A";
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException is only logged; fields assigned before it keep their
                // new values and the rest keep their defaults.
                Loggers.cliLogger.error("scheduling parsing", e);
            }
        }
    }

    /**
     * Asks for a local file path, defaulting to path, and builds LOCAL details from the chosen
     * source's id and the path text; null from the prompt cancels.
     */
    private FeSourceDetails promptLocalSource(FeJobSourceBase base, String path) {
        var localPath = CliPrompts.promptFilePath(client, "Source path", path);
        if (localPath == null) {
            return null;
        }
        return new FeSourceDetails(FeJobSourceType.LOCAL, base.getId(), localPath.toString(), null, null, null);
    }

    private FeSourceDetails promptSmbSource(FeJobSourceBase base, String path) {
        client.print("""
                Enter a path relative to the share point
                or an empty path to use the whole share content""");
        // For SMB the path is relative to the share, so a plain path prompt is used rather than
        // the file path prompt used for local sources.
        var smbPath = CliPrompts.promptPath(client, "Relative path", path);
        if (smbPath == null) {
            return null;
        }
        return new FeSourceDetails(FeJobSourceType.SMB, base.getId(), smbPath.toString(), null, null, null);
    }

    private FeSourceDetails promptS3Source(FeJobSourceBase base, String path) {
        client.print("""
                Enter a path relative to the bucket
                or an empty path to use the whole bucket content""");
        // Unlike the local and SMB cases, the answer is kept as a raw string rather than converted
        // from a Path.
        var bucketPath = CliPrompts.promptStringNotStartingWith(client, "Relative path", path, true, "/");
        if (bucketPath == null) {
            return null;
        }
        return new FeSourceDetails(FeJobSourceType.S3, base.getId(), bucketPath, null, null, null);
    }

    /**
     * Return the path of referencePoint relative to pathToMakeRelative, keeping a trailing separator, or null if
     * it is not strictly inside pathToMakeRelative
     */
    private static String relativePath(String pathToMakeRelative, String referencePoint) {
        // Returns relative path between absolute pathToMakeRelative x and referencePoint y.
        try {
            // Example: base "/data" and reference "/data/logs/" relativize to "logs", which is
            // returned as "logs/" because the reference ends with the separator. "/data" itself
            // gives an empty path and "/other" gives "../other", and both end in null. Mixing an
            // absolute and a relative path makes relativize throw IllegalArgumentException, which
            // is also caught as null.
            Path relativePath = Path.of(pathToMakeRelative).relativize(Path.of(referencePoint));
            // if relative path starts with .. or is empty, not valid
            if (relativePath.startsWith("..") || relativePath.toString().isEmpty()) {
                throw new IllegalArgumentException();
            }
            // trivial cases
            if (!referencePoint.endsWith(File.separator)) {
                return relativePath.toString();

            } else {
                return relativePath + File.separator;
            }
        } catch (IllegalArgumentException e) { // InvalidPathException extends it
            return null;
        }
    }

    /**
     * Removes a literal text prefix, for S3 keys that are not file system paths. With prefix
     * "logs/" and base "/", the path "logs/old" gives "old"; "logs/" (empty rest) or a path not
     * starting with the prefix gives null, and so does prefix "logs" with path "logs/", whose rest
     * equals base.
     */
    private static String stripPrefix(String prefix, String path, String base) {
        if (path.startsWith(prefix)) {
            String suffix = path.substring(prefix.length());
            return suffix.isEmpty() || suffix.equals(base) ? null : suffix;
        } else {
            return null;
        }
    }

    /**
     * Each rule writes its own row into one shared table, which is printed once; an empty list
     * prints a notice instead.
     */
    private void printExclusionRules(List<ExclusionRule> rules) {
        if (rules.isEmpty()) {
            client.print("No exclusion rules defined");
        } else {
            var table = new TextTable(2);
            rules.forEach(r -> r.writeTo(table));
            client.print(table.toString());
        }
    }

    private FeSourceDetails promptSource(List<FeJobSourceBase> sources,
                                         String label, String path) {
        // label is passed as the default choice; null from the prompt cancels.
        var base = CliPrompts.promptJobSource(client, label, sources);
        if (base == null) {
            return null;
        }

        // The switch expression has no default, so every FeJobSourceType constant needs a branch
        // here and in the matching switches of editExclusionRules.
        return switch (base.getType()) {
            case LOCAL -> promptLocalSource(base, path);
            case SMB -> promptSmbSource(base, path);
            case S3 -> promptS3Source(base, path);
        };
    }

    /**
     * Edits the given list in place and returns it when the user picks Continue. It returns null
     * as soon as any prompt is cancelled, and rules already added stay in the list.
     */
    private List<ExclusionRule> editExclusionRules(List<ExclusionRule> rules, FeSourceDetails source) {
        boolean finished = false;
        if (!rules.isEmpty()) {
            printExclusionRules(rules);
        }
        while (!finished) {
            // The menu repeats until Continue, so several rules can be added in one pass; each
            // rejected entry prints a reason and returns to the menu.
            var action = LineInput.askLetter("(P)refix (E)xtension (R)eset (C)ontinue", "perc");
            if (action == null) {
                return null;
            }
            switch (action) {
                case "P" -> {
                    // A local prefix is entered as an absolute path, while SMB and S3 prefixes are
                    // entered relative to the share or bucket; both prompts start from the source
                    // path.
                    String localPath = switch (source.getType()) {
                        case LOCAL -> CliPrompts.promptString(client, "Absolute path prefix to exclude", source.getPath());
                        case SMB, S3 -> CliPrompts.promptString(client, "Relative path prefix to exclude", source.getPath());
                    };
                    if (localPath == null) {
                        return null;
                    }
                    // Rules are stored relative to the source path: local and SMB paths go through
                    // relativePath, and S3 keys go through stripPrefix with "/" as the rejected
                    // remainder.
                    String rulePath = switch (source.getType()) {
                        case LOCAL, SMB -> relativePath(source.getPath(), localPath);
                        case S3 -> stripPrefix(source.getPath(), localPath, "/");
                    };
                    if (rulePath == null) {
                        client.printLine("Prefix path must start with '%s'", source.getPath());
                        continue;
                    }
                    var rule = new ExclusionRule(FeJobRegexType.PREFIX, rulePath, FeJobRuleTargetType.BOTH);
                    // Exact duplicates are rejected first, then any rule that overlaps an existing
                    // one as ExclusionRule.overlaps defines it.
                    if (rules.contains(rule)) {
                        client.printLine("Duplicated exclusion rules");
                        continue;
                    }
                    if (rules.stream().anyMatch(r -> r.overlaps(rule))) {
                        client.printLine("Conflicted exclusion rules");
                        continue;
                    }
                    rules.add(rule);
                    printExclusionRules(rules);
                }
                case "E" -> {
                    var extension = CliPrompts.promptString(client, "File extension to exclude (e.g. 'txt')", (String) null);
                    if (extension == null) {
                        return null;
                    }
                    if (extension.startsWith(".")) {
                        client.printLine("Extensions cannot start with '.'");
                        continue;
                    }
                    // Extension rules apply only to files and are checked for duplicates but not
                    // for overlaps; the extension is entered without its dot, e.g. 'txt'.
                    var rule = new ExclusionRule(FeJobRegexType.EXTENSION, extension, FeJobRuleTargetType.FILE);
                    if (rules.contains(rule)) {
                        client.printLine("Duplicated exclusion rule");
                        continue;
                    }
                    rules.add(rule);
                    printExclusionRules(rules);
                }
                case "R" -> {
                    // Reset empties the list and keeps looping, so the user may add new rules or
                    // continue with none.
                    rules.clear();
                    printExclusionRules(rules);
                }
                case "C" -> finished = true;
            }
        }

        return rules;
    }

    /**
     * Runs every prompt in a fixed order and returns true only when all were answered; false means
     * a prompt was cancelled.
     */
    public boolean configure() {
        List<FeJobSourceBase> sources = CliApi.listJobSources(client);

        // Active sync is only offered for SMB sources

        if (scheduling != null && scheduling.getType() == FeJobSchedulingType.ACTIVE_SYNC) {
            // scheduling here is still the schedule loaded from the edited job, because this runs
            // before the scheduling prompts.
            sources = sources.stream().filter(source -> source.getType().equals(FeJobSourceType.SMB)).toList();
        }

        // The name of some LOCAL source, if any, becomes the default choice for a new job.
        String localLabel = sources.stream()
                .filter(source -> source.getType() == FeJobSourceType.LOCAL)
                .map(FeJobSourceBase::getName)
                .findAny()
                .orElse(null);

        String path = null;
        if (source == null) {
            source = promptSource(sources, localLabel, path);
            if (source == null) {
                return false;
            }
        } else {
            // default to the label of the current source
            var oldLabel = sources.stream()
                    .filter(s -> s.getId().equals(source.getSourceId()))
                    .findAny().orElse(null);
            // When editing, the current source's own name replaces that default if it is still
            // listed.
            if (oldLabel != null) {
                localLabel = oldLabel.getName();
            }
            var oldPath = source.getPath();
            // Editing the source defaults to no, which keeps the current source.
            var editSource = LineInput.confirm("Edit job source", false);
            if (editSource == null) {
                return false;
            }
            if (editSource) {
                source = promptSource(sources, localLabel, oldPath);
                if (source == null) {
                    return false;
                }
            }
        }

        var addExclusionRules = LineInput.confirm(exclusionRules.isEmpty() ? "Add exclusion rules" : "Edit exclusion rules", false);
        if (addExclusionRules == null) {
            return false;
        }
        if (addExclusionRules) {
            // Rules are edited against the source chosen above, since prefix rules are made
            // relative to its path.
            exclusionRules = editExclusionRules(exclusionRules, source);
            if (exclusionRules == null) {
                return false;
            }
        }

        var targetPathTemp = CliPrompts.promptObjectPath(client, "Target path", targetPath);
        if (targetPathTemp == null) {
            return false;
        }
        targetPath = targetPathTemp;
        // The answer is stored straight into schedulingEnabled, so a cancel leaves that field
        // null.
        schedulingEnabled = LineInput.confirm("Enable job scheduling", schedulingEnabled);
        if (schedulingEnabled == null) {
            return false;
        }
        if (schedulingEnabled) {
            if (source.getType().equals(FeJobSourceType.SMB)) {
                // The current mode's letter is the uppercase one in the allowed set, e.g. mode R
                // gives "oRa". Active sync (A) is offered only for SMB sources, and a non-SMB
                // source with mode A gets "oR".
                scheduleMode = LineInput.askLetter("Run job (O)nce, on a (R)ecurrent basis, or (A)ctively", scheduleMode.equals("O") ? "Ora" : scheduleMode.equals("R") ? "oRa" : "orA");
            } else {
                scheduleMode = LineInput.askLetter("Run job (O)nce or on a (R)ecurrent basis", scheduleMode.equals("O") ? "Or" : "oR");
            }
            if (scheduleMode == null) {
                return false;
            }
            // Replaces any existing schedule with a newly prompted one, which is always enabled.
            scheduling = promptScheduling(scheduleMode);
            if (scheduling == null) {
                return false;
            }
        } else {
            if (scheduling != null) {
                // Turning scheduling off keeps the existing schedule but marks it disabled instead
                // of dropping it.
                scheduling.setEnabled(false);
            }
        }

        concludeWhenInCloud = LineInput.confirm("Job only concludes when data is in the clouds", concludeWhenInCloud);
        if (concludeWhenInCloud == null) {
            return false;
        }

        if (scheduling != null && scheduling.getType().equals(FeJobSchedulingType.ACTIVE_SYNC)) {
            // Active sync sets the delete-non-existent option on without a prompt.
            deleteNonExistent = true;
        } else {
            deleteNonExistent = LineInput.confirm("Delete non-existent data on destination", deleteNonExistent);
            if (deleteNonExistent == null) {
                return false;
            }
        }

        // The security-info question is asked only for sources for which isWindowsLocalOrSmb is
        // true; otherwise the previous value (false for a new job) stays.
        if (source.isWindowsLocalOrSmb()) {
            syncSecurityInfo = LineInput.confirm("Synchronize Windows security information", syncSecurityInfo);
            if (syncSecurityInfo == null) {
                return false;
            }
        }

        sendEmail = LineInput.confirm("Send email when job concludes", sendEmail);
        if (sendEmail == null) {
            return false;
        }

        // The name is asked last and defaults to the current one when editing.
        jobName = CliPrompts.promptString(client, "Job name", jobName);
        if (jobName == null) {
            return false;
        }
        return true;
    }

    /**
     * Prompts for a schedule of the kind given by the mode letter and returns it, or returns null
     * on cancel or an unmatched letter. Each kind keeps asking again until its values are
     * consistent.
     */
    private FeJobSchedule promptScheduling(String scheduleType) {
        switch (scheduleType) {
            case "O" -> {
                while (true) {
                    var schedulingTime = CliPrompts.promptTime(client, "Run time (hh:mm)", runTime);
                    if (schedulingTime == null) {
                        return null;
                    }
                    var schedulingDate = CliPrompts.promptDate(client, "Run date (dd/MM/yyyy)", runDate);
                    if (schedulingDate == null) {
                        return null;
                    }
                    // The date is remembered before validation, so a rejected entry is offered
                    // again as the default; the time default is not updated.
                    runDate = schedulingDate.format(DATE_FORMAT);
                    // Date and time are combined in the system default time zone. Example: at
                    // 10:00, entering 09:00 for today gives an instant in the past, so the loop
                    // asks again.
                    Instant runAt = schedulingDate
                            .atTime(schedulingTime)
                            .atZone(ZoneId.systemDefault())
                            .toInstant();

                    if (runAt.isBefore(Instant.now())) {
                        client.printLine("Job run time must be in the future");
                    } else {
                        return new OneTimeJobSchedule(runAt, true);
                    }
                }
            }
            case "R" -> {
                // The local weekDays hides the field, which supplies only the default and is not
                // updated here.
                var weekDays = CliPrompts.promptWeekDays(client, this.weekDays, "Run weekly on");
                if (weekDays == null) {
                    return null;
                }
                // The time mode is kept in the field so that a later run offers the same choice.
                timeMode = LineInput.askLetter("Run at specific (T)ime or within a time (R)ange", timeMode.equals("T") ? "Tr" : "tR");
                if (timeMode == null) {
                    return null;
                }
                switch (timeMode) {
                    case "T" -> {
                        var runTimeValue = CliPrompts.promptTime(client, "Run time (hh:mm)", runTime);
                        if (runTimeValue == null) {
                            return null;
                        }
                        return new RecurrentJobSchedule(weekDays, runTimeValue.getHour(), runTimeValue.getMinute(), true);
                    }
                    case "R" -> {
                        DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm");
                        while (true) {
                            // Interval, start and end are all asked again whenever the interval
                            // does not fit the range.
                            intervalHours = CliPrompts.promptPositiveInt(client, "Run every (hours)", intervalHours);
                            if (intervalHours == null) {
                                return null;
                            }
                            var fromTime = CliPrompts.promptTime(client, "From (hh:mm)", rangeStart);
                            if (fromTime == null) {
                                return null;
                            }

                            LocalTime toTime;
                            while (true) {
                                toTime = CliPrompts.promptTime(client, "To (hh:mm)", rangeEnd);
                                if (toTime == null) {
                                    return null;
                                }
                                // The end may equal the start but may not precede it; an earlier
                                // end is asked again on its own.
                                if (toTime.isBefore(fromTime)) {
                                    client.printLine("Value must be after %s", fromTime);
                                } else {
                                    break;
                                }
                            }
                            rangeStart = fromTime.format(timeFormat);
                            rangeEnd = toTime.format(timeFormat);

                            // Counts whole hours between start and end, truncated: 08:00 to 10:30
                            // gives 2, so an interval of 2 is accepted and 3 is rejected.
                            int maxInterval = (int) fromTime.until(toTime, ChronoUnit.HOURS);
                            if (intervalHours <= maxInterval) {
                                // The interval is stored in seconds, e.g. 2 hours becomes 7200,
                                // which applyScheduling turns back into hours.
                                int frequency = (int) TimeUnit.HOURS.toSeconds(intervalHours);
                                return new PeriodicJobSchedule(rangeStart, rangeEnd, frequency, weekDays, true);
                            }
                            client.printLine("Interval must be lower or equal than the range duration");
                        }
                    }
                }
            }
            case "A" -> {
                // The initial-copy question is asked only when startTime is null; otherwise the
                // existing initialCopyScheduling is kept as it is.
                if (startTime == null) {
                    var initialCopy = LineInput.askLetter("Run initial copy (N)ow or (L)ater", "Nl");
                    if (initialCopy == null) {
                        return null;
                    }
                    // Cleared first so that Now leaves no initial-copy schedule, while Later loops
                    // until a future instant is set.
                    initialCopyScheduling = null;
                    if (initialCopy.equals("L")) {
                        while (initialCopyScheduling == null) {
                            var schedulingTime = CliPrompts.promptTime(client, "Run initial copy time (hh:mm)", runTime);
                            if (schedulingTime == null) {
                                return null;
                            }
                            var schedulingDate = CliPrompts.promptDate(client, "Run initial copy date (dd/MM/yyyy)", runDate);
                            if (schedulingDate == null) {
                                return null;
                            }
                            Instant runAt = schedulingDate
                                    .atTime(schedulingTime)
                                    .atZone(ZoneId.systemDefault())
                                    .toInstant();

                            if (runAt.isBefore(Instant.now())) {
                                client.printLine("Job run time must be in the future");
                            } else {
                                initialCopyScheduling = new OneTimeJobSchedule(runAt, true);
                            }
                        }
                    }
                }
                // Defaults to yes unless a previous answer was no.
                reconcileOnStartup = LineInput.confirm("Reconcile on Storage Agent startup", reconcileOnStartup == null || reconcileOnStartup);
                if (reconcileOnStartup == null) {
                    return null;
                }
                // scheduling is still the previous schedule here. The default is yes for a new
                // schedule, and otherwise only when the old one is a SyncJobSchedule with an
                // enabled reconciliation schedule.
                var reconciliationEnabled = scheduling == null
                                            || (scheduling instanceof SyncJobSchedule syncJobSchedule
                                                && syncJobSchedule.getReconciliationSchedule() != null
                                                && syncJobSchedule.getReconciliationSchedule().isEnabled());
                var reconciliation = LineInput.confirm("Configure reconciliation schedule", reconciliationEnabled);
                if (reconciliation == null) {
                    return null;
                }
                if (reconciliation) {
                    // The defaults of all week days at 23:00 give way to the existing
                    // reconciliation schedule's time, and to its week days when it has any.
                    String weekDays = WEEK_DAYS;
                    String time = "23:00";

                    if (reconciliationScheduling != null) {
                        time = reconciliationScheduling.formatRunTime();
                        if (reconciliationScheduling.getWeekDays() != null && !reconciliationScheduling.getWeekDays().isEmpty()) {
                            weekDays = reconciliationScheduling.formatWeekDays();
                        }
                    }

                    var reconciliationWeekDays = CliPrompts.promptWeekDays(client, weekDays, "Reconcile on which week days");
                    if (reconciliationWeekDays == null) {
                        return null;
                    }
                    var reconciliationTime = CliPrompts.promptTime(client, "Reconciliation time (hh:mm)", time);
                    if (reconciliationTime == null) {
                        return null;
                    }
                    reconciliationScheduling = new RecurrentJobSchedule(reconciliationWeekDays, reconciliationTime.getHour(), reconciliationTime.getMinute(), true);
                } else if (reconciliationScheduling != null) {
                    // Declining keeps an existing reconciliation schedule but disables it, so it
                    // is still passed to the new SyncJobSchedule.
                    reconciliationScheduling.setEnabled(false);
                }
                // The returned active-sync schedule is always enabled; initialCopyScheduling may
                // be null.
                return new SyncJobSchedule(initialCopyScheduling, reconciliationScheduling, reconcileOnStartup, true);
            }
        }
        // Reached when the mode or time letter matches no branch.
        return null;
    }



    // Getters for all the form fields
    public CLIClient getClient() {
        return client;
    }

    public String getJobName() {
        return jobName;
    }

    public FeSourceDetails getSource() {
        return source;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public FeJobSchedule getScheduling() {
        // After scheduling is turned off in configure, this may be a disabled schedule rather than
        // null.
        return scheduling;
    }

    public OneTimeJobSchedule getInitialCopyScheduling() {
        return initialCopyScheduling;
    }

    public RecurrentJobSchedule getReconciliationScheduling() {
        return reconciliationScheduling;
    }

    public FeJobSource getOptions() {
        return options;
    }

    public List<ExclusionRule> getExclusionRules() {
        // Returns the wizard's own list, not a copy; it is null if rule editing was cancelled in
        // configure.
        return exclusionRules;
    }

    public Boolean getConcludeWhenInCloud() {
        return concludeWhenInCloud;
    }

    public Boolean getDeleteNonExistent() {
        return deleteNonExistent;
    }

    public Boolean getSyncSecurityInfo() {
        return syncSecurityInfo;
    }

    public Boolean getSendEmail() {
        return sendEmail;
    }

    public Boolean getReconcileOnStartup() {
        return reconcileOnStartup;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public String getWeekDays() {
        return weekDays;
    }

    public String getRunTime() {
        // Changed only by applyScheduling; the prompts read it as a default but never store a new
        // run time.
        return runTime;
    }

    public String getRunDate() {
        return runDate;
    }

    public String getRangeStart() {
        return rangeStart;
    }

    public String getRangeEnd() {
        return rangeEnd;
    }

    public Integer getIntervalHours() {
        return intervalHours;
    }

    public Boolean getSchedulingEnabled() {
        return schedulingEnabled;
    }

    public String getScheduleMode() {
        return scheduleMode;
    }

    public String getTimeMode() {
        return timeMode;
    }
}
