/*
 * Holds client throttling and cache settings and presents them as JSON or as rows of a TextTable.
 * The settings are upload and download throttle schedules and limits, a metadata size limit,
 * several on/off flags and optional block-aggregation tuning. JSON conversion in both directions
 * goes through CacheConfigConverter. toPublicJson starts from the same full JSON and strips the
 * aggregation and cache-folder keys. The three append methods each fill a different section of a
 * text table. Aggregation fields are boxed so that null can mean "not configured", which the
 * display shows as "default".
 */
package io.zalnetia.common.model;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

@DataObject(generateConverter = true)
public class ThrottlingConfig {
  private List<ThrottleSchedule> uploadThrottles;
  private List<ThrottleSchedule> downloadThrottles;

  private long uploadLimit;
  private long downloadLimit;
  private long maxMetadataSize;

  private boolean cacheEncryption;
  private boolean dataPrefetching;

  private boolean systemDebug;
  private boolean s3Debug;

  /**
   * Boxed so it can be null. isAggregateBlocksUploadEnabled treats null as false, while
   * appendAggregationInfo shows null as "default".
   */
  private Boolean aggregateBlocksUploadEnabled;

  private Integer numOfAggregationsInFragment;

  /**
   * appendAggregationInfo prints one row per entry of these maps, in each map's own iteration
   * order.
   */
  private Map<String, Integer> idealAggregationSize;
  private Map<String, Integer> maxAggregableBlockSize;

  private Integer openAggregationTimeMillis;

  private Integer numOfCacheFolderLevels;

  /**
   * Takes primitives for the aggregation values and autoboxes them, so an instance built here
   * never has those fields null; only the JSON constructor or the boxed setters can leave them
   * null. Lists and maps are stored as given, not copied, so later changes to the caller's
   * collections show through.
   */
  public ThrottlingConfig(List<ThrottleSchedule> uploadThrottles, List<ThrottleSchedule> downloadThrottles, long uploadLimit,
                          long downloadLimit, long maxMetadataSize, boolean cacheEncryption, boolean dataPrefetching,
                          boolean systemDebug, boolean s3Debug, boolean aggregateBlocksUploadEnabled,
                          int numOfAggregationsInFragment, Map<String, Integer> idealAggregationSize,
                          Map<String, Integer> maxAggregableBlockSize, int openAggregationTimeMillis, int numOfCacheFolderLevels) {
    this.uploadThrottles = uploadThrottles;
    this.downloadThrottles = downloadThrottles;
    this.uploadLimit = uploadLimit;
    this.downloadLimit = downloadLimit;
    this.maxMetadataSize = maxMetadataSize;
    this.cacheEncryption = cacheEncryption;
    this.dataPrefetching = dataPrefetching;
    this.systemDebug = systemDebug;
    this.s3Debug = s3Debug;
    this.aggregateBlocksUploadEnabled = aggregateBlocksUploadEnabled;
    this.numOfAggregationsInFragment = numOfAggregationsInFragment;
    this.idealAggregationSize = idealAggregationSize;
    this.maxAggregableBlockSize = maxAggregableBlockSize;
    this.openAggregationTimeMillis = openAggregationTimeMillis;
    this.numOfCacheFolderLevels = numOfCacheFolderLevels;
  }

