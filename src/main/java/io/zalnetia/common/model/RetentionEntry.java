/*
 * Pairs an epoch-millisecond timestamp with a whole number of retention days as a Vert.x data
 * object, converted to and from JSON by RetentionEntryConverter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class RetentionEntry {

    private long effectiveTimestamp;

    private int retentionDays;

    public RetentionEntry(long effectiveTimestamp, int retentionDays) {
        this.effectiveTimestamp = effectiveTimestamp;
        this.retentionDays = retentionDays;
    }

    /**
     * Missing or non-numeric keys leave both the timestamp and the day count at 0.
     */
    public RetentionEntry(JsonObject json) {
        RetentionEntryConverter.fromEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        RetentionEntryConverter.toJson(this, json);
        return json;
    }

    public long getEffectiveTimestamp() {
        return effectiveTimestamp;
    }

    public void setEffectiveTimestamp(long effectiveTimestamp) {
        this.effectiveTimestamp = effectiveTimestamp;
    }

    public int getRetentionDays() {
        return retentionDays;
    }

    public void setRetentionDays(int retentionDays) {
        this.retentionDays = retentionDays;
    }
}
