/*
 * Wraps a single url string as a Vert.x data object, mapped to and from JSON by
 * UrlConfigConverter. The field stays null when the key is missing or not a string.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class UrlConfig {

    private String url;

    public UrlConfig(String url) {
        this.url = url;
    }

    public UrlConfig(JsonObject json) {
        UrlConfigConverter.fromEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject  json = new JsonObject();
        UrlConfigConverter.toJson(this, json);
        return json;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
