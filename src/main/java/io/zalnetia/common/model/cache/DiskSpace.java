/*
 * Carries used and free byte counts for a disk, converts them to and from JSON through the
 * generated converter, and renders them as a two-column text table with sizes passed through
 * ByteSizes.formatBytes.
 */
package io.zalnetia.common.model.cache;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

/**
 * Used and free disk space.
 */
@DataObject(generateConverter = true)
public class DiskSpace {
  private long usedSpace;
  private long freeSpace;

  public DiskSpace(long usedSpace, long freeSpace) {
    this.usedSpace = usedSpace;
    this.freeSpace = freeSpace;
  }

  /**
   * Fields absent from the JSON, or not numbers, stay 0, because the converter only sets what it
   * finds.
   */
  public DiskSpace(JsonObject json) {
    DiskSpaceConverter.fromJson(json, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    DiskSpaceConverter.toJson(this, json);
    return json;
  }

  public long getUsedSpace() {
    return usedSpace;
  }

  public void setUsedSpace(long usedSpace) {
    this.usedSpace = usedSpace;
  }

  public long getFreeSpace() {
    return freeSpace;
  }

  public void setFreeSpace(long freeSpace) {
    this.freeSpace = freeSpace;
  }

  @Override
  public String toString() {
    TextTable table = new TextTable(2);
    table.addCell("Used space").addCell(ByteSizes.formatBytes(this.usedSpace));
    table.addCell("Free space").addCell(ByteSizes.formatBytes(this.freeSpace));
    return table.toString();
  }
}
