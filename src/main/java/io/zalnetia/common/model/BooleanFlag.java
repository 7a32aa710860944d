/*
 * Holds one mutable boolean as a Vert.x data object, and hands both reading it from JSON and
 * writing it to JSON to static methods on StatusConverter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class BooleanFlag {

    private boolean flag;

    public BooleanFlag(boolean flag){
        this.flag = flag;
    }
    /**
     * The field starts false and changes only if StatusConverter.readEntries sets it.
     */
    public BooleanFlag(JsonObject json) {
        StatusConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        StatusConverter.writeJson(this, json);
        return json;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
