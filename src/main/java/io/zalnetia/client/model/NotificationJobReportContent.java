/*
 * Notification payload that summarizes one job run: its type, job and source names, source URL,
 * destination path, reason and outcome. It adds done and total counters for copies, creations,
 * deletions, renames, actions and size, an error count, and start and finish times. Jackson maps
 * each field to its JSON key, and Lombok supplies accessors, equality, both constructors and a
 * builder.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class NotificationJobReportContent extends NotificationContent {

    @JsonProperty("type")
    private JobRunType type;

    @JsonProperty("jobName")
    private String jobName;

    @JsonProperty("sourceName")
    private String sourceName;

    @JsonProperty("sourceUrl")
    private String sourceUrl;

    @JsonProperty("destinationPath")
    private String destinationPath;

    @JsonProperty("reason")
    private JobRunReason reason;

    /**
     * The field feedback is read from and written to the JSON key result.
     */
    @JsonProperty("result")
    private JobRunFeedback feedback;

    /**
     * Each done counter sits beside a matching total, such as doneCopies and totalCopies.
     */
    @JsonProperty("doneCopies")
    private long doneCopies;

    @JsonProperty("totalCopies")
    private long totalCopies;

    @JsonProperty("doneCreations")
    private long doneCreations;

    @JsonProperty("totalCreations")
    private long totalCreations;

    @JsonProperty("doneDeletions")
    private long doneDeletions;

    @JsonProperty("totalDeletions")
    private long totalDeletions;

    @JsonProperty("doneRenames")
    private long doneRenames;

    @JsonProperty("totalRenames")
    private long totalRenames;

    @JsonProperty("doneActions")
    private long doneActions;

    @JsonProperty("totalActions")
    private long totalActions;

    @JsonProperty("doneSize")
    private long doneSize;

    @JsonProperty("totalSize")
    private long totalSize;

    @JsonProperty("errors")
    private long errors;

    /**
     * Start and finish times stay plain strings, with no date parsing here.
     */
    @JsonProperty("startTime")
    private String startTime;

    @JsonProperty("finishTime")
    private String finishTime;
}
