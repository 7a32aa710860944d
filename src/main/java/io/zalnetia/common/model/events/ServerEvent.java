/*
 * Abstract base that holds an event's ServerEventType. Subclasses pass a fixed type to the first
 * constructor, or read it from JSON through their own converter.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public abstract class ServerEvent {

  private ServerEventType type;

  public ServerEvent(ServerEventType type) {

    this.type = type;
  }

  /**
   * Assigns nothing, so the type stays null until a subclass converter reads eventType.
   */
  public ServerEvent(JsonObject json) {

  }



  public JsonObject toJson(){
    return null;
  }


  public ServerEventType getType() {
    return type;
  }

  public void setType(ServerEventType type) {
    this.type = type;
  }




}
