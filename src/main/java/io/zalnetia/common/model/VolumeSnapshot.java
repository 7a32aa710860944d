/*
 * Describes a snapshot of a volume: its own id, the volume id, when it was created and a rollback
 * instant. JSON conversion goes through VolumeSnapshotConverter, where both instants are ISO-8601
 * UTC strings, and every field is a reference that may be null.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;

@DataObject(generateConverter = true)
public class VolumeSnapshot {
  private String id;
  private String volumeId;
  private Instant createdAt;
  private Instant rollbackDate;

  public VolumeSnapshot(String id, String volumeId, Instant createdAt, Instant rollbackDate) {
    this.id = id;
    this.volumeId = volumeId;
    this.createdAt = createdAt;
    this.rollbackDate = rollbackDate;
  }

  /**
   * Fields missing from the JSON stay null, and an unparsable date string throws.
   */
  public VolumeSnapshot(JsonObject entries) {
    VolumeSnapshotConverter.fromEntries(entries, this);
  }

  public JsonObject toJson() {
    var entries = new JsonObject();
    VolumeSnapshotConverter.toJsonObject(this, entries);
    return entries;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getVolumeId() {
    return volumeId;
  }

  public void setVolumeId(String volumeId) {
    this.volumeId = volumeId;
  }

  public Instant getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Instant createdAt) {
    this.createdAt = createdAt;
  }

  public Instant getRollbackDate() {
    return rollbackDate;
  }

  public void setRollbackDate(Instant rollbackDate) {
    this.rollbackDate = rollbackDate;
  }
}
