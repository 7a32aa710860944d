/*
 * Wraps one string value as a Vert.x data object, and hands JSON reading and writing to static
 * methods on EmailPasswordHashConverter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ValueHolder {

    private String value;

    public ValueHolder(String value){
        this.value = value;
    }

    /**
     * value starts null and changes only if EmailPasswordHashConverter.fromEntries sets it.
     */
    public ValueHolder(JsonObject json){
        EmailPasswordHashConverter.fromEntries(json, this);
    }

    public JsonObject toJson(){
        JsonObject json = new JsonObject();
        EmailPasswordHashConverter.writeToJson(this, json);
        return json;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
