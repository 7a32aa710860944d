/*
 * Snapshot of a cache recovery in progress: whether it runs, the cache URL, blocks and bytes
 * recovered, and bytes queued, with JSON conversion through the generated converter. toString
 * prints a two-column table only while running and a fixed sentence otherwise, so the counters are
 * not shown once running is false.
 */
package io.zalnetia.common.model.cache;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

@DataObject(generateConverter = true)
public class RecoveryStatus {
  private boolean running;
  private String cacheUrl;
  private long blocksRecovered;
  private long sizeRecovered;
  /**
   * Bytes placed on a queue during recovery; toString labels this value as size added to upload.
   */
  private long sizeAddedToQueue;

  public RecoveryStatus(boolean running, String cacheUrl, long blocksRecovered, long sizeRecovered, long sizeAddedToQueue) {
    this.running = running;
    this.cacheUrl = cacheUrl;
    this.blocksRecovered = blocksRecovered;
    this.sizeRecovered = sizeRecovered;
    this.sizeAddedToQueue = sizeAddedToQueue;
  }

  /**
   * Fields missing from the JSON keep their defaults: false, null and 0.
   */
  public RecoveryStatus(JsonObject json) {
    RecoveryStatusConverter.fromJson(json, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    RecoveryStatusConverter.toJson(this, json);
    return json;
  }

  public long getBlocksRecovered() {
    return blocksRecovered;
  }

  public void setBlocksRecovered(long blocksRecovered) {
    this.blocksRecovered = blocksRecovered;
  }

  public long getSizeRecovered() {
    return sizeRecovered;
  }

  public void setSizeRecovered(long sizeRecovered) {
    this.sizeRecovered = sizeRecovered;
  }

  public long getSizeAddedToQueue() {
    return sizeAddedToQueue;
  }

  public void setSizeAddedToQueue(long sizeAddedToQueue) {
    this.sizeAddedToQueue = sizeAddedToQueue;
  }

  @Override
  public String toString() {
    if (this.running) {
      TextTable table = new TextTable(2);
      table.addCell("Status").addCell("In progress...");
      table.addCell("Location").addCell(this.cacheUrl);
      table.addCell("Blocks recovered").addLongCell(this.blocksRecovered);
      // Byte counts are rendered by formatBytes, while blocksRecovered above is shown as a raw
      // number through addLongCell.
      table.addCell("Size recovered").addCell(ByteSizes.formatBytes(this.sizeRecovered));
      table.addCell("Size added to upload").addCell(ByteSizes.formatBytes(this.sizeAddedToQueue));
      return table.toString();
    } else {
      return "Cache recovery not running.";
    }
  }

  public boolean isRunning() {
    return running;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  public String getCacheUrl() {
    return cacheUrl;
  }

  public void setCacheUrl(String cacheUrl) {
    this.cacheUrl = cacheUrl;
  }
}
