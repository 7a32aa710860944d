/*
 * Event with no payload beyond its type. The no-argument constructor tags it LOCK, and JSON
 * conversion uses LockEventConverter, which handles only eventType.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class LockEvent extends ServerEvent{

  public LockEvent()
  {
    super(ServerEventType.LOCK);
  }

  /**
   * The type is restored from the eventType key, not forced to LOCK. So json carrying another type
   * string yields that type.
   */
  public LockEvent(JsonObject json){
    super(json);
    LockEventConverter.readEntries(json,this);
  }

  @Override
  public JsonObject toJson(){
    JsonObject result = new JsonObject();
    LockEventConverter.writeJson(this, result);
    return result;
  }
}
