/*
 * Holds cache and throttling settings as nullable boxed values, where null means the setting was
 * not given. The JSON constructor and toJson delegate to CacheSettingsConverter, which reads only
 * keys it recognises and writes only non-null fields. As a result, an object built from partial
 * JSON serializes back to the same subset of keys. The other constructors each fill one group of
 * settings (schedules, default limits, storage and debug flags, or block aggregation) and leave
 * the rest null. toJson on such an object therefore carries only that group's keys.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

/**
 * Marks this class as a Vert.x data object whose JSON form goes through CacheSettingsConverter. In
 * that form the Boolean fields appear under keys with an is prefix, such as
 * isCacheEncryptionEnabled.
 */
@DataObject(generateConverter = true)
public class CacheSettings {


  /**
   * The constructors and setters store the caller's list reference as is, so later changes to that
   * list show through this object.
   */
  private List<ThrottleSchedule> uploadThrottlingSchedule;
  private List<ThrottleSchedule> downloadThrottlingSchedule;
  /**
   * Boxed so that null can mean unset; CacheSettingsConverter.toMap leaves null fields out of the
   * JSON.
   */
  private Long defaultUploadThrottling;
  private Long defaultDownloadThrottling;
  private Long maxDBTotalSize;
  private Boolean cacheEncryptionEnabled;
  private Boolean dataPrefetchingEnabled;
  private Boolean systemDebugEnabled;
  /**
   * Set only by the six-argument constructor, its setter or JSON; every other constructor leaves
   * it at its default null.
   */
  private Long maxLatenciesLogSize;
  private Boolean s3DebugEnabled;
  private Boolean aggregateBlocksUploadedEnabled;
  private Integer numOfAggregationsInFragment;
  /**
   * Kept as a string, and the converter takes it from JSON only when the value is a JSON string,
   * so a numeric value is ignored on read.
   */
  private String minimumRetentionTime;
  /**
   * A single Integer here, unlike the name-to-size map that CacheConfigConverter builds under the
   * same JSON key.
   */
  private Integer idealAggregationSize;
  private Integer maxAggregableBlockSize;
  /**
   * Serialized under the key openAggregationWaitTimeMillis.
   */
  private Integer openAggregationWaitTimeMillis;
  private Integer numOfCacheFolderLevels;

  /**
   * Sets every field except maxLatenciesLogSize, which stays null. Arguments are stored as given,
   * with no validation.
   */
  public CacheSettings(List<ThrottleSchedule> uploadThrottlingSchedule, List<ThrottleSchedule> downloadThrottlingSchedule, Long defaultUploadThrottling, Long defaultDownloadThrottling, Long maxDBTotalSize, Boolean cacheEncryptionEnabled, Boolean dataPrefetchingEnabled, Boolean systemDebugEnabled, Boolean s3DebugEnabled, Boolean aggregateBlocksUploadedEnabled, Integer numOfAggregationsInFragment, String minimumRetentionTime, Integer idealAggregationSize, Integer maxAggregableBlockSize, Integer openAggregationWaitTimeMillis, Integer numOfCacheFolderLevels) {
    this.uploadThrottlingSchedule = uploadThrottlingSchedule;
    this.downloadThrottlingSchedule = downloadThrottlingSchedule;
    this.defaultUploadThrottling = defaultUploadThrottling;
    this.defaultDownloadThrottling = defaultDownloadThrottling;
    this.maxDBTotalSize = maxDBTotalSize;
    this.cacheEncryptionEnabled = cacheEncryptionEnabled;
    this.dataPrefetchingEnabled = dataPrefetchingEnabled;
    this.systemDebugEnabled = systemDebugEnabled;
    this.s3DebugEnabled = s3DebugEnabled;
    this.aggregateBlocksUploadedEnabled = aggregateBlocksUploadedEnabled;
    this.minimumRetentionTime = minimumRetentionTime;
    this.numOfAggregationsInFragment = numOfAggregationsInFragment;
    this.idealAggregationSize = idealAggregationSize;
    this.maxAggregableBlockSize = maxAggregableBlockSize;
    this.openAggregationWaitTimeMillis = openAggregationWaitTimeMillis;
    this.numOfCacheFolderLevels = numOfCacheFolderLevels;
  }

