package io.zalnetia.common.model.privateNode;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

/**
 * A warning raised while checking a private node's configuration: its message and its kind
 * (such as "general").
 */
@DataObject
public class PrivateNodeError {

  private String message;
  private String type;

  public PrivateNodeError(String message, String type) {
    this.message = message;
    this.type = type;
  }

  public PrivateNodeError(JsonObject json) {
    this.message = json.getString("message");
    this.type = json.getString("type");
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    if (message != null) {
      json.put("message", message);
    }
    if (type != null) {
      json.put("type", type);
    }
    return json;
  }

  public String getMessage() {
    return message;
  }

  public String getType() {
    return type;
  }
}
