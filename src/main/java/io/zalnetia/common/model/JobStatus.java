/*
 * Holds the summary of one job and writes it as five table cells: name, job kind, current state
 * with next run time, latest run result with end time, and write throughput. Its JSON keys and
 * formats match fields that JobDetailConverter writes, so JSON from a JobDetail can also build a
 * JobStatus.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.location.FeSourceDetails;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import lombok.Getter;
import lombok.Setter;

import java.time.Instant;

@DataObject(generateConverter = true)
@Getter
@Setter
public class JobStatus {

  private String id;
  private String name;
  private FeSourceDetails source;
  private FeJobState state;
  private Instant nextRunAt;
  private String jobReportId;
  private JobRun latestRun;

  // true if the job is allowed to run
  private boolean runnable;

  public JobStatus(
      String id,
      String name,
      FeSourceDetails source,
      FeJobState state,
      Instant nextRunAt,
      String jobReportId,
      JobRun latestRun,
      boolean runnable) {
    this.id = id;
    this.name = name;
    this.source = source;
    this.state = state;
    this.nextRunAt = nextRunAt;
    this.jobReportId = jobReportId;
    this.latestRun = latestRun;
    this.runnable = runnable;
  }

  public JobStatus(JsonObject obj) {
    JobStatusConverter.fromEntries(obj, this);
  }

  public JsonObject toJson() {
    JsonObject obj = new JsonObject();
    JobStatusConverter.fillJson(this, obj);
    return obj;
  }

  private String describeState() {
    // state must be non-null, and any state not listed prints "-". Only the stopped states consult
    // runnable.
    return switch (state) {
      case STOPPED_REGULAR, STOPPED_ACTIVE -> runnable ? "stopped" : "stopped (not runnable)";
      case SCHEDULED_REGULAR -> "scheduled";
      case RUNNING_REGULAR, RUNNING_ACTIVE_SYNC -> "running";
      case STOPPED_ACTIVE_FIRST_COPY -> "stopped (needs to run initial copy)";
      case SCHEDULED_ACTIVE_FIRST_COPY -> "scheduled initial copy";
      case RUNNING_ACTIVE_FIRST_COPY -> "running initial copy";
      case RUNNING_ACTIVE_RECONCILIATION -> "running & reconciling";
      default -> "-";
    };
  }

  public void writeTo(TextTable table) {
    boolean isActiveSync = state.isActiveSync();
    String status = describeState();
    // Active sync jobs never show a next run time, and regular jobs show it only when nextRunAt is
    // set.
    if (!isActiveSync && nextRunAt != null) {
      status += " (" + LocalTimeUtil.formatEpochMillis(nextRunAt.toEpochMilli()) + ")";
    }

    String latestStatus;
    if (isActiveSync) {
      latestStatus = "N/A";
    } else if (latestRun == null || state == FeJobState.RUNNING_REGULAR) {
      latestStatus = "-";
    } else {
      String endedAt = LocalTimeUtil.formatEpochMillis(latestRun.getEnd().toEpochMilli());
      latestStatus = latestRun.getStatusText() + " (" + endedAt + ")";
    }

    // The throughput is cast to long, dropping any fraction, so 1536.9 becomes 1536 before
    // ByteSizes formats it.
    String writeRate =
        latestRun == null || latestRun.getWritePerformance() == null
            ? "-"
            : ByteSizes.formatBytes((long) latestRun.getWritePerformance().getCopyThroughput()) + "/s";

    // Five cells are added and the row is not ended; the caller ends it.
    table
        .addCell(name)
        .addCell(isActiveSync ? "Active Sync" : "Regular")
        .addCell(status)
        .addCell(latestStatus)
        .addCell(writeRate);
  }
}
