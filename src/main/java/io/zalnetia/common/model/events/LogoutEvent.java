/*
 * Event with no payload beyond its type. The no-argument constructor tags it LOGOUT, and JSON
 * conversion goes through LogoutEventConverter, which handles eventType alone.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class LogoutEvent extends ServerEvent{

  public LogoutEvent(){
    super(ServerEventType.LOGOUT);
  }

  /**
   * super(json) assigns nothing, so the type is whatever the eventType key names. It is null if
   * that key is absent or unrecognised.
   */
  public LogoutEvent(JsonObject json){
    super(json);
    LogoutEventConverter.readEntries(json,this);
  }

  @Override
  public JsonObject toJson(){
    JsonObject result = new JsonObject();
    LogoutEventConverter.writeJson(this, result);
    return result;
  }
}
