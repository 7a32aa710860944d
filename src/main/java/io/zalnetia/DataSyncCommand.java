/*
 * Implements the data-synchronizer console menu. navigate reads the command word at the given
 * index, parses and validates the remaining words as flags, and hands them to one private handler
 * per command. Most handlers first turn a job name into its status through CliApi.findJob, then
 * call the server under /api/jobs, /api/job-reports or /download/job-reports and print raw JSON or
 * formatted text. Interactive create and edit loop through a JobWizard and send the draft to
 * /api/jobs/verify; the job is submitted only once there are no warnings or the user confirms
 * them. The job-sources command switches the input group and delegates to a JobSourceCommand
 * submenu.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.SyncJob;
import io.zalnetia.common.model.FeJobRunFeedback;
import io.zalnetia.common.model.FeMessage;
import io.zalnetia.common.model.JobDetail;
import io.zalnetia.common.model.Job;
import io.zalnetia.common.model.JobRun;
import io.zalnetia.common.model.JobStatus;
import io.zalnetia.common.model.SyncJob;
import io.zalnetia.common.model.SyncJob;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Menu node in the DATA_SYNC group; the client passed to the constructor is used for every request
 * and printout below.
 */
public class DataSyncCommand extends ConsoleMenu {
    public DataSyncCommand(CLIClient client) {
        super(client);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.DATA_SYNC;
    }

    @Override
    public String getName() {
        return joinPath("data-synchronizer");
    }