  /**
   * Schedules-only form; every other field ends up null, so toJson emits at most the two schedule
   * arrays (a null list produces no key).
   */
  public CacheSettings(List<ThrottleSchedule> uploadThrottlingSchedule, List<ThrottleSchedule> downloadThrottlingSchedule) {
    this.uploadThrottlingSchedule = uploadThrottlingSchedule;
    this.downloadThrottlingSchedule = downloadThrottlingSchedule;
    this.defaultUploadThrottling = null;
    this.defaultDownloadThrottling = null;
    this.maxDBTotalSize = null;
    this.cacheEncryptionEnabled = null;
    this.dataPrefetchingEnabled = null;
    this.systemDebugEnabled = null;
    this.s3DebugEnabled = null;
    this.aggregateBlocksUploadedEnabled = null;
    this.numOfAggregationsInFragment = null;
    this.minimumRetentionTime = null;
    this.idealAggregationSize = null;
    this.maxAggregableBlockSize = null;
    this.openAggregationWaitTimeMillis = null;
    this.numOfCacheFolderLevels = null;
  }

  /**
   * Default-limit form that sets only the two default throttling values. Overloads are told apart
   * from the two-list constructor by argument types, so a call with two null literals is ambiguous
   * and does not compile.
   */
  public CacheSettings(Long defaultUploadThrottling, Long defaultDownloadThrottling) {
    this.uploadThrottlingSchedule = null;
    this.downloadThrottlingSchedule = null;
    this.defaultUploadThrottling = defaultUploadThrottling;
    this.defaultDownloadThrottling = defaultDownloadThrottling;
    this.maxDBTotalSize = null;
    this.cacheEncryptionEnabled = null;
    this.dataPrefetchingEnabled = null;
    this.systemDebugEnabled = null;
    this.s3DebugEnabled = null;
    this.aggregateBlocksUploadedEnabled = null;
    this.numOfAggregationsInFragment = null;
    this.minimumRetentionTime = null;
    this.idealAggregationSize = null;
    this.maxAggregableBlockSize = null;
    this.openAggregationWaitTimeMillis = null;
    this.numOfCacheFolderLevels = null;
  }

  /**
   * Storage and debug form: sets the database size limit, the four feature flags and
   * maxLatenciesLogSize. Schedules, limits and aggregation settings are null.
   */
  public CacheSettings(Long maxDBTotalSize, Boolean cacheEncryptionEnabled, Boolean dataPrefetchingEnabled, Boolean systemDebugEnabled, Boolean s3DebugEnabled, Long maxLatenciesLogSize) {
    this.uploadThrottlingSchedule = null;
    this.downloadThrottlingSchedule = null;
    this.defaultUploadThrottling = null;
    this.defaultDownloadThrottling = null;
    this.maxDBTotalSize = maxDBTotalSize;
    this.cacheEncryptionEnabled = cacheEncryptionEnabled;
    this.dataPrefetchingEnabled = dataPrefetchingEnabled;
    this.systemDebugEnabled = systemDebugEnabled;
    this.s3DebugEnabled = s3DebugEnabled;
    this.maxLatenciesLogSize = maxLatenciesLogSize;
    this.aggregateBlocksUploadedEnabled = null;
    this.numOfAggregationsInFragment = null;
    this.minimumRetentionTime = null;
    this.idealAggregationSize = null;
    this.maxAggregableBlockSize = null;
    this.openAggregationWaitTimeMillis = null;
    this.numOfCacheFolderLevels = null;
  }

  /**
   * Aggregation form: sets the block-aggregation settings, minimumRetentionTime and
   * numOfCacheFolderLevels. s3DebugEnabled and maxLatenciesLogSize are not assigned, so they keep
   * their default null like the explicitly nulled fields.
   */
  public CacheSettings(Boolean aggregateBlocksUploadedEnabled, Integer numOfAggregationsInFragment, String minimumRetentionTime, Integer idealAggregationSize, Integer maxAggregableBlockSize, Integer openAggregationWaitTimeMillis, Integer numOfCacheFolderLevels) {
    this.uploadThrottlingSchedule = null;
    this.downloadThrottlingSchedule = null;
    this.defaultUploadThrottling = null;
    this.defaultDownloadThrottling = null;
    this.maxDBTotalSize = null;
    this.cacheEncryptionEnabled = null;
    this.dataPrefetchingEnabled = null;
    this.systemDebugEnabled = null;
    this.aggregateBlocksUploadedEnabled = aggregateBlocksUploadedEnabled;
    this.numOfAggregationsInFragment = numOfAggregationsInFragment;
    this.minimumRetentionTime = minimumRetentionTime;
    this.idealAggregationSize = idealAggregationSize;
    this.maxAggregableBlockSize = maxAggregableBlockSize;
    this.openAggregationWaitTimeMillis = openAggregationWaitTimeMillis;
    this.numOfCacheFolderLevels = numOfCacheFolderLevels;
  }