  /**
   * Fields absent from json keep their Java defaults: 0 for the limits, false for the primitive
   * flags, and null for lists, maps and boxed values.
   */
  public ThrottlingConfig(JsonObject json) {
    CacheConfigConverter.readEntries(json, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    CacheConfigConverter.toJson(this, json);

    return json;
  }

  /**
   * Builds the full JSON first and then deletes the listed keys. Any field added to the converter
   * later will therefore appear in the public output unless it is also removed here.
   */
  public JsonObject toPublicJson() {
    JsonObject json = new JsonObject();
    CacheConfigConverter.toJson(this, json);

    json.remove("isAggregateBlocksUploadedEnabled");
    json.remove("numOfAggregationsInFragment");
    json.remove("idealAggregationSize");
    json.remove("maxAggregableBlockSize");
    json.remove("openAggregationTimeMillis");
    json.remove("numOfCacheFolderLevels");

    return json;
  }

  public List<ThrottleSchedule> getUploadThrottles() {
    return uploadThrottles;
  }

  public void setUploadThrottles(List<ThrottleSchedule> uploadThrottles) {
    this.uploadThrottles = uploadThrottles;
  }

  public List<ThrottleSchedule> getDownloadThrottles() {
    return downloadThrottles;
  }

  public void setDownloadThrottles(List<ThrottleSchedule> downloadThrottles) {
    this.downloadThrottles = downloadThrottles;
  }

  public long getUploadLimit() {
    return uploadLimit;
  }

  public void setUploadLimit(long uploadLimit) {
    this.uploadLimit = uploadLimit;
  }

  public long getDownloadLimit() {
    return downloadLimit;
  }

  public void setDownloadLimit(long downloadLimit) {
    this.downloadLimit = downloadLimit;
  }

  public long getMaxMetadataSize() {
    return maxMetadataSize;
  }

  public void setMaxMetadataSize(long maxMetadataSize) {
    this.maxMetadataSize = maxMetadataSize;
  }

  public boolean isCacheEncryption() {
    return cacheEncryption;
  }

  public void setCacheEncryption(boolean cacheEncryption) {
    this.cacheEncryption = cacheEncryption;
  }

  public boolean isDataPrefetching() {
    return dataPrefetching;
  }

  public void setDataPrefetching(boolean dataPrefetching) {
    this.dataPrefetching = dataPrefetching;
  }

  /**
   * Treats an unset (null) value as disabled. The setter takes a primitive, so once it is called
   * the field can no longer become null.
   */
  public boolean isAggregateBlocksUploadEnabled() {
    return Boolean.TRUE.equals(aggregateBlocksUploadEnabled);
  }

  public void setAggregateBlocksUploadEnabled(boolean aggregateBlocksUploadEnabled) {
    this.aggregateBlocksUploadEnabled = aggregateBlocksUploadEnabled;
  }

  public boolean isSystemDebug() {
    return systemDebug;
  }

  public void setSystemDebug(boolean systemDebug) {
    this.systemDebug = systemDebug;
  }

  public boolean isS3Debug() {
    return s3Debug;
  }

  public void setS3Debug(boolean s3Debug) {
    this.s3Debug = s3Debug;
  }

  public Integer getOpenAggregationTimeMillis() {
    return openAggregationTimeMillis;
  }

  /**
   * Unlike the constructor, these boxed setters accept null, which returns the field to the
   * "default" state shown by appendAggregationInfo.
   */
  public void setOpenAggregationTimeMillis(Integer openAggregationTimeMillis) {
    this.openAggregationTimeMillis = openAggregationTimeMillis;
  }

  public Map<String, Integer> getMaxAggregableBlockSize() {
    return maxAggregableBlockSize;
  }

  public void setMaxAggregableBlockSize(Map<String, Integer> maxAggregableBlockSize) {
    this.maxAggregableBlockSize = maxAggregableBlockSize;
  }

  public Map<String, Integer> getIdealAggregationSize() {
    return idealAggregationSize;
  }

  public void setIdealAggregationSize(Map<String, Integer> idealAggregationSize) {
    this.idealAggregationSize = idealAggregationSize;
  }

  public Integer getNumOfAggregationsInFragment() {
    return numOfAggregationsInFragment;
  }

  public void setNumOfAggregationsInFragment(Integer numOfAggregationsInFragment) {
    this.numOfAggregationsInFragment = numOfAggregationsInFragment;
  }

  public Integer getNumOfCacheFolderLevels() {
    return numOfCacheFolderLevels;
  }

  public void setNumOfCacheFolderLevels(Integer numOfCacheFolderLevels) {
    this.numOfCacheFolderLevels = numOfCacheFolderLevels;
  }

  /**
   * Adds label/value cell pairs. Throttling in a direction counts as enabled when its schedule
   * list is non-empty or its limit is non-zero. For example, an empty upload list with uploadLimit
   * 0 shows "disabled", while a null list with uploadLimit 1024 shows "enabled". The null test
   * comes before isEmpty, so a null list does not throw.
   */
  public void appendGeneralInfo(TextTable t) {
    if ((uploadThrottles != null && !uploadThrottles.isEmpty()) || uploadLimit != 0) {
      t.addCell("Upload throttling").addCell("enabled (run 'throttling --show' for more details)");
    } else {
      t.addCell("Upload throttling").addCell("disabled");
    }

    if ((downloadThrottles != null && !downloadThrottles.isEmpty()) || downloadLimit != 0) {
      t.addCell("Download throttling").addCell("enabled (run 'throttling --show' for more details)");
    } else {
      t.addCell("Download throttling").addCell("disabled");
    }

    t.addCell("Maximum metadata size on disk").addCell(ByteSizes.formatBytes(maxMetadataSize));
    t.addCell("Cache encryption").addBooleanCell(cacheEncryption);
    t.addCell("Data prefetching").addBooleanCell(dataPrefetching);

    t.addCell("System debug").addBooleanCell(systemDebug);
    t.addCell("S3 debug").addBooleanCell(s3Debug);
  }

  public void appendAggregationInfo(TextTable t) {
    // Three-way display: null gives "default", and otherwise the unboxed value picks "enabled" or
    // "disabled". The null test comes first, so unboxing never meets null.
    t.addCell("Upload block aggregation").addCell(aggregateBlocksUploadEnabled == null ? "default" : aggregateBlocksUploadEnabled ? "enabled" : "disabled");

    if (numOfAggregationsInFragment == null) {
      t.addCell("Number of aggregations per fragment").addCell("default");
    } else {
      // Appending "" turns the Integer into its decimal text, so 8 becomes "8".
      t.addCell("Number of aggregations per fragment").addCell(numOfAggregationsInFragment + "");
    }

    if (idealAggregationSize != null) {
      // Writes a heading row with an empty value cell, then one row per map entry below it. A null
      // map prints neither, while an empty map prints only the heading.
      t.addCell("Ideal number of blocks per aggregation").addCell("");
      idealAggregationSize.forEach((k, v) -> {
        t.addCell(k).addIntCell(v);
      });
    }

    if (maxAggregableBlockSize != null) {
      t.addCell("Maximum aggregable block size").addCell("");
      maxAggregableBlockSize.forEach((k, v) -> {
        t.addCell(k).addIntCell(v);
      });
    }

    if (openAggregationTimeMillis == null) {
      t.addCell("Upload wait time [millis]").addCell("default");
    } else {
      t.addCell("Upload wait time [millis]").addCell(openAggregationTimeMillis + "");
    }
  }

  public void appendCacheInfo(TextTable t) {
    t.addCell("Number of cache folder levels").addIntCell(numOfCacheFolderLevels);
  }
}
