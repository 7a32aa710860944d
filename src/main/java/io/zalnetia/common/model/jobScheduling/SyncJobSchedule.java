/*
 * Combines two nested schedules, one for the first copy and one for reconciliation, with a
 * reconcile-on-startup flag, and renders them as label and value cells in a TextTable. Its JSON
 * constructor first applies the flat keys through SyncJobScheduleConverter, then builds each
 * nested schedule from its sub-object according to that object's type string. toJson writes each
 * nested schedule through the child's own toJson, so one-time, recurrent and periodic children
 * survive a round trip.
 */
package io.zalnetia.common.model.jobScheduling;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

@DataObject(generateConverter = true, inheritConverter = true)
public final class SyncJobSchedule extends FeJobSchedule {

    private FeJobSchedule firstCopySchedule;

    private FeJobSchedule reconciliationSchedule;

    /**
     * A Boolean, so a JSON-built object that lacks the isReconcileOnStartup key holds null here;
     * isReconcileOnStartup reports that case as false.
     */
    private Boolean reconcileOnStartup;

    public SyncJobSchedule(FeJobSchedule firstCopySchedule, FeJobSchedule reconciliationSchedule, boolean reconcileOnStartup, boolean enabled) {
        super(FeJobSchedulingType.ACTIVE_SYNC, enabled);
        this.firstCopySchedule = firstCopySchedule;
        this.reconciliationSchedule = reconciliationSchedule;
        this.reconcileOnStartup = reconcileOnStartup;
    }

    /**
     * Constructor from JSON object
     *
     * @param json JSON object
     */
    @SuppressWarnings("MagicConstant")
    public SyncJobSchedule(JsonObject json) {
        super(json);
        // Sets only isEnabled, type and reconcileOnStartup; the nested schedules are JSON objects
        // that readEntries does not handle, so they are built below.
        SyncJobScheduleConverter.readEntries(json, this);

        JsonObject reconciliationJson;
        FeJobSchedulingType type;

        JsonObject firstCopyJson = json.getJsonObject("firstCopySchedule");
        // The child's type picks the subclass, so "recurrent" builds a RecurrentJobSchedule; a
        // missing sub-object, a missing or unknown type, or activeSync leaves firstCopySchedule at
        // its initial null.
        if (firstCopyJson != null && (type = FeJobSchedulingType.fromValue(firstCopyJson.getString("type"))) != null)
            switch (type) {
                case ONE_TIME:
                    firstCopySchedule = new OneTimeJobSchedule(firstCopyJson);
                    break;
                case RECURRENT:
                    firstCopySchedule = new RecurrentJobSchedule(firstCopyJson);
                    break;
                case PERIODIC:
                    firstCopySchedule = new PeriodicJobSchedule(firstCopyJson);
                    break;
            }

        // Applies the same selection to the reconciliation child, reusing the type variable.
        if ((reconciliationJson = json.getJsonObject("reconciliationSchedule")) != null && (type = FeJobSchedulingType.fromValue(reconciliationJson.getString("type"))) != null)
            switch (type) {
                case ONE_TIME:
                    reconciliationSchedule = new OneTimeJobSchedule(reconciliationJson);
                    break;
                case RECURRENT:
                    reconciliationSchedule = new RecurrentJobSchedule(reconciliationJson);
                    break;
                case PERIODIC:
                    reconciliationSchedule = new PeriodicJobSchedule(reconciliationJson);
                    break;
            }
    }

    @Override
    public JsonObject toJson() {
        var ret = new JsonObject();
        SyncJobScheduleConverter.writeJson(this, ret);
        return ret;
    }

    public FeJobSchedule getFirstCopySchedule() {
        return firstCopySchedule;
    }

    public void setFirstCopySchedule(FeJobSchedule firstCopySchedule) {
        this.firstCopySchedule = firstCopySchedule;
    }

    public FeJobSchedule getReconciliationSchedule() {
        return reconciliationSchedule;
    }

    public void setReconciliationSchedule(FeJobSchedule reconciliationSchedule) {
        this.reconciliationSchedule = reconciliationSchedule;
    }

    public boolean isReconcileOnStartup() {
        return Boolean.TRUE.equals(reconcileOnStartup);
    }

    public void setReconcileOnStartup(boolean reconcileOnStartup) {
        this.reconcileOnStartup = reconcileOnStartup;
    }

    @JsonIgnore
    public void describeReconciliation(TextTable table) {
        // Here enablement means that a reconciliation schedule is present; that schedule's own
        // enabled flag is not consulted.
        boolean reconciliationEnabled = reconciliationSchedule != null;
        table.addCell("Reconciliation schedule enabled").addBooleanCell(reconciliationEnabled);
        if (reconciliationEnabled) {
            switch (reconciliationSchedule) {
                case OneTimeJobSchedule s -> {
                    // A null runAt is shown as "now"; otherwise the instant's epoch milliseconds
                    // go to LocalTimeUtil for formatting.
                    String at = s.getRunAt() == null ? "now" : LocalTimeUtil.formatEpochMillis(s.getRunAt().toEpochMilli());
                    table.addCell("Reconcile at").addCell(at);
                }
                case RecurrentJobSchedule s -> {
                    table.addCell("Reconcile on").addCell(s.formatWeekDays());
                    table.addCell("Reconciliation time").addCell(s.formatRunTime());
                }
                case PeriodicJobSchedule s -> {
                    table.addCell("Reconcile on").addCell(s.formatWeekDays());

                    // Frequency is treated as seconds and truncated to whole hours, so 7200 shows
                    // 2, 5400 shows 1 and anything under 3600 shows 0.
                    long intervalHours = TimeUnit.SECONDS.toHours(s.getFrequency());
                    table.addCell("Interval (hours)").addLongCell(intervalHours);
                    table.addCell("From").addCell(s.getFromTime());
                    table.addCell("To").addCell(s.getToTime());
                }
                // Reached for a nested SyncJobSchedule, which has no reconciliation display.
                default -> throw new RuntimeException();
            }
        }
    }

    /**
     * Once the copy has run, only its time is shown. Otherwise the first-copy schedule must be
     * one-time, or this throws.
     */
    public void describeInitialCopy(TextTable table, Instant initialCopyLastRun) {
        // A recorded last run takes precedence, so the first-copy schedule is neither inspected
        // nor checked.
        if (initialCopyLastRun != null) {
            table.addCell("Initial copy ran at").addCell(LocalTimeUtil.formatEpochMillis(initialCopyLastRun.toEpochMilli()));
        } else {
            boolean initialCopyEnabled = firstCopySchedule != null;
            table.addCell("Initial copy schedule enabled").addBooleanCell(initialCopyEnabled);
            if (initialCopyEnabled) {
                if (!(firstCopySchedule instanceof OneTimeJobSchedule s)) throw new RuntimeException();

                // With no runAt the row reads "Initial copy will run" and "now"; with a runAt it
                // reads "Initial copy will run at" followed by the formatted time.
                boolean now = s.getRunAt() == null;
                String suffix = now ? "" : " at";
                String at = now ? "now" : LocalTimeUtil.formatEpochMillis(s.getRunAt().toEpochMilli());

                table.addCell("Initial copy will run" + suffix).addCell(at);
            }
        }
    }
}
