/*
 * Tracks a rehydration with an expected completion instant and an error text. It is built either
 * directly, with the type fixed to REHYDRATE_OBJECT, or from JSON. The JSON constructor lets the
 * base class read the shared keys first, then RehydrateObjectProgressConverter reads every key
 * again along with expectedDate. describe and toString turn the state into status text for the
 * user.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.util.TimeUtils;

import java.time.Duration;
import java.time.Instant;

@DataObject(generateConverter = true, inheritConverter = true)
public class RehydrateObjectProgress extends UserActionProgress{
    private Instant expectedDate;
    private String error;


    public RehydrateObjectProgress( String id,  Instant startTime,  Instant expectedDate, String error) {
        super(FeUserActionProgressType.REHYDRATE_OBJECT, id, startTime);
        this.expectedDate = expectedDate;
        this.error = error;
    }

    public RehydrateObjectProgress(JsonObject json) {
        super(json);
        RehydrateObjectProgressConverter.readEntries(json, this);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        RehydrateObjectProgressConverter.writeJson(this, json);
        return json;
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
        if (expectedDate == null)
            return "In progress";
        // Whole minutes left decide the message: 90 seconds ahead gives toMinutes 1 and the
        // time-left text, while 30 seconds ahead, or any past instant, gives 0 or less and the
        // ready-soon text.
        Duration dur = Duration.between(Instant.now(), expectedDate);
        if (dur.toMinutes() > 0) {
            return "About " + TimeUtils.formatDuration(dur) + " left to complete rehydratation";
        }
        return "Your archive file should be ready soon";
    }

    public Instant getExpectedDate() {
        return expectedDate;
    }

    public void setExpectedDate(Instant expectedDate) {
        this.expectedDate = expectedDate;
    }

    @Override
    public String toString() {
        if (getFinishTime() != null)
            return "Your archive file should be ready now";
        else
            return describe();
    }
}
