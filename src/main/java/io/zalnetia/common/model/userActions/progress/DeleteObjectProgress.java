/*
 * Records the progress of deleting an object: counts of files and folders removed, bytes freed,
 * and an optional error text. DeleteObjectProgressConverter builds it from JSON and writes it
 * back. toString lays the counters out as a label/value text table, with the byte count made
 * readable by ByteSizes.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;

import java.time.Instant;

@DataObject(generateConverter = true, inheritConverter = true)
public class DeleteObjectProgress extends UserActionProgress {
    private long deletedFiles;
    private long deletedFolders;
    private long deletedSize;
    private String error;

    public DeleteObjectProgress(String id, Instant startTime, long deletedFiles, long deletedFolders, long deletedSize, String error) {
        super(FeUserActionProgressType.DELETE_OBJECT, id, startTime);
        this.deletedFiles = deletedFiles;
        this.deletedFolders = deletedFolders;
        this.deletedSize = deletedSize;
        this.error = error;
    }

    /**
     * The base constructor runs first. The converter then sets the three counters and the error
     * from the same JSON, and missing counters stay 0.
     */
    public DeleteObjectProgress(JsonObject json) {
        super(json);
        DeleteObjectProgressConverter.readEntries(json, this);
    }

    @Override
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        DeleteObjectProgressConverter.writeJson(this, obj);
        return obj;
    }

    public long getDeletedFiles() {
        return deletedFiles;
    }

    public void setDeletedFiles(long deletedFiles) {
        this.deletedFiles = deletedFiles;
    }

    public long getDeletedFolders() {
        return deletedFolders;
    }

    public void setDeletedFolders(long deletedFolders) {
        this.deletedFolders = deletedFolders;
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
        // Files and folders are added as raw longs. Only the size is formatted.
        TextTable table = new TextTable(2);
        table.addCell("State").addCell(describeStatus()).endRow();
        table.addCell("Deleted files").addLongCell(deletedFiles);
        table.addCell("Deleted folders").addLongCell(deletedFolders);
        table.addCell("Deleted size").addCell(ByteSizes.formatBytes(deletedSize));
        // The error row is added only when an error text is set.
        if (error != null) {
            table.addCell("Error log").addCell(error);
        }
        return table.toString();
    }
}
