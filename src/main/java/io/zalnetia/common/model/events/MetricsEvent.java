/*
 * Event tagged METRICS that carries eight lists of TimestampedValue, one for each share status
 * named by its fields. The list constructor stores the given references as they are, and both JSON
 * paths go through ServerStatsEventConverter. The getters return the stored lists themselves, so a
 * caller that changes a returned list changes the event.
 */
package io.zalnetia.common.model.events;

import io.zalnetia.common.model.TimestampedValue;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true, inheritConverter = true)
public class MetricsEvent extends ServerEvent{


  /**
   * Any of these lists may be null. None is created or checked here, so a null argument stays null
   * until its setter is called.
   */
  private List<TimestampedValue> mountedShares;
  private List<TimestampedValue> unmountedShares;
  private List<TimestampedValue> pendingShares;
  private List<TimestampedValue> failedShares;
  private List<TimestampedValue> syncingShares;
  private List<TimestampedValue> idleShares;
  private List<TimestampedValue> readyShares;
  private List<TimestampedValue> errorShares;

  /**
   * Arguments are assigned strictly by position. Since all eight share one type, swapping two at a
   * call site still compiles and silently mislabels the series.
   */
  public MetricsEvent(
    List<TimestampedValue> mountedShares,
    List<TimestampedValue> unmountedShares,
    List<TimestampedValue> pendingShares,
    List<TimestampedValue> failedShares,
    List<TimestampedValue> syncingShares,
    List<TimestampedValue> idleShares,
    List<TimestampedValue> readyShares,
    List<TimestampedValue> errorShares){
    super(ServerEventType.METRICS);
    this.mountedShares = mountedShares;
    this.unmountedShares = unmountedShares;
    this.pendingShares = pendingShares;
    this.failedShares = failedShares;
    this.syncingShares = syncingShares;
    this.idleShares = idleShares;
    this.readyShares = readyShares;
    this.errorShares = errorShares;
  }

  /**
   * super(json) assigns nothing. json and this event are then passed to
   * ServerStatsEventConverter.readEntries.
   */
  public MetricsEvent(JsonObject json){
    super(json);
    ServerStatsEventConverter.readEntries(json,this);
  }

  /**
   * Builds a fresh JsonObject and passes it with this event to ServerStatsEventConverter.writeJson
   * before returning it.
   */
  @Override
  public JsonObject toJson(){
    JsonObject result = new JsonObject();
    ServerStatsEventConverter.writeJson(this, result);
    return result;
  }


  public List<TimestampedValue> getMountedShares() {
    return mountedShares;
  }

  /**
   * Replaces the reference only. The previous list is neither copied nor cleared.
   */
  public void setMountedShares(List<TimestampedValue> mountedShares) {
    this.mountedShares = mountedShares;
  }

  public List<TimestampedValue> getUnmountedShares() {
    return unmountedShares;
  }

  public void setUnmountedShares(List<TimestampedValue> unmountedShares) {
    this.unmountedShares = unmountedShares;
  }

  public List<TimestampedValue> getPendingShares() {
    return pendingShares;
  }

  public void setPendingShares(List<TimestampedValue> pendingShares) {
    this.pendingShares = pendingShares;
  }

  public List<TimestampedValue> getFailedShares() {
    return failedShares;
  }

  public void setFailedShares(List<TimestampedValue> failedShares) {
    this.failedShares = failedShares;
  }

  public List<TimestampedValue> getSyncingShares() {
    return syncingShares;
  }

  public void setSyncingShares(List<TimestampedValue> syncingShares) {
    this.syncingShares = syncingShares;
  }

  public List<TimestampedValue> getIdleShares() {
    return idleShares;
  }

  public void setIdleShares(List<TimestampedValue> idleShares) {
    this.idleShares = idleShares;
  }

  public List<TimestampedValue> getReadyShares() {
    return readyShares;
  }

  public void setReadyShares(List<TimestampedValue> readyShares) {
    this.readyShares = readyShares;
  }

  public List<TimestampedValue> getErrorShares() {
    return errorShares;
  }

  public void setErrorShares(List<TimestampedValue> errorShares) {
    this.errorShares = errorShares;
  }

}
