/*
 * Records the progress of deleting every trash version: how many versions and how many bytes have
 * been removed so far, plus an optional error text. DeleteAllTrashVersionsProgressConverter
 * handles JSON conversion. toString renders the counters as a label/value text table for display,
 * and appendDetails adds one summary row of identity, timing and status to a table supplied by the
 * caller.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;

import java.time.Instant;

@DataObject(generateConverter = true, inheritConverter = true)
public class DeleteAllTrashVersionsProgress extends UserActionProgress {
    private long deletedVersions;
    private long deletedSize;
    private String error;

    public DeleteAllTrashVersionsProgress(String id, Instant startTime, long deletedVersions, long deletedSize, String error) {
        super(FeUserActionProgressType.DELETE_ALL_TRASH_VERSIONS, id, startTime);
        this.deletedVersions = deletedVersions;
        this.deletedSize = deletedSize;
        this.error = error;
    }

    /**
     * Starts from the base fields, then the converter fills the counters and error. Counters
     * missing from the JSON stay 0.
     */
    public DeleteAllTrashVersionsProgress(JsonObject json) {
        super(json);
        DeleteAllTrashVersionsProgressConverter.readEntries(json, this);
    }

    @Override
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        DeleteAllTrashVersionsProgressConverter.writeJson(this, obj);
        return obj;
    }

    public long getDeletedVersions() {
        return deletedVersions;
    }

    public void setDeletedVersions(long deletedVersions) {
        this.deletedVersions = deletedVersions;
    }

    public long getDeletedSize() {
        return deletedSize;
    }

    public void setDeletedSize(long deletedSize) {
        this.deletedSize = deletedSize;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String describe() {
        return "In progress";
    }

    @Override
    public String toString() {
        // Pairs each label with its value. The size is passed through ByteSizes.formatBytes, while
        // the version count goes in as a raw long.
        TextTable table = new TextTable(2);
        table.addCell("State").addCell(describeStatus()).endRow();
        table.addCell("Deleted versions").addLongCell(deletedVersions);
        table.addCell("Deleted size").addCell(ByteSizes.formatBytes(deletedSize));
        // The error row is added only when an error text is set.
        if (error != null) {
            table.addCell("Error log").addCell(error);
        }
        return table.toString();
    }

    @Override
    public void appendDetails(TextTable table) {
        // Adds five cells in a fixed order: progress id, id, start time, finish time, status. That
        // order decides which column each value fills.
        table.addCell(getProgressId())
            .addCell(getId())
            .addCell(formatStartTime())
            .addCell(formatFinishTime())
            .addCell(describeStatus());
    }
}
