/*
 * Wraps a single string value as a Vert.x data object and converts it to and from JSON through
 * ObjectHandleConverter.
 */
package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ObjectHandle {

  private String value;

  public ObjectHandle(String value) {
    this.value = value;
  }

  public ObjectHandle(JsonObject json) {
    // Starts with value null and relies on ObjectHandleConverter.readEntries to fill it from the
    // JSON.
    ObjectHandleConverter.readEntries(json, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    ObjectHandleConverter.writeJson(this, json);
    return json;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
