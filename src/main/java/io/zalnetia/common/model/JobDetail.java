/*
 * Holds the full settings and status of one job and renders them as a two-column text report. The
 * JSON constructor maps the schedule's "type" text to one of four concrete schedule classes, and
 * toJson goes back through JobDetailConverter. toString reads source, destination, sourceConfig,
 * rules, scheduling and the flags in a fixed order, ending a table row after each group.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.jobScheduling.FeJobSchedulingType;
import io.zalnetia.common.model.jobScheduling.FeJobSchedule;
import io.zalnetia.common.model.jobScheduling.OneTimeJobSchedule;
import io.zalnetia.common.model.jobScheduling.PeriodicJobSchedule;
import io.zalnetia.common.model.jobScheduling.RecurrentJobSchedule;
import io.zalnetia.common.model.jobScheduling.SyncJobSchedule;
import io.zalnetia.common.model.location.FeSourceDetails;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import lombok.Getter;
import lombok.Setter;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * JSON keys follow JobDetailConverter. scheduling is rebuilt by the JsonObject constructor, not by the
 * converter.
 */
@DataObject(generateConverter = true)
@Getter
@Setter
public class JobDetail {
  private String id;
  private String name;
  private FeSourceDetails source;
  private String destination;
  private FeJobSchedule scheduling;
  private FeJobSource sourceConfig;
  private List<ExclusionRule> rules;
  private boolean concludeOnCloud;

  private boolean deleteOnDestination;

  private boolean syncSecurityInfo;

  private boolean sendEmailOnFinish;

  private FeJobState state;
  private Instant nextRunAt;
  private String jobReportId;
  private JobRun latestRun;
  /**
   * Passed to SyncJobSchedule.describeInitialCopy in toString; it is null when the JSON had no
   * such key.
   */
  private Instant activeFirstCopyRanAt;

  /**
   * When false, toString adds a warning saying the destination is unavailable.
   */
  private boolean runnable;

  /**
   * Stores every value as given and keeps the rules list by reference.
   */
  public JobDetail(
          String id,
          String name,
          FeSourceDetails source,
          String destination,
          FeJobSchedule scheduling,
          FeJobSource sourceConfig,
          List<ExclusionRule> rules,
          boolean concludeOnCloud,
          boolean deleteOnDestination,
          boolean syncSecurityInfo,
          boolean sendEmailOnFinish,
          FeJobState state,
          Instant nextRunAt,
          String jobReportId,
          JobRun latestRun,
          Instant activeFirstCopyRanAt,
          boolean runnable) {
    this.id = id;
    this.name = name;
    this.source = source;
    this.destination = destination;
    this.scheduling = scheduling;
    this.sourceConfig = sourceConfig;
    this.rules = rules;
    this.concludeOnCloud = concludeOnCloud;
    this.deleteOnDestination = deleteOnDestination;
    this.syncSecurityInfo = syncSecurityInfo;
    this.sendEmailOnFinish = sendEmailOnFinish;
    this.state = state;
    this.nextRunAt = nextRunAt;
    this.jobReportId = jobReportId;
    this.latestRun = latestRun;
    this.activeFirstCopyRanAt = activeFirstCopyRanAt;
    this.runnable = runnable;
  }

  /**
   * Restores the fields that JobDetailConverter reads, then scheduling. sourceConfig has no read case,
   * so it stays null here.
   */
  public JobDetail(JsonObject obj) {
    // The converter has no case for "scheduling", so only the block below sets that field.
    JobDetailConverter.fromEntries(obj, this);
    // A missing scheduling object, or a type that FeJobSchedulingType.fromValue maps to null,
    // leaves scheduling null. toString then reports scheduling as disabled.
    JsonObject schedulingObj = obj.getJsonObject("scheduling");
    if (schedulingObj != null) {
      FeJobSchedulingType type =
          FeJobSchedulingType.fromValue(schedulingObj.getString("type"));
      if (type != null) {
        switch (type) {
          case ONE_TIME:
            this.scheduling = new OneTimeJobSchedule(schedulingObj);
            break;
          case RECURRENT:
            this.scheduling = new RecurrentJobSchedule(schedulingObj);
            break;
          case PERIODIC:
            this.scheduling = new PeriodicJobSchedule(schedulingObj);
            break;
          case ACTIVE_SYNC:
            this.scheduling = new SyncJobSchedule(schedulingObj);
            break;
        }
      }
    }
  }

