/*
 * Wraps a single string value as a Vert.x data object, and ObjectReferenceConverter reads and
 * writes its JSON form.
 */
package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class ObjectReference {

  private String value;

  public ObjectReference(String value) {
    this.value = value;
  }

  /**
   * value starts null and is filled only by ObjectReferenceConverter.readEntries.
   */
  public ObjectReference(JsonObject json) {
    ObjectReferenceConverter.readEntries(json, this);
  }

  /**
   * Builds a new JsonObject on each call, so callers get a separate object every time.
   */
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    ObjectReferenceConverter.writeToJson(this, json);
    return json;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