    /**
     * Gives the parent menu the first chance to handle args[index] and returns its non-null result
     * unchanged. Otherwise the command word picks a handler, and this menu is returned so the
     * caller stays here after the command runs.
     */
    @Override
    public ConsoleMenu navigate(String[] args, int index) {
        ConsoleMenu result = super.navigate(args, index);
        if(result != null) return result;

        // Lower-casing makes command words case-insensitive, e.g. LIST and list both reach the
        // list case.
        String command = args[index].toLowerCase();
        // Counts the words after the command, e.g. args of length 3 with index 1 leaves 1 word,
        // which job-sources then passes on to the submenu starting at index 2.
        int remaining = args.length - index - 1;

        switch(command) {
            case "job-sources":
                // The group is set before choosing among the three branches below, so it applies
                // whichever one runs.
                LineInput.setGroup(GroupType.SOURCES);
                // Passing index + 1 hands the submenu only the words after job-sources.
                if(remaining > 0) return (new JobSourceCommand(client)).navigate(args, index + 1);
                else if(client.isInteractive()) return new JobSourceCommand(client);
                else {
                    // Outside interactive mode, with no further words, the submenu is run through
                    // the client and this menu is returned afterwards.
                    client.runInteractive(new JobSourceCommand(client));
                    return this;
                }

            case "list": {
                // Flags start after the command word; validate names the flags this command
                // accepts and their types.
                CommandArgs cmdArgs = CommandArgs.parse(args, index + 1);
                cmdArgs.validate("--json-output", ParamType.BOOLEAN_TYPE);

                listJobs(cmdArgs);

                return this;
            }

            case "progress": {
                CommandArgs cmdArgs = CommandArgs.parse(args, index + 1);
                cmdArgs.validate("--name", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);

                showProgress(cmdArgs);

                return this;
            }

            case "show": {
                CommandArgs cmdArgs = CommandArgs.parse(args, index + 1);
                cmdArgs.validate("--name", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
                showJob(cmdArgs);

                return this;
            }

            case "history": {
                CommandArgs cmdArgs = CommandArgs.parse(args, index + 1);
                // History takes filter flags that narrow the report list, plus a report id and log
                // flags that select one report or one of its logs; showHistory decides among them.
                cmdArgs.validate("--name", ParamType.STRING_TYPE, "--not-before", ParamType.STRING_TYPE,
                        "--not-after", ParamType.STRING_TYPE, "--job-run-result", ParamType.STRING_TYPE,
                        "--report-id", ParamType.STRING_TYPE, "--success-log", ParamType.BOOLEAN_TYPE,
                        "--error-log", ParamType.BOOLEAN_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);

                showHistory(cmdArgs);

                return this;
            }

            case "edit": {
                CommandArgs cmdArgs = CommandArgs.parse(args, index + 1);
                cmdArgs.validate("--name", ParamType.STRING_TYPE, "--json-input", ParamType.STRING_TYPE,
                        "--json-output", ParamType.BOOLEAN_TYPE);

                editJob(cmdArgs);

                return this;
            }

            case "create": {
                CommandArgs cmdArgs = CommandArgs.parse(args, index + 1);
                cmdArgs.validate("--json-input", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
                createJob(cmdArgs);

                return this;
            }

            case "run": {
                CommandArgs cmdArgs = CommandArgs.parse(args, index + 1);
                cmdArgs.validate("--name", ParamType.STRING_TYPE);
                runJob(cmdArgs);

                return this;
            }

            case "abort": {
                CommandArgs cmdArgs = CommandArgs.parse(args, index + 1);
                cmdArgs.validate("--name", ParamType.STRING_TYPE);
                abortJob(cmdArgs);

                return this;
            }

            case "run-reconciliation": {
                CommandArgs cmdArgs = CommandArgs.parse(args, index + 1);
                cmdArgs.validate("--name", ParamType.STRING_TYPE);
                runReconciliation(cmdArgs);

                return this;
            }

            case "abort-reconciliation": {
                CommandArgs cmdArgs = CommandArgs.parse(args, index + 1);
                cmdArgs.validate("--name", ParamType.STRING_TYPE);
                abortReconciliation(cmdArgs);

                return this;
            }

            case "remove": {
                CommandArgs cmdArgs = CommandArgs.parse(args, index + 1);
                cmdArgs.validate("--name", ParamType.STRING_TYPE);
                removeJob(cmdArgs);

                return this;
            }
        }

        // Reached only when no case matched, since every case returns; the word is shown
        // lower-cased.
        client.printLine("Unknown command '%s'", command);
        return this;
    }

    /**
     * With --json-output the server's job array is printed as returned; otherwise CliApi.listJobs
     * supplies JobStatus entries, each writing its own row under the header row.
     */
    private void listJobs(CommandArgs cmdArgs) {
        if(Boolean.TRUE == cmdArgs.getOrNull("--json-output")) {
            client.sendRequest("/api/jobs", (List) null, m -> {
                client.printJsonArray(m.toJsonArray());
            });
        } else {
            List<JobStatus> statusList = CliApi.listJobs(client);
            if(statusList.isEmpty()) client.print("No job found");
            else {
                // Five columns, matching the five header cells added next.
                TextTable tb = new TextTable(5);
                tb.addCell("Name").addCell("Type").addCell("State").addCell("Last result")
                        .addCell("Throughput").endRow();

                statusList.forEach(job -> job.writeTo(tb));
                client.print("%s", tb.toString());
            }
        }
    }

    /**
     * Looks the job up by name first so the detail request can use its id. The reply is printed as
     * JSON, or reduced to the latest run, whose stats report and read performance are printed when
     * present.
     */
    private void showProgress(CommandArgs cmdArgs) {
        Boolean returnJson = cmdArgs.getOrNull("--json-output");
        String jobName = cmdArgs.get("--name");
        JobStatus status = CliApi.findJob(client, jobName);
        // A null status means no job matched the name, so nothing is requested.
        if(status == null) client.printLine("Job '%s' not found", jobName);
        else {
            client.sendRequest("/api/jobs/" + status.getId(), (List) null, m -> {
                if(returnJson == Boolean.TRUE) client.printJsonObject(m.toJsonObject());
                else {
                    // There may be no latest run, and a run may lack stats or read performance, so
                    // each part is checked on its own. Missing stats print a placeholder, while
                    // missing performance prints nothing.
                    JobRun jobRun = new JobDetail(m.toJsonObject()).getLatestRun();
                    if(jobRun != null && jobRun.getStats() != null) {
                        client.print(jobRun.getStats().toReport(jobRun.getRunType()));
                    } else client.print("No progress available");
                    if(jobRun != null && jobRun.getReadPerformance() != null) {
                        client.print("%s", jobRun.getReadPerformance().toString());
                    }
                }
            });
        }
    }

    /**
     * Same lookup and request as showProgress, but prints the whole job detail, either as JSON or
     * through JobDetail.toString.
     */
    private void showJob(CommandArgs cmdArgs) {
        Boolean jsonOutput = cmdArgs.getOrNull("--json-output");

        String jobName = cmdArgs.get("--name");
        JobStatus status = CliApi.findJob(client, jobName);
        if(status == null) client.printLine("Job '%s' not found", jobName);
        else {
            client.sendRequest("/api/jobs/" + status.getId(), (List) null, m -> {
                if(jsonOutput == Boolean.TRUE) client.printJsonObject(m.toJsonObject());
                else {
                    JobDetail job = new JobDetail(m.toJsonObject());
                    client.print(job.toString());
                }
            });
        }
    }

    /**
     * Chooses one of four outputs. Without --report-id it prints a filtered report list; with an
     * id and neither log flag, the report itself; with only --error-log, the error log; with
     * --success-log, the success log. Example: --report-id r1 --error-log --success-log fails the
     * first two tests and the !successLog test, so the success log is fetched.
     */
    private void showHistory(CommandArgs cmdArgs) {
        String jobName = cmdArgs.getOrNull("--name");
        String reportId = cmdArgs.getOrNull("--report-id");
        Instant notBefore = CliPrompts.parseInstant(cmdArgs.getOrNull("--not-before"));
        Instant notAfter = CliPrompts.parseInstant(cmdArgs.getOrNull("--not-after"));
        FeJobRunFeedback result = CliPrompts.parseJobRunFeedback(cmdArgs.getOrNull("--job-run-result"));

        // getOrDefault turns an absent boolean flag into false, so these three are never null,
        // unlike the Boolean flags read by the other handlers.
        boolean successLog = cmdArgs.getOrDefault("--success-log", false);
        boolean errorLog = cmdArgs.getOrDefault("--error-log", false);
        boolean jsonOutput = cmdArgs.getOrDefault("--json-output", false);

        if(reportId == null) {
            if(jsonOutput) {
                // JSON output sends the filters as query pairs and prints the raw array. The text
                // branch below gets parsed Job reports through CliApi using the same filters.
                List<ZalnetiaPair<String,String>> p = CliApi.buildJobReportFilters(jobName, notBefore, notAfter, result);
                client.sendRequest("/api/job-reports", p, m -> client.printJsonArray(m.toJsonArray()));
            } else {
                List<Job> reportList = CliApi.listJobReports(client, jobName, notBefore, notAfter, result);
                if(reportList.isEmpty()) client.print("No history available");
                else {
                    // Six columns, matching the six header cells.
                    TextTable tb = new TextTable(6);
                    tb.addCell("Report id").addCell("Job name").addCell("Job run type").addCell("Started at")
                            .addCell("Ended at").addCell("State").endRow();

                    reportList.forEach(r -> r.appendTo(tb));
                    client.print("%s", tb.toString());
                }
            }
        } else if(!errorLog && !successLog) {
            // A null report from CliApi is reported as not found.
            Job report = CliApi.getJobReport(client, reportId);
            if(report == null) client.print("Job report not found");
            else {
                if(jsonOutput) client.printJsonObject(report.toJson());
                else client.print(report.toString());
            }
        } else if(!successLog) {
            // The log is printed from the reply's string form, with no JSON parsing.
            client.sendRequest("/download/job-reports/" + reportId + "/error-log", (List) null, m -> {
                client.print(m.toString());
            });
        } else {
            client.sendRequest("/download/job-reports/" + reportId + "/success-log", (List) null, m -> {
                client.print(m.toString());
            });
        }
    }

    /**
     * Reruns the wizard, prefilled from the existing job, until configure returns false or a
     * change set has been verified, confirmed and sent. The loop ends with break after sending.
     */
    private void applyJobChanges(JobDetail job, Boolean jsonOutput) {
        JobWizard wizard = JobWizard.create(client, job.getName(), job.getSource(), job.getDestination(),
                job.getScheduling(), job.getSourceConfig(), job.getRules(),
                job.isConcludeOnCloud(), job.isDeleteOnDestination(), job.isSyncSecurityInfo(),
                job.isSendEmailOnFinish(), job.getActiveFirstCopyRanAt());

        while(wizard.configure()) {
            SyncJob newJob = new SyncJob(wizard.getSource(), wizard.getTargetPath(),
                    wizard.getJobName(), wizard.getScheduling(), wizard.getOptions(),
                    wizard.getExclusionRules(), wizard.getConcludeWhenInCloud(),
                    wizard.getDeleteNonExistent(), wizard.getSyncSecurityInfo(),
                    wizard.getSendEmail());

            // Set inside the verify callback and read after sendRequest returns, so a confirmation
            // counts only if the callback has run by then. It starts false, so any other outcome
            // loops back to the wizard.
            AtomicBoolean confirmed = new AtomicBoolean(false);

            try {
                // Verification carries the draft as JSON text plus the id of the job being edited.
                List<ZalnetiaPair<String,String>> p = List.of(new ZalnetiaPair<>("verifyJobRequest", newJob.toJson().toString()),
                        new ZalnetiaPair<>("jobId", job.getId()));

                client.sendRequest("/api/jobs/verify", p, m -> {
                    // Each array element becomes an FeMessage. An empty array confirms without a
                    // prompt; otherwise the user is asked with a default of no, and a null answer
                    // leaves confirmed false.
                    List<FeMessage> warnings = m.toJsonArray().stream().map(v -> new FeMessage((JsonObject)v)).toList();
                    if(!warnings.isEmpty()) client.print("WARNINGS:");
                    warnings.forEach(warn -> client.print(CommonUtils.wrapText(warn.getMessage(), "- ", 50, 4)));
                    if(warnings.isEmpty()) confirmed.set(true);
                    else {
                        Boolean result = LineInput.confirm("Confirm job changes", false);
                        if(result != null) confirmed.set(result);
                    }
                });
            } catch(ApiException ex) {
                // A failed verification is reported, and continue calls configure again instead of
                // leaving the method.
                client.handleError(ex);
                continue;
            }

            if(confirmed.get()) {
                // The config is built again from the same wizard values used for verification,
                // since nothing touches the wizard in between.
                SyncJob config = new SyncJob(wizard.getSource(), wizard.getTargetPath(),
                        wizard.getJobName(), wizard.getScheduling(), wizard.getOptions(),
                        wizard.getExclusionRules(), wizard.getConcludeWhenInCloud(),
                        wizard.getDeleteNonExistent(), wizard.getSyncSecurityInfo(),
                        wizard.getSendEmail());

                // Sends the config to the job's own path; with JSON output the server's reply
                // object is printed, otherwise a short confirmation.
                client.sendRequest("/api/jobs/" + job.getId(), config.toJson(), m3 -> {
                    if(jsonOutput == Boolean.TRUE) client.printJsonObject(m3.toJsonObject());
                    else client.print("Changes successfully applied");
                });
                break;
            }
        }
    }

    /**
     * Fetches the current job detail. Without --json-input the job is edited interactively through
     * applyJobChanges; with it, the parsed JSON is sent straight to the job's path without
     * verification.
     */
    private void editJob(CommandArgs cmdArgs) {
        Boolean jsonOutput = cmdArgs.getOrNull("--json-output");
        String jsonData = cmdArgs.getOrNull("--json-input");

        String jobName = cmdArgs.get("--name");
        JobStatus status = CliApi.findJob(client, jobName);
        if(status == null) client.printLine("Job '%s' not found", jobName);
        else {
            // Holds the fetched detail outside the callback; if it is still null after sendRequest
            // returns, the method does nothing more.
            AtomicReference<JobDetail> res = new AtomicReference<>();
            client.sendRequest("/api/jobs/" + status.getId(), (List) null, m -> {
                res.set(new JobDetail(m.toJsonObject()));
            });

            if(res.get() != null) {
                if(jsonData == null) applyJobChanges(res.get(), jsonOutput);
                else {
                    try {
                        // Malformed JSON text makes the JsonObject constructor throw
                        // DecodeException, which is reported below, and nothing is sent.
                        SyncJob updateJobRequest = new SyncJob(new JsonObject(jsonData));
                        client.sendRequest("/api/jobs/" + res.get().getId(), updateJobRequest.toJson(), m3 -> {
                            if(jsonOutput == Boolean.TRUE) client.printJsonObject(m3.toJsonObject());
                            else client.print("Changes successfully applied");
                        });
                    } catch(DecodeException ex) {
                        client.printLine("Bad json format. See 'UpdateJobRequest' definition");
                    }
                }
            }
        }
    }

    /**
     * Same wizard, verify and confirm loop as applyJobChanges, but it starts from an empty wizard,
     * verifies without a job id, and creates the job by sending to /api/jobs through sendMessage.
     */
    private void createJobInteractively(Boolean jsonOutput) {
        JobWizard wizard = JobWizard.newEmpty(client);
        while(wizard.configure()) {
            SyncJob job = new SyncJob(wizard.getSource(), wizard.getTargetPath(),
                    wizard.getJobName(), wizard.getScheduling(), wizard.getOptions(),
                    wizard.getExclusionRules(), wizard.getConcludeWhenInCloud(),
                    wizard.getDeleteNonExistent(), wizard.getSyncSecurityInfo(),
                    wizard.getSendEmail());

            AtomicBoolean confirmed = new AtomicBoolean(false);

            try {
                // Only the draft is sent for verification, because no job id exists yet.
                List<ZalnetiaPair<String,String>> p = List.of(new ZalnetiaPair<>("verifyJobRequest",
                        job.toJson().toString()));

                client.sendRequest("/api/jobs/verify", p, m -> {
                    List<FeMessage> warnings = m.toJsonArray().stream().map(v -> new FeMessage((JsonObject)v)).toList();
                    if(!warnings.isEmpty()) client.print("WARNINGS:");
                    warnings.forEach(warn -> client.print(CommonUtils.wrapText(warn.getMessage(), "- ", 50, 4)));
                    if(warnings.isEmpty()) confirmed.set(true);
                    else {
                        Boolean result = LineInput.confirm("Confirm job creation", false);
                        if(result != null) confirmed.set(result);
                    }
                });
            } catch(ApiException ex) {
                client.handleError(ex);
                continue;
            }

            if(confirmed.get()) {
                SyncJob config = new SyncJob(wizard.getSource(), wizard.getTargetPath(),
                        wizard.getJobName(), wizard.getScheduling(), wizard.getOptions(),
                        wizard.getExclusionRules(), wizard.getConcludeWhenInCloud(),
                        wizard.getDeleteNonExistent(), wizard.getSyncSecurityInfo(),
                        wizard.getSendEmail());

                // Creation goes to the collection path rather than to a job id path; the reply is
                // printed as JSON or replaced by a short message.
                client.sendMessage("/api/jobs", config.toJson(), m3 -> {
                    if(jsonOutput == Boolean.TRUE) client.printJsonObject(m3.toJsonObject());
                    else client.print("New job created");
                });
                break;
            }
        }
    }

    /**
     * Without --json-input the interactive wizard runs; with it, the JSON is parsed into a SyncJob
     * and sent to /api/jobs directly, skipping verification.
     */
    private void createJob(CommandArgs cmdArgs) {
        Boolean jsonOutput = cmdArgs.getOrNull("--json-output");
        String jsonData = cmdArgs.getOrNull("--json-input");

        if(jsonData == null) createJobInteractively(jsonOutput);
        else {
            try {
                SyncJob createJobRequest = new SyncJob(new JsonObject(jsonData));
                client.sendMessage("/api/jobs", createJobRequest.toJson(), m3 -> {
                    if(jsonOutput == Boolean.TRUE) client.printJsonObject(m3.toJsonObject());
                    else client.print("New job created");
                });
            } catch(DecodeException ex) {
                // Reached when the input text is not valid JSON; nothing is sent.
                client.printLine("Bad json format. See 'CreateJobRequest' definition");
            }
        }
    }

    /**
     * Resolves the name to an id and sends to the job's start path; a name with no match prints a
     * message and sends nothing.
     */
    private void runJob(CommandArgs cmdArgs) {
        String jobName = cmdArgs.get("--name");
        JobStatus status = CliApi.findJob(client, jobName);
        if(status == null) client.printLine("Job '%s' not found", jobName);
        else {
            client.sendMessage("/api/jobs/" + status.getId() + "/start", m -> {
                client.print("Job started");
            });
        }
    }

    /**
     * Same as runJob but sends to the job's stop path.
     */
    private void abortJob(CommandArgs cmdArgs) {
        String jobName = cmdArgs.get("--name");
        JobStatus status = CliApi.findJob(client, jobName);
        if(status == null) client.printLine("Job '%s' not found", jobName);
        else {
            client.sendMessage("/api/jobs/" + status.getId() + "/stop", m -> {
                client.print("Job aborted");
            });
        }
    }

    /**
     * Reconciliation is refused locally unless the job's state reports active sync, so no request
     * is sent for other jobs. On success the stopReconciliation path is called.
     */
    private void abortReconciliation(CommandArgs cmdArgs) {
        String jobName = cmdArgs.get("--name");
        JobStatus status = CliApi.findJob(client, jobName);
        if(status == null) client.printLine("Job '%s' not found", jobName);
        else if(!status.getState().isActiveSync()) {
            client.printLine("Reconciliation only applies for Active Sync jobs");
        } else {
            client.sendMessage("/api/jobs/" + status.getId() + "/stopReconciliation", m -> {
                client.print("Reconciliation aborted");
            });
        }
    }

    /**
     * Same checks as abortReconciliation, then calls the startReconciliation path.
     */
    private void runReconciliation(CommandArgs cmdArgs) {
        String jobName = cmdArgs.get("--name");
        JobStatus status = CliApi.findJob(client, jobName);
        if(status == null) client.printLine("Job '%s' not found", jobName);
        else if(!status.getState().isActiveSync()) {
            client.printLine("Reconciliation only applies for Active Sync jobs");
        } else {
            client.sendMessage("/api/jobs/" + status.getId() + "/startReconciliation", m -> {
                client.print("Reconciliation started");
            });
        }
    }


    /**
     * Resolves the name, then calls the job's own path and prints the removal message from the
     * callback.
     */
    private void removeJob(CommandArgs cmdArgs) {
        String jobName = cmdArgs.get("--name");
        JobStatus status = CliApi.findJob(client, jobName);
        if(status == null) client.printLine("Job '%s' not found", jobName);
        else {
            client.sendRequest("/api/jobs/" + status.getId(), m -> {
                client.print("Job removed");
            });
        }
    }

    /**
     * Returns a flat list laid out in pairs, each command or option followed by its description.
     * Options are indented by two spaces and follow the command they belong to, so entries must be
     * added in pairs and in this order.
     */
    @Override
    protected List<String> getHelpItems() {
        List<String> result = new LinkedList<>();
        result.add("exit");
        result.add("go back to main menu");

        result.add("quit");
        result.add("quit CLI");

        result.add("create");
        result.add("create a new job");

        result.add("  --json-input <data>");
        result.add("use json data as input");

        result.add("  --json-output");
        result.add("convert output to json");

        result.add("edit");
        result.add("edit job configuration");

        result.add("  --name <name>");
        result.add("job name (required)");

        result.add("  --json-input <data>");
        result.add("use json data as input");

        result.add("  --json-output");
        result.add("convert output to json");

        result.add("remove");
        result.add("remove job");

        result.add("  --name <name>");
        result.add("job name (required)");

        result.add("history");
        result.add("show job history");

        result.add("  --name <name>");
        result.add("filter reports by job name");

        result.add("  --not-before <date>");
        result.add("skip reports for jobs started before this date");

        result.add("  --not-after <date>");
        result.add("skip reports for jobs finished after this date");

        result.add("  --job-run-result <job-run-result>");
        result.add("filter reports by job run result");

        result.add("  --report-id <report-id>");
        result.add("job report id for more details");

        result.add("  --success-log");
        result.add("return report success log content if exists");

        result.add("  --error-log");
        result.add("return report error log content if exists");

        result.add("  --json-output");
        result.add("convert output to json");

        result.add("list");
        result.add("list all jobs");

        result.add("  --json-output");
        result.add("convert output to json");

        result.add("progress");
        result.add("show job progress");

        result.add("  --name <name>");
        result.add("job name (required)");

        result.add("  --json-output");
        result.add("convert output to json");

        result.add("show");
        result.add("show job configuration");

        result.add("  --name <name>");
        result.add("job name (required)");

        result.add("  --json-output");
        result.add("convert output to json");

        result.add("job-sources");
        result.add("manage remote synchronization sources");

        result.add("abort");
        result.add("abort a running job");

        result.add("  --name <name>");
        result.add("job name (required)");

        result.add("run");
        result.add("run job immediately");

        result.add("  --name <name>");
        result.add("job name (required)");

        result.add("abort-reconciliation");
        result.add("abort a running active reconciliation");

        result.add("  --name <name>");
        result.add("job name (required)");

        result.add("run-reconciliation");
        result.add("run an active reconciliation immediately");

        result.add("  --name <name>");
        result.add("job name (required)");

        return result;
    }
}
