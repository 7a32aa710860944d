/*
 * Pairs a message text with a type string and converts both to and from JsonObject through
 * FeMessageConverter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class FeMessage {

    private String message;
    /**
     * type is a plain String, so no set of allowed values is enforced here.
     */
    private String type;

    public FeMessage(String message, String type) {
        this.message = message;
        this.type = type;
    }

    /**
     * A field missing from json, or whose value is not a string, stays null, and toJson then omits
     * it.
     */
    public FeMessage(JsonObject json) {
        FeMessageConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        FeMessageConverter.writeJson(this, json);
        return json;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
