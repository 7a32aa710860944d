/*
 * Base type for progress records of user actions, holding the progress id, type, subject id and
 * start and finish instants that every subclass shares. Subclasses supply the error field, a
 * describe text and their own JSON form, while the base turns the shared state into status text
 * and TextTable rows. describeStatus is the hinge: an unfinished record reports its subclass
 * describe text, and a finished one reports success or error depending on getError.
 */
package io.zalnetia.common.model.userActions.progress;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

@DataObject(generateConverter = true)
public abstract class UserActionProgress {
    private String                 progressId;
    private FeUserActionProgressType     type;
    private String                 id;
    private Instant                startTime;
    private Instant                finishTime;


    protected UserActionProgress(
            FeUserActionProgressType type,
            String id,
            Instant startTime
    ) {

        this.type = type;
        this.id = id;
        this.startTime = startTime;
    }

    /**
     * Reads the shared keys through UserActionProgressConverter; the error key goes to the
     * subclass's setError, which runs before the subclass constructor body.
     */
    public UserActionProgress(JsonObject json) {
        UserActionProgressConverter.readEntries(json, this);
    }

    // Subclasses provide their own serialization
    public JsonObject toJson() {
        return null;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }

    public FeUserActionProgressType getType() {
        return type;
    }

    public void setType(FeUserActionProgressType type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public void setStartTime(Instant startTime) {
        this.startTime = startTime;
    }

    public Instant getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Instant finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * Requires a non-null startTime, since toEpochMilli is called on it directly.
     */
    protected String formatStartTime() {
        return LocalTimeUtil.formatEpochMillis(startTime.toEpochMilli());
    }

    protected String formatFinishTime() {
        return finishTime != null ? LocalTimeUtil.formatEpochMillis(finishTime.toEpochMilli()) : "-";
    }


    public abstract String getError();
    public abstract void setError(String error);
    public abstract String describe();

    /**
     * For example, a finished record with error text gives Finished with error, while an
     * unfinished one with the same error still gives its describe text.
     */
    protected String describeStatus() {
        if (finishTime == null) {
            return describe();
        }
        else {
            if (getError() != null) {
                return "Finished with error";
            }
            else {
                return "Finished with success";
            }
        }
    }

    /**
     * Adds four cells in order: type, id, start time and status; type and startTime must be
     * non-null.
     */
    public void appendBasicInfo(TextTable table) {
        table
                .addCell(type.toString())
                .addCell(id)
                .addCell(formatStartTime())
                .addCell(describeStatus());
    }

    /**
     * Adds six cells: the basic row with the progress id in front and the finish time, shown as a
     * dash when unfinished, after the start time.
     */
    public void appendDetails(TextTable table) {
        table
                .addCell(getProgressId())
                .addCell(type.toString())
                .addCell(id)
                .addCell(formatStartTime())
                .addCell(formatFinishTime())
                .addCell(describeStatus());
    }

}
