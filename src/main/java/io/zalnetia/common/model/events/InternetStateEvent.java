/*
 * Event carrying a boolean state, tagged INTERNET_STATE, with JSON conversion delegated to
 * InternetStateEventConverter.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class InternetStateEvent extends ServerEvent{

  /**
   * Primitive, so it is never null: it is false until set, and it is always written to JSON.
   */
  private  boolean state;

  public InternetStateEvent(boolean state){
    super(ServerEventType.INTERNET_STATE);
    this.state = state;
  }

  /**
   * If json has no Boolean under state, the field keeps its default false. The type comes only
   * from eventType.
   */
  public InternetStateEvent(JsonObject json) {
    super(json);
    InternetStateEventConverter.readEntries(json,this);
  }
  @Override
  public JsonObject toJson(){
    JsonObject result = new JsonObject();
    InternetStateEventConverter.writeJson(this, result);
    return result;
  }


  public boolean getState() {
    return state;
  }

  public void setState(boolean state) {
    this.state = state;
  }


}
