/*
 * Wraps a set of progress types for JSON transport and hands both directions to
 * ProgressTypeSetConverter.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.Set;

@DataObject(generateConverter = true)
public class ProgressTypeSet {
    private Set<FeUserActionProgressType> types;

    /**
     * Stores the caller's set itself, as setTypes does, so later changes to that set show through
     * this object.
     */
    public ProgressTypeSet(Set<FeUserActionProgressType> types) {
        this.types = types;
    }

    public ProgressTypeSet(JsonObject json) {
        ProgressTypeSetConverter.fromJson(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        ProgressTypeSetConverter.toJson(this, json);
        return json;
    }

    public Set<FeUserActionProgressType> getTypes() {
        return types;
    }

    public void setTypes(Set<FeUserActionProgressType> types) {
        this.types = types;
    }
}
