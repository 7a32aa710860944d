/*
 * Pairs a volume id with the instant to roll it back to. It converts to and from JSON through
 * VolumeRollbackConverter, where the instant travels as an ISO-8601 UTC string.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

@DataObject(generateConverter = true)
public class VolumeRollback {
  private String volumeId;
  private Instant rollbackDate;

  public VolumeRollback(String volumeId, Instant rollbackDate) {
    this.volumeId = volumeId;
    this.rollbackDate = rollbackDate;
  }

  /**
   * A missing or non-string field stays null, and a date string the converter cannot parse makes
   * it throw.
   */
  public VolumeRollback(JsonObject entries) {
    VolumeRollbackConverter.fromEntries(entries, this);
  }

  public JsonObject toJson() {
    var entries = new JsonObject();
    VolumeRollbackConverter.toJsonObject(this, entries);
    return entries;
  }

  public String getVolumeId() {
    return volumeId;
  }

  public void setVolumeId(String volumeId) {
    this.volumeId = volumeId;
  }

  public Instant getRollbackDate() {
    return rollbackDate;
  }

  public void setRollbackDate(Instant rollbackDate) {
    this.rollbackDate = rollbackDate;
  }

}