  public JsonObject toJson() {
    JsonObject obj = new JsonObject();
    JobDetailConverter.fillJson(this, obj);
    return obj;
  }

  @Override
  public String toString() {
    // source and destination must be non-null here, since both are dereferenced without checks.
    TextTable table = new TextTable(2);

    table.addCell("Name").addCell(this.name);

    table
        .addCell("Source (%s)".formatted(this.source.getSourceConnectionState()))
        .addCell(this.source.toString());

    // The volume is the first path segment after a leading slash, so "/vol1/backups/daily" gives
    // "vol1". A destination without a leading slash is shown whole, and "/" alone gives an empty
    // volume.
    String volume =
        destination.startsWith("/") ? destination.substring(1).split("/")[0] : destination;
    table.addCell("Volume").addCell(volume);
    table.addCell("Destination Path").addCell(destination);
    table.endRow();

    if (sourceConfig != null) {
      // The row is ended only when appendToReport returns true.
      if (sourceConfig.appendToReport(table)) {
        table.endRow();
      }
    }

    // When both warnings are present, they share one row that a single endRow closes.
    if (source.getUrlValidationError() != null || !runnable) {
      if (source.getUrlValidationError() != null) {
        table.addCell("WARNING").addCell(source.getUrlValidationError());
      }
      if (!runnable) {
        table.addCell("WARNING").addCell("Job cannot run because destination is unavailable");
      }
      table.endRow();
    }

    // A null list and an empty list both print "none".
    if (rules == null || rules.isEmpty()) {
      table.addCell("Exclusion rules").addCell("none");
    } else {
      rules.forEach(ex -> ex.writeTo(table));
    }
    table.endRow();

    // A null schedule prints the same as a disabled one.
    if (scheduling != null && scheduling.isEnabled()) {
      table.addCell("Scheduling enabled").addBooleanCell(true);
      // A pattern switch statement must be exhaustive with no default. Adding a FeJobSchedule
      // subtype therefore needs a case here before this compiles.
      switch (scheduling) {
        case OneTimeJobSchedule oneTimeJobSchedule -> {
          // getRunAt must be non-null for an enabled one-time schedule, since it is dereferenced
          // directly.
          String runAt = LocalTimeUtil.formatEpochMillis(oneTimeJobSchedule.getRunAt().toEpochMilli());
          table.addCell("Runs at").addCell(runAt);
        }
        case RecurrentJobSchedule recurrentJobSchedule -> {
          table.addCell("Runs on").addCell(recurrentJobSchedule.formatWeekDays());
          table.addCell("Run time").addCell(recurrentJobSchedule.formatRunTime());
        }
        case PeriodicJobSchedule periodicJobSchedule -> {
          table.addCell("Runs on").addCell(periodicJobSchedule.formatWeekDays());
          // frequency is in seconds and the conversion truncates: 5400 seconds shows as 1 hour,
          // and anything under 3600 shows as 0.
          long value = TimeUnit.SECONDS.toHours(periodicJobSchedule.getFrequency());
          table.addCell("Interval (hours)").addLongCell(value);
          table.addCell("From").addCell(periodicJobSchedule.getFromTime());
          table.addCell("To").addCell(periodicJobSchedule.getToTime());
        }
        case SyncJobSchedule syncJobSchedule -> {
          syncJobSchedule.describeInitialCopy(table, activeFirstCopyRanAt);
          table.addCell("Reconcile on startup").addBooleanCell(syncJobSchedule.isReconcileOnStartup());
          syncJobSchedule.describeReconciliation(table);
        }
      }
    } else {
      table.addCell("Scheduling enabled").addBooleanCell(false);
    }
    table.endRow();

    // The last row is not ended before toString. "Windows sync" appears only for sources where
    // isWindowsLocalOrSmb is true.
    table.addCell("Wait for upload").addBooleanCell(concludeOnCloud);
    table.addCell("Delete files").addBooleanCell(deleteOnDestination);
    if (source.isWindowsLocalOrSmb()) {
      table.addCell("Windows sync").addBooleanCell(syncSecurityInfo);
    }
    table.addCell("Send email").addBooleanCell(sendEmailOnFinish);

    return table.toString();
  }
}
