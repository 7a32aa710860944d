package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

/**
 * An amount of ghost space, in bytes, and the moment it is released.
 */
@DataObject(generateConverter = true)
public class GhostSpaceEntry {

    private Instant releaseAt;
    private long value;

    public GhostSpaceEntry(Instant releaseAt, long value) {
        this.releaseAt = releaseAt;
        this.value = value;
    }

    public GhostSpaceEntry(JsonObject json) {
        GhostSpaceEntryConverter.fromEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        GhostSpaceEntryConverter.toJson(this, json);
        return json;
    }

    public Instant getReleaseAt() {
        return releaseAt;
    }

    public void setReleaseAt(Instant releaseAt) {
        this.releaseAt = releaseAt;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
