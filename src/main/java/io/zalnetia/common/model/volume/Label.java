/*
 * Holds a label's id, name and color, and moves them to and from JSON through LabelConverter under
 * the keys "id", "name" and "color".
 */
package io.zalnetia.common.model.volume;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

/**
 * define a label
 */
@DataObject(generateConverter = true)
public class Label {

    private String id;
    private String name;
    private String color;

    public Label(String id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    /**
     * All three fields start as null, and only keys that carry a string value fill them in.
     */
    public Label(JsonObject config) {
        LabelConverter.fromEntries(config, this);
    }

    /**
     * Fields that are null are left out of the result.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        LabelConverter.toJson(this, json);
        return json;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
