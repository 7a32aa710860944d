/*
 * Represents a server event of type PRIVATE_NODE_WARNING with no data beyond its type, and
 * converts it to and from JSON through PrivateNodeWarningEventConverter.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class PrivateNodeWarningEvent extends ServerEvent {

  public PrivateNodeWarningEvent() {
    super(ServerEventType.PRIVATE_NODE_WARNING);
  }

  /**
   * After the parent constructor runs, the converter applies eventType again if it is a string.
   */
  public PrivateNodeWarningEvent(JsonObject json) {
    super(json);
    PrivateNodeWarningEventConverter.readEntries(json, this);
  }

  @Override
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    PrivateNodeWarningEventConverter.writeJson(this, json);
    return json;
  }
}
