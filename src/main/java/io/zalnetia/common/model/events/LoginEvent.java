/*
 * Event with no payload beyond its type. The no-argument constructor tags it LOGIN, and JSON
 * conversion goes through LoginEventConverter, which only knows eventType.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class LoginEvent extends ServerEvent{

  public LoginEvent(){
    super(ServerEventType.LOGIN);

  }

  /**
   * The type comes solely from the eventType key. json without it leaves the type null, and json
   * with a different type string yields that type.
   */
  public LoginEvent(JsonObject json){
    super(json);
    LoginEventConverter.readEntries(json,this);
  }

  @Override
  public JsonObject toJson(){
    JsonObject result = new JsonObject();
    LoginEventConverter.writeJson(this, result);
    return result;
  }
}
