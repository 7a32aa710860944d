/*
 * Reports progress as a count of work done against a maximum, both longs, under an event type
 * chosen by the caller. It converts to and from JSON through WorkProgressEventConverter.
 */
package io.zalnetia.common.model.events;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true, inheritConverter = true)
public class WorkProgressEvent extends ServerEvent {

  private long workDone;
  private long max;

  public WorkProgressEvent(long workDone, long max, ServerEventType type) {
    super(type);
    this.workDone = workDone;
    this.max = max;
  }

  /**
   * Both counts start at 0, so a key missing from the JSON leaves its count at 0.
   */
  public WorkProgressEvent(JsonObject json) {
    super(json);
    WorkProgressEventConverter.readEntries(json, this);
  }

  @Override
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    WorkProgressEventConverter.writeJson(this, json);
    return json;
  }

  public long getWorkDone() {
    return this.workDone;
  }

  public void setWorkDone(long workDone) {
    this.workDone = workDone;
  }

  public long getMax() {
    return this.max;
  }

  public void setMax(long max) {
    this.max = max;
  }
  
}
