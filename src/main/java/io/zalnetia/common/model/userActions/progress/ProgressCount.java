/*
 * Pairs a progress type with a nullable count and converts itself to and from JSON through
 * ProgressCountConverter, whose readEntries fills fields from a JsonObject and whose writeJson
 * writes the non-null fields back.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ProgressCount {
    private FeUserActionProgressType type;
    private Long count;

    public ProgressCount(FeUserActionProgressType type, Long count) {
        this.type = type;
        this.count = count;
    }
    /**
     * A field stays null when its key is absent or holds the wrong JSON type.
     */
    public ProgressCount(JsonObject json) {
        ProgressCountConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        ProgressCountConverter.writeJson(this, json);
        return json;
    }

    public FeUserActionProgressType getType() {
        return type;
    }

    public void setType(FeUserActionProgressType type) {
        this.type = type;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }
}
