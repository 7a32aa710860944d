/*
 * Represents a server event of type UNLOCK that carries nothing but its type, converted to and
 * from JSON through UnlockEventConverter.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class UnlockEvent extends ServerEvent {

  public UnlockEvent() {
    super(ServerEventType.UNLOCK);
  }

  public UnlockEvent(JsonObject json) {
    super(json);
    UnlockEventConverter.readEntries(json, this);
  }

  @Override
  public JsonObject toJson() {
    // The converter writes only eventType, so the result has at most that one entry.
    JsonObject json = new JsonObject();
    UnlockEventConverter.writeJson(this, json);
    return json;
  }
}
