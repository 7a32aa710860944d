package io.zalnetia.common.model.cache;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

/**
 * A cache recovery report, describing a past recovery operation.
 */
@DataObject(generateConverter = true)
public class RecoveryReport {
  /**
   * The URL of the cache for which recovery took place.
   */
  private String cacheUrl;
  /**
   * The number of blocks recovered.
   */
  private long blocksRecovered;
  /**
   * The total size of the recovered blocks.
   */
  private long sizeRecovered;
  /**
   * When the recovery started.
   */
  private long recoveryStartDate;
  /**
   * When the recovery finished.
   */
  private long recoveryEndDate;
  /**
   * Whether the recovery was aborted.
   */
  private boolean wasAborted;
  /**
   * The path of the error report file, if some error occurred during the recovery
   * process.
   */
  private String errorReportFile;

  /**
   * Initialize the recovery report.
   *
   * @param cacheUrl       The cache URL for which recovery took place.
   * @param blocksRecovered The number of blocks recovered.
   * @param sizeRecovered   The total size of the recovered blocks.
   * @param recoveryStartDate When the recovery started.
   * @param recoveryEndDate   When the recovery finished.
   * @param wasAborted        Whether the recovery was aborted.
   */
  public RecoveryReport(String cacheUrl, long blocksRecovered, long sizeRecovered, long recoveryStartDate, long recoveryEndDate, boolean wasAborted, String errorReportFile) {
    this.cacheUrl = cacheUrl;
    this.blocksRecovered = blocksRecovered;
    this.sizeRecovered = sizeRecovered;
    this.recoveryStartDate = recoveryStartDate;
    this.recoveryEndDate = recoveryEndDate;
    this.wasAborted = wasAborted;
    this.errorReportFile = errorReportFile;
  }

  /**
   * Keys that are missing or of the wrong type leave the defaults: null strings, zero numbers and
   * false for wasAborted.
   */
  public RecoveryReport(JsonObject json) {
    RecoveryReportConverter.fromJson(json, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    RecoveryReportConverter.toJson(this, json);
    return json;
  }

  /**
   * The cache URL.
   *
   * @return the URL
   */
  public String getCacheUrl() {
    return cacheUrl;
  }

  public void setCacheUrl(String cacheUrl) {
    this.cacheUrl = cacheUrl;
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

  public long getRecoveryStartDate() {
    return recoveryStartDate;
  }

  public void setRecoveryStartDate(long recoveryStartDate) {
    this.recoveryStartDate = recoveryStartDate;
  }

  public long getRecoveryEndDate() {
    return recoveryEndDate;
  }

  public void setRecoveryEndDate(long recoveryEndDate) {
    this.recoveryEndDate = recoveryEndDate;
  }

  public boolean isWasAborted() {
    return wasAborted;
  }

  public void setWasAborted(boolean wasAborted) {
    this.wasAborted = wasAborted;
  }

  public String getErrorReportFile() {
    return errorReportFile;
  }

  public void setErrorReportFile(String errorReportFile) {
    this.errorReportFile = errorReportFile;
  }

  public void describe(TextTable t) {
    // The error report file takes precedence over the abort flag. An aborted run that produced an
    // error report still shows "Has errors"; otherwise the status is "Aborted" or "Completed".
    String status = (this.getErrorReportFile() != null) ? "Has errors" : null;
    if (status == null) {
      if (this.isWasAborted()) {
        status = "Aborted";
      } else {
        status = "Completed";
      }
    }
    // Appends seven cells in a fixed order: URL, blocks, size, start, end, status, error file. A
    // null error file becomes an empty cell so the row keeps its width. Both dates are passed as
    // raw long timestamps to the formatter.
    t.addCell(this.getCacheUrl())
        .addLongCell(this.getBlocksRecovered())
        .addCell(ByteSizes.formatBytes(this.getSizeRecovered()))
        .addCell(LocalTimeUtil.formatTimestamp(this.getRecoveryStartDate()))
        .addCell(LocalTimeUtil.formatTimestamp(this.getRecoveryEndDate()))
        .addCell(status)
        .addCell((this.errorReportFile == null) ? "" : this.errorReportFile);
  }
}
