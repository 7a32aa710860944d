/*
 * Wraps an object id string as a Vert.x data object, and ObjectRefConverter handles its JSON
 * conversion.
 */
package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ObjectRef {

    private String objectId;

    public ObjectRef(String objectId) {
        this.objectId = objectId;
    }

    public ObjectRef(JsonObject jsonObject) {
        ObjectRefConverter.readEntries(jsonObject, this);
    }

    /**
     * Named toJsonObject, not toJson like the sibling model classes, and this class has no toJson
     * method.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        ObjectRefConverter.writeJson(this, jsonObject);
        return jsonObject;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
