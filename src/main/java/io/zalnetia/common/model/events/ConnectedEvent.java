/*
 * Event carrying a clientBus string, tagged CONNECTED, with JSON conversion through
 * ConnectedEventConverter. clientBus has no setter, so only the String constructor assigns it.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class ConnectedEvent extends ServerEvent{

  private String clientBus;

  public ConnectedEvent(String clientBus) {
    super(ServerEventType.CONNECTED);
    this.clientBus = clientBus;
  }

  /**
   * The type is set only from an eventType key in json, since super(json) assigns nothing.
   */
  public ConnectedEvent(JsonObject json) {

    super(json);
    ConnectedEventConverter.readEntries(json,this);
  }

  @Override
  public JsonObject toJson(){
    JsonObject result = new JsonObject();
    ConnectedEventConverter.writeJson(this, result);
    return result;
  }

  public  String getClientBus(){
    return this.clientBus;
  }


}
