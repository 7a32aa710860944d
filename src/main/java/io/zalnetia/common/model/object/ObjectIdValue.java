/*
 * Holds one object id string and converts it to and from a Vert.x JsonObject through
 * ObjectIdValueConverter, under the key objectId.
 */
package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ObjectIdValue {

    private String objectId;

    public ObjectIdValue(String objectId) {
        this.objectId = objectId;
    }

    /**
     * The id is set only from a string under objectId. Otherwise it stays null.
     */
    public ObjectIdValue(JsonObject jsonMap) {
        ObjectIdValueConverter.fillFromEntries(jsonMap, this);
    }

    public JsonObject toJson() {
        var json = new JsonObject();
        ObjectIdValueConverter.writeJson(this, json);
        return json;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
