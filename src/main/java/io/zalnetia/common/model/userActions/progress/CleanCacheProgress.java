/*
 * Holds the progress of a cache-cleaning user action: a percentage and an optional error text, on
 * top of the shared progress fields. It converts to and from a Vert.x JsonObject through
 * CleanCacheProgressConverter, which reads and writes both these fields and the inherited ones by
 * key.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

@DataObject(generateConverter = true, inheritConverter = true)
public class CleanCacheProgress extends UserActionProgress {
    private double percentage;
    private String error;

    public CleanCacheProgress(String id, Instant startTime, double percentage, String error) {
        super(FeUserActionProgressType.CLEAN_CACHE, id, startTime);
        this.percentage = percentage;
        this.error = error;
    }

    /**
     * The base constructor runs first, then the converter reads every key it knows. An absent key
     * leaves percentage at 0.0 and error at null.
     */
    public CleanCacheProgress(JsonObject json) {
        super(json);
        CleanCacheProgressConverter.readEntries(json, this);
    }

    @Override
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        CleanCacheProgressConverter.writeJson(this, obj);
        return obj;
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

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }
}
