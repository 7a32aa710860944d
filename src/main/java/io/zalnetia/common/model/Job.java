/*
 * Holds one job's identity, source, destination path and its current JobRun. It converts to and
 * from a JsonObject through JobConverter. It renders either a single table row (appendTo) or a
 * two-column detail view (toString), and both read their status, timing and statistics from the
 * nested JobRun. Rendering expects the run and its type, stats, times and start reason to be
 * present.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.Objects;

/**
 * The annotation asks Vert.x to provide JobConverter, whose readEntries and populateJson back the
 * JSON constructor and toJson below.
 */
@DataObject(generateConverter = true)
public class Job {
    private String id;

    private String jobId;

    private String jobName;

    private String jobSourceName;

    private String jobSourceUrl;

    private String destinationPath;

    private JobRun jobRun;

    /**
     * The id, jobId, jobName and jobRun arguments are rejected with NullPointerException if null.
     * The source name, source URL and destination path may be null and appear as "-" in toString.
     */
    public Job(String id, String jobId, String jobName, String jobSourceName, String jobSourceUrl, String destinationPath, JobRun jobRun) {
        this.id = Objects.requireNonNull(id);
        this.jobId = Objects.requireNonNull(jobId);
        this.jobName = Objects.requireNonNull(jobName);
        this.jobSourceName = jobSourceName;
        this.jobSourceUrl = jobSourceUrl;
        this.destinationPath = destinationPath;
        this.jobRun = Objects.requireNonNull(jobRun);
    }

    /**
     * Skips the non-null checks of the other constructor. A key that is missing or has the wrong
     * type leaves its field null, so a JSON document without "jobRun" produces a Job whose
     * appendTo and toString throw NullPointerException.
     */
    public Job(JsonObject json) {
        JobConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        JobConverter.populateJson(this, json);
        return json;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobSourceName() {
        return jobSourceName;
    }

    public void setJobSourceName(String jobSourceName) {
        this.jobSourceName = jobSourceName;
    }

    public String getJobSourceUrl() {
        return jobSourceUrl;
    }

    public void setJobSourceUrl(String jobSourceUrl) {
        this.jobSourceUrl = jobSourceUrl;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public JobRun getJobRun() {
        return jobRun;
    }

    public void setJobRun(JobRun jobRun) {
        this.jobRun = jobRun;
    }

    /**
     * Adds six cells in a fixed order: id, name, run type, start, end and status text. It needs a
     * JobRun with non-null start and end times, and with a state that getStatusText can handle.
     */
    public void appendTo(TextTable table) {
        table.addCell(this.id)
                .addCell(this.jobName)
                .addCell(this.jobRun.getRunType().toString())
                .addCell(LocalTimeUtil.formatEpochMillis(this.jobRun.getStart().toEpochMilli()))
                .addCell(LocalTimeUtil.formatEpochMillis(this.jobRun.getEnd().toEpochMilli()))
                .addCell(this.jobRun.getStatusText());
    }

    @Override
    public String toString() {
        // Every row below adds a label cell and then a value cell, matching the 2 given here.
        TextTable table = new TextTable(2);
        FeJobRunDetails stats = this.jobRun.getStats();
        // Active sync and active reconciliation runs show only completed counts plus rename and
        // pending-event rows. Every other run type shows done against total.
        boolean activeSync = this.jobRun.getRunType() == FeJobRunType.ACTIVE_SYNC ||
                this.jobRun.getRunType() == FeJobRunType.ACTIVE_RECONCILIATION;

        // Job Name
        table.addCell("Job Name").addCell(this.jobName);
        // Job Run Type
        table.addCell("Job Run Type").addCell(this.jobRun.getRunType().toString());
        // Source Name
        table.addCell("Source Name").addCell(this.jobSourceName == null ? "-" : this.jobSourceName);
        // Source URL
        table.addCell("Source URL").addCell(this.jobSourceUrl == null ? "-" : this.jobSourceUrl);

        // Volume (first segment of an absolute destination path)
        String volume = "-";
        // Volume is the first path segment when the path is absolute. For example, "/vol1/data/x"
        // becomes "vol1/data/x" after substring and splits to "vol1". A relative path such as
        // "data/x" is shown whole. A bare "/" yields an empty string, because "".split("/")
        // returns one empty element.
        if (this.destinationPath != null) {
            if (this.destinationPath.startsWith("/")) {
                String[] parts = this.destinationPath.substring(1).split("/");
                volume = parts[0];
            } else {
                volume = this.destinationPath;
            }
        }
        table.addCell("Volume").addCell(volume);

        // Destination Path
        table.addCell("Destination Path").addCell(this.destinationPath == null ? "-" : this.destinationPath);

        // Started by
        table.addCell("Started by").addCell(this.jobRun.getStartReason().toString());

        // For a non-active run with 5 of 12 creations done, the cell reads "5 / 12". For an active
        // run it reads just "5".
        String slash = activeSync ? "" : " / ";
        // Creations
        table.addCell("Creations")
                .addCell(stats.getDoneCreations() + (activeSync ? "" : (slash + stats.getTotalCreations())));
        // Copys
        table.addCell("Copies")
                .addCell(stats.getDoneCopies() + (activeSync ? "" : (slash + stats.getTotalCopies())));
        // Deletions
        table.addCell("Deletions")
                .addCell(stats.getDoneDeletions() + (activeSync ? "" : (slash + stats.getTotalDeletions())));
        // Renames and pending events are only meaningful while the run is ongoing, so these rows
        // appear for active run types only.
        if (activeSync) {
            // Renames
            table.addCell("Renames")
                    .addLongCell(stats.getDoneRenames());
            // Pending
            table.addCell("Pending Events")
                    .addLongCell(stats.getPendingEvents());
        }

        // Size
        table.addCell("Size")
                .addCell(ByteSizes.formatBytes(stats.getDoneSize()) +
                        (activeSync ? "" : (slash + ByteSizes.formatBytes(stats.getTotalSize()))));

        // Also includes the source, volume and destination rows above, which print "-" when their
        // fields are null.
        return table.toString();
    }
}
