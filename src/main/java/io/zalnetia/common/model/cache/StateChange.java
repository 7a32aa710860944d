/*
 * Carries the state a cache held before a change, converting it to and from JSON as its lower-case
 * string through the generated converter; the previous state may be null, which is written as an
 * absent key.
 */
package io.zalnetia.common.model.cache;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class StateChange {
  private FeCacheState previousState;

  public StateChange(FeCacheState previousState) {
    this.previousState = previousState;
  }

  public StateChange(JsonObject json) {
    StateChangeConverter.fromJson(json, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    StateChangeConverter.toJson(this, json);
    return json;
  }

  public FeCacheState getPreviousState() {
    return previousState;
  }

  public void setPreviousState(FeCacheState previousState) {
    this.previousState = previousState;
  }
}
