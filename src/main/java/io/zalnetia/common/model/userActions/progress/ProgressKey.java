/*
 * Identifies a progress by its type and id and round-trips through JSON via ProgressKeyConverter,
 * which sets only the fields whose keys are present with string values.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ProgressKey {
    private FeUserActionProgressType type;
    private String id;

    public ProgressKey(FeUserActionProgressType type, String id) {
        this.type = type;
        this.id = id;
    }
    /**
     * Fields missing from the JSON stay null, so a key read from partial input may have a null
     * type or id.
     */
    public ProgressKey(JsonObject json) {
        ProgressKeyConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        ProgressKeyConverter.writeJson(this, json);
        return json;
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
}
