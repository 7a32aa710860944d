package io.zalnetia.common.model.object;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.LocalTimeUtil;

import java.time.Instant;

/**
 * One entry of an object listing page: its name and type, its size, the time it was last
 * modified (or deleted, in the trash) and, in the trash, when it expires.
 */
@DataObject
public class FeObject {

  private String name;
  private FeObjectType type;
  private long size;
  private Instant lastTime;
  private Instant expiryTime;

  public FeObject(String name, FeObjectType type, long size, Instant lastTime, Instant expiryTime) {
    this.name = name;
    this.type = type;
    this.size = size;
    this.lastTime = lastTime;
    this.expiryTime = expiryTime;
  }

  public FeObject(JsonObject json) {
    this.name = json.getString("name");
    String typeValue = json.getString("type");
    this.type = typeValue == null ? null : FeObjectType.deserialize(typeValue);
    this.size = json.getLong("size", 0L);
    this.lastTime = json.getInstant("lastTime");
    this.expiryTime = json.getInstant("expiryTime");
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    if (name != null) {
      json.put("name", name);
    }
    if (type != null) {
      json.put("type", FeObjectType.serialize(type));
    }
    json.put("size", size);
    if (lastTime != null) {
      json.put("lastTime", lastTime);
    }
    if (expiryTime != null) {
      json.put("expiryTime", expiryTime);
    }
    return json;
  }

  /**
   * Adds name, size, time, the expiration time when trashed is true, and type. Containers show
   * no size.
   */
  public void appendRow(TextTable table, boolean trashed) {
    table.addCell(name)
        .addCell(type != null && type.isContainer() ? "-" : ByteSizes.formatBytes(size))
        .addCell(lastTime == null ? "-" : LocalTimeUtil.formatEpochMillis(lastTime.toEpochMilli()));
    if (trashed) {
      table.addCell(expiryTime == null ? "-" : LocalTimeUtil.formatEpochMillis(expiryTime.toEpochMilli()));
    }
    table.addCell(type == null ? "-" : type.toString());
  }

  public String getName() {
    return name;
  }

  public FeObjectType getType() {
    return type;
  }

  public long getSize() {
    return size;
  }

  public Instant getLastTime() {
    return lastTime;
  }

  public Instant getExpiryTime() {
    return expiryTime;
  }
}
