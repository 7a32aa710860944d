/*
 * Event carrying a single id string, tagged CACHE_STATE when built directly, and converted to and
 * from JSON through CacheStateEventConverter.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class CacheStateEvent extends ServerEvent{
  private String id;

  public CacheStateEvent(String id){
    super(ServerEventType.CACHE_STATE);
    this.id = id;
  }

  /**
   * super(json) assigns nothing, so the type comes only from an eventType key in json. Without
   * that key the type stays null.
   */
  public CacheStateEvent(JsonObject json) {
    super(json);
    CacheStateEventConverter.readEntries(json,this);
  }

  @Override
  public JsonObject toJson(){
    JsonObject result = new JsonObject();
    CacheStateEventConverter.writeJson(this, result);
    return result;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }


}
