/*
 * Carries the counters of one job run: done and total pairs for copies, creations, deletions,
 * actions, size and renames, plus error and pending-event counts and two log-availability flags.
 * The JSON constructor and toJson delegate to FeJobRunDetailsConverter. toReport renders a subset
 * of the counters as a text table whose shape depends on the run type.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class FeJobRunDetails {

    /**
     * All counters are primitive longs, so a field never set, including one missing from JSON,
     * reads as 0, and each flag reads as false.
     */
    private long doneCopies;
    private long totalCopies;
    private long doneCreations;
    private long totalCreations;
    private long doneDeletions;
    private long totalDeletions;
    private long doneActions;
    private long totalActions;
    /**
     * toReport formats doneSize and totalSize with ByteSizes.formatBytes rather than printing them
     * as plain numbers.
     */
    private long doneSize;
    private long totalSize;
    private long errors;
    private boolean successLogAvailable;
    private boolean errorLogAvailable;
    private long doneRenames;
    private long totalRenames;
    /**
     * pendingEvents appears only in the report for ACTIVE_SYNC and ACTIVE_INITIAL runs.
     */
    private long pendingEvents;

    /**
     * Arguments come as done and total pairs that are all long, so swapping two of them still
     * compiles; keep the order exact when adding a field.
     */
    public FeJobRunDetails(long doneCopies, long totalCopies, long doneCreations, long totalCreations,
            long doneDeletions, long totalDeletions, long doneActions, long totalActions,
            long doneSize, long totalSize, long errors, boolean successLogAvailable, boolean errorLogAvailable,
            long doneRenames, long totalRenames, long pendingEvents) {
        this.doneCopies = doneCopies;
        this.totalCopies = totalCopies;
        this.doneCreations = doneCreations;
        this.totalCreations = totalCreations;
        this.doneDeletions = doneDeletions;
        this.totalDeletions = totalDeletions;
        this.doneActions = doneActions;
        this.totalActions = totalActions;
        this.doneSize = doneSize;
        this.totalSize = totalSize;
        this.errors = errors;
        this.successLogAvailable = successLogAvailable;
        this.errorLogAvailable = errorLogAvailable;
        this.doneRenames = doneRenames;
        this.totalRenames = totalRenames;
        this.pendingEvents = pendingEvents;
    }

    /**
     * Starts from all-zero counters and false flags, then overwrites only the keys present in
     * object whose values have a matching type.
     */
    public FeJobRunDetails(JsonObject object) {
        FeJobRunDetailsConverter.readEntries(object, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        FeJobRunDetailsConverter.writeJson(this, json);
        return json;
    }

    public long getDoneCopies() {
        return doneCopies;
    }

    public void setDoneCopies(long doneCopies) {
        this.doneCopies = doneCopies;
    }

    public long getTotalCopies() {
        return totalCopies;
    }

    public void setTotalCopies(long totalCopies) {
        this.totalCopies = totalCopies;
    }

    public long getDoneCreations() {
        return doneCreations;
    }

    public void setDoneCreations(long doneCreations) {
        this.doneCreations = doneCreations;
    }

    public long getTotalCreations() {
        return totalCreations;
    }

    public void setTotalCreations(long totalCreations) {
        this.totalCreations = totalCreations;
    }

    public long getDoneDeletions() {
        return doneDeletions;
    }

    public void setDoneDeletions(long doneDeletions) {
        this.doneDeletions = doneDeletions;
    }

    public long getTotalDeletions() {
        return totalDeletions;
    }

    public void setTotalDeletions(long totalDeletions) {
        this.totalDeletions = totalDeletions;
    }

    public long getDoneActions() {
        return doneActions;
    }

    public void setDoneActions(long doneActions) {
        this.doneActions = doneActions;
    }

    public long getTotalActions() {
        return totalActions;
    }

    public void setTotalActions(long totalActions) {
        this.totalActions = totalActions;
    }

    public long getDoneSize() {
        return doneSize;
    }

    public void setDoneSize(long doneSize) {
        this.doneSize = doneSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getErrors() {
        return errors;
    }

    public void setErrors(long errors) {
        this.errors = errors;
    }

    public boolean isSuccessLogAvailable() {
        return successLogAvailable;
    }

    public void setSuccessLogAvailable(boolean successLogAvailable) {
        this.successLogAvailable = successLogAvailable;
    }

    public boolean isErrorLogAvailable() {
        return errorLogAvailable;
    }

    public void setErrorLogAvailable(boolean errorLogAvailable) {
        this.errorLogAvailable = errorLogAvailable;
    }

    public long getDoneRenames() {
        return doneRenames;
    }

    public void setDoneRenames(long doneRenames) {
        this.doneRenames = doneRenames;
    }

    public long getTotalRenames() {
        return totalRenames;
    }

    public void setTotalRenames(long totalRenames) {
        this.totalRenames = totalRenames;
    }

    public long getPendingEvents() {
        return pendingEvents;
    }

    public void setPendingEvents(long pendingEvents) {
        this.pendingEvents = pendingEvents;
    }

    /**
     * Chooses the layout by run type. ACTIVE_SYNC and ACTIVE_INITIAL get two columns, Action and
     * Done, with rows for creations, copies, deletions, size and pending events. Any other type
     * gets three columns, adding Total, and drops pending events. Renames, actions, errors and the
     * log flags are never shown. For example, a non-active run with doneCopies 3 and totalCopies
     * 10 yields a Copies row reading 3 then 10.
     */
    public String toReport(FeJobRunType runType) {
        TextTable table;
        // runType is compared with ==, so a null runType falls through to the three-column branch
        // without an exception.
        if (runType == FeJobRunType.ACTIVE_SYNC || runType == FeJobRunType.ACTIVE_INITIAL) {
            table = new TextTable(2);
            table.addCell("Action").addCell("Done").endRow();
            table.addCell("Creations").addLongCell(doneCreations);
            table.addCell("Copies").addLongCell(doneCopies);
            table.addCell("Deletions").addLongCell(doneDeletions);
            // The Size row uses addCell with formatted text, while the count rows use addLongCell
            // with the raw value.
            table.addCell("Size").addCell(ByteSizes.formatBytes(doneSize));
            table.addCell("Pending events").addLongCell(pendingEvents);
        } else {
            table = new TextTable(3);
            table.addCell("Action").addCell("Done").addCell("Total").endRow();
            table.addCell("Creations").addLongCell(doneCreations).addLongCell(totalCreations);
            table.addCell("Copies").addLongCell(doneCopies).addLongCell(totalCopies);
            table.addCell("Deletions").addLongCell(doneDeletions).addLongCell(totalDeletions);
            table.addCell("Size").addCell(ByteSizes.formatBytes(doneSize)).addCell(ByteSizes.formatBytes(totalSize));
        }
        return table.toString();
    }

}
