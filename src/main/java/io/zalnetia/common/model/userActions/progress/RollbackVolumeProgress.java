/*
 * Records the state of a volume rollback: the target volume, the instant it is rolled back to, the
 * file counts it affects and an error text. It is built either directly, with the type fixed to
 * ROLLBACK_VOLUME, or from JSON, where the base constructor reads the shared keys and
 * RollbackVolumeProgressConverter then reads all keys again. appendRollbackDetails renders one
 * summary row into a TextTable, while toString builds a separate table of counters.
 */
package io.zalnetia.common.model.userActions.progress;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

@DataObject(generateConverter = true, inheritConverter = true)
public class RollbackVolumeProgress extends UserActionProgress {
    private String email;
    private String volumeName;
    private Instant rollbackDate;
    /**
     * The four counters are primitives, so they default to zero rather than null when absent from
     * the JSON.
     */
    private long   filesFromTrash;
    private long   filesToTrash;
    private long   filesMoved;
    private long   restoredVersions;
    private String error;


    public RollbackVolumeProgress(String id, Instant startTime, String email, String volumeName,
                                  Instant rollbackDate, long filesFromTrash,
                                  long filesToTrash, long filesMoved, long restoredVersions, String error) {
        super(FeUserActionProgressType.ROLLBACK_VOLUME, id, startTime);
        this.email = email;
        this.volumeName = volumeName;
        this.rollbackDate = rollbackDate;
        this.filesFromTrash = filesFromTrash;
        this.filesToTrash = filesToTrash;
        this.filesMoved = filesMoved;
        this.restoredVersions = restoredVersions;
        this.error = error;
    }

    /**
     * Unlike the direct constructor, this one takes the type from the JSON type key.
     */
    public RollbackVolumeProgress(JsonObject json) {
        super(json);
        RollbackVolumeProgressConverter.readEntries(json, this);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        RollbackVolumeProgressConverter.writeJson(this, json);
        return json;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public Instant getRollbackDate() {
        return rollbackDate;
    }

    public void setRollbackDate(Instant rollbackDate) {
        this.rollbackDate = rollbackDate;
    }

    public long getFilesFromTrash() {
        return filesFromTrash;
    }

    public void setFilesFromTrash(long filesFromTrash) {
        this.filesFromTrash = filesFromTrash;
    }

    public long getFilesToTrash() {
        return filesToTrash;
    }

    public void setFilesToTrash(long filesToTrash) {
        this.filesToTrash = filesToTrash;
    }

    public long getFilesMoved() {
        return filesMoved;
    }

    public void setFilesMoved(long filesMoved) {
        this.filesMoved = filesMoved;
    }

    public long getRestoredVersions() {
        return restoredVersions;
    }

    public void setRestoredVersions(long filesRestoredVersions) {
        this.restoredVersions = filesRestoredVersions;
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
        // describeStatus uses this text only for unfinished rollbacks; once finishTime is set, the
        // status comes from the error check instead.
        return "In progress";
    }

    /**
     * Adds six cells: id, start time, finish time or a dash, volume name, rollback date and
     * status. Start time and rollback date must be non-null, since toEpochMilli is called on them
     * directly.
     */
    public void appendRollbackDetails(TextTable table) {
        table.addCell(getId());
        table.addCell(LocalTimeUtil.formatEpochMillis(getStartTime().toEpochMilli()));
        table.addCell(formatFinishTime());
        table.addCell(volumeName);
        table.addCell(LocalTimeUtil.formatEpochMillis(rollbackDate.toEpochMilli()));
        table.addCell(describeStatus());
    }

    @Override
    public String toString() {
        // Label and value cells are added in pairs, one pair per counter; the error row is added
        // only when an error text is set.
        TextTable table = new TextTable(2);
        table.addCell("Files restored from trash").addLongCell(filesFromTrash);
        table.addCell("Files sent to trash").addLongCell(filesToTrash);
        table.addCell("Restored file versions").addLongCell(restoredVersions);
        table.addCell("Moved files or folders").addLongCell(filesMoved);
        if (error != null) {
            table.addCell("Error log").addCell(error);
        }
        return table.toString();
    }
}
