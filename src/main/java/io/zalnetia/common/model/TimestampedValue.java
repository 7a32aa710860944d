package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

/**
 * One sample of a time series: the moment, its value, and whether the sample is flagged (for
 * example, a point where a change happened).
 */
@DataObject(generateConverter = true)
public class TimestampedValue {

    private Instant timestamp;
    private long value;
    private boolean flagged;

    public TimestampedValue(Instant timestamp, long value, boolean flagged) {
        this.timestamp = timestamp;
        this.value = value;
        this.flagged = flagged;
    }

    public TimestampedValue(JsonObject json) {
        TimestampedValueConverter.fromEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        TimestampedValueConverter.toJson(this, json);
        return json;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Instant timestamp) {
        this.timestamp = timestamp;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
