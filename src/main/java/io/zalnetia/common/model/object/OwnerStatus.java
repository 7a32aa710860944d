package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

/**
 * Where a user action (download, rehydrate, delete) on an object stands: the path of the
 * running action that covers it, whether that path is another one than the object's own (an
 * ancestor folder), and when the last such action finished.
 */
@DataObject(generateConverter = true)
public class OwnerStatus {

  private String activeOwnerPath;
  private boolean ownedByOtherPath;
  private Instant lastFinishTime;

  public OwnerStatus(String activeOwnerPath, boolean ownedByOtherPath, Instant lastFinishTime) {
    this.activeOwnerPath = activeOwnerPath;
    this.ownedByOtherPath = ownedByOtherPath;
    this.lastFinishTime = lastFinishTime;
  }

  public OwnerStatus(JsonObject json) {
    OwnerStatusConverter.readEntries(json, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    OwnerStatusConverter.writeJson(this, json);
    return json;
  }

  public String getActiveOwnerPath() {
    return activeOwnerPath;
  }

  public void setActiveOwnerPath(String activeOwnerPath) {
    this.activeOwnerPath = activeOwnerPath;
  }

  public boolean isOwnedByOtherPath() {
    return ownedByOtherPath;
  }

  public void setOwnedByOtherPath(boolean ownedByOtherPath) {
    this.ownedByOtherPath = ownedByOtherPath;
  }

  public Instant getLastFinishTime() {
    return lastFinishTime;
  }

  public void setLastFinishTime(Instant lastFinishTime) {
    this.lastFinishTime = lastFinishTime;
  }
}