  /**
   * Starts with every field null and applies only recognised, correctly typed keys. For example,
   * {"maxDBTotalSize": 1024, "isS3DebugEnabled": "yes"} sets maxDBTotalSize to 1024 and leaves
   * s3DebugEnabled null.
   */
  public CacheSettings(JsonObject json) {
    CacheSettingsConverter.readEntries(json, this);
  }

  /**
   * Builds a fresh object on each call. Null fields are absent from the result rather than present
   * as JSON null.
   */
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    CacheSettingsConverter.toJson(this, json);
    return json;
  }

  /**
   * Accessors are plain field reads and writes with no copying or validation; a null from any
   * getter means the setting is unset.
   */
  public List<ThrottleSchedule> getUploadThrottlingSchedule() {
    return uploadThrottlingSchedule;
  }

  public void setUploadThrottlingSchedule(List<ThrottleSchedule> uploadThrottlingSchedule) {
    this.uploadThrottlingSchedule = uploadThrottlingSchedule;
  }

  public List<ThrottleSchedule> getDownloadThrottlingSchedule() {
    return downloadThrottlingSchedule;
  }

  public void setDownloadThrottlingSchedule(List<ThrottleSchedule> downloadThrottlingSchedule) {
    this.downloadThrottlingSchedule = downloadThrottlingSchedule;
  }

  public Long getDefaultUploadThrottling() {
    return defaultUploadThrottling;
  }

  public void setDefaultUploadThrottling(Long defaultUploadThrottling) {
    this.defaultUploadThrottling = defaultUploadThrottling;
  }

  public Long getDefaultDownloadThrottling() {
    return defaultDownloadThrottling;
  }

  public void setDefaultDownloadThrottling(Long defaultDownloadThrottling) {
    this.defaultDownloadThrottling = defaultDownloadThrottling;
  }

  public Long getMaxDBTotalSize() {
    return maxDBTotalSize;
  }

  public void setMaxDBTotalSize(Long maxDBTotalSize) {
    this.maxDBTotalSize = maxDBTotalSize;
  }

  public Boolean getCacheEncryptionEnabled() {
    return cacheEncryptionEnabled;
  }

  public void setCacheEncryptionEnabled(Boolean cacheEncryptionEnabled) {
    this.cacheEncryptionEnabled = cacheEncryptionEnabled;
  }

  public Boolean getDataPrefetchingEnabled() {
    return dataPrefetchingEnabled;
  }

  public void setDataPrefetchingEnabled(Boolean dataPrefetchingEnabled) {
    this.dataPrefetchingEnabled = dataPrefetchingEnabled;
  }

  public Boolean getAggregateBlocksUploadedEnabled() {
    return aggregateBlocksUploadedEnabled;
  }

  public void setAggregateBlocksUploadedEnabled(Boolean aggregateBlocksUploadedEnabled) {
    this.aggregateBlocksUploadedEnabled = aggregateBlocksUploadedEnabled;
  }

  public Boolean getS3DebugEnabled() {
    return s3DebugEnabled;
  }

  public void setS3DebugEnabled(Boolean s3DebugEnabled) {
    this.s3DebugEnabled = s3DebugEnabled;
  }

  public Boolean getSystemDebugEnabled() {
    return systemDebugEnabled;
  }

  public void setSystemDebugEnabled(Boolean systemDebugEnabled) {
    this.systemDebugEnabled = systemDebugEnabled;
  }

  public Long getMaxLatenciesLogSize() {
    return maxLatenciesLogSize;
  }

  public void setMaxLatenciesLogSize(Long maxLatenciesLogSize) {
    this.maxLatenciesLogSize = maxLatenciesLogSize;
  }

  /**
   * The accessor name matches the JSON key openAggregationWaitTimeMillis that the converter reads
   * and writes.
   */
  public Integer getOpenAggregationWaitTimeMillis() {
    return openAggregationWaitTimeMillis;
  }

  public void setOpenAggregationWaitTimeMillis(Integer openAggregationWaitTimeMillis) {
    this.openAggregationWaitTimeMillis = openAggregationWaitTimeMillis;
  }

  public String getMinimumRetentionTime() {
    return minimumRetentionTime;
  }

  public void setMinimumRetentionTime(String minimumRetentionTime) {
    this.minimumRetentionTime = minimumRetentionTime;
  }

  public Integer getMaxAggregableBlockSize() {
    return maxAggregableBlockSize;
  }

  public void setMaxAggregableBlockSize(Integer maxAggregableBlockSize) {
    this.maxAggregableBlockSize = maxAggregableBlockSize;
  }

  public Integer getIdealAggregationSize() {
    return idealAggregationSize;
  }

  public void setIdealAggregationSize(Integer idealAggregationSize) {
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

}
