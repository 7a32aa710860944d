/*
 * Maps JSON to CacheSettings and back. readEntries visits each input entry, switches on its key
 * and calls the matching setter when the value has the expected type (Number, Boolean, String or a
 * JsonArray of objects), ignoring anything else. toJson and toMap emit each non-null field under
 * the same key. Because both sides skip absent or null values, reading and then writing keeps
 * exactly the keys that were valid in the input. Numbers are narrowed to long or int per field,
 * and schedules are converted one element at a time through ThrottleSchedule.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

public class CacheSettingsConverter {

  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

  /**
   * Mutates cacheSettings in place. A setting whose key is absent keeps its current value, so
   * calling this on an existing object merges the JSON over it.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> clusterPropertyEntries, CacheSettings cacheSettings) {

    for (Map.Entry<String, Object> clusterPropertyEntry : clusterPropertyEntries) {
      switch (clusterPropertyEntry.getKey()) {
        case "defaultDownloadThrottling":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            // longValue drops any fraction, so 2048.9 is stored as 2048.
            cacheSettings.setDefaultDownloadThrottling(((Number) clusterPropertyEntry.getValue()).longValue());
          }
          break;
        case "defaultUploadThrottling":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            cacheSettings.setDefaultUploadThrottling(((Number) clusterPropertyEntry.getValue()).longValue());
          }
          break;
        case "downloadThrottlingSchedule":
          // A new list replaces the old one only when the value is an array. Non-object items are
          // skipped, so [{...}, "x"] gives a one-element list.
          if (clusterPropertyEntry.getValue() instanceof JsonArray) {
            ArrayList<ThrottleSchedule> downloadThrottlingScheduleList = new ArrayList<>();
            ((Iterable<Object>) clusterPropertyEntry.getValue()).forEach(item -> {
              if (item instanceof JsonObject) {
                downloadThrottlingScheduleList.add(new ThrottleSchedule((JsonObject) item));
              }
            });
            cacheSettings.setDownloadThrottlingSchedule(downloadThrottlingScheduleList);
          }
          break;
        case "idealAggregationSize":
          // Unlike CacheConfigConverter, this key takes a single number here, and a JSON object
          // under it is ignored.
          if (clusterPropertyEntry.getValue() instanceof Number) {
            cacheSettings.setIdealAggregationSize(((Number) clusterPropertyEntry.getValue()).intValue());
          }
          break;
        case "isAggregateBlocksUploadedEnabled":
          // The JSON key carries an is prefix that the field name lacks. Only a JSON boolean is
          // accepted, not the string "true".
          if (clusterPropertyEntry.getValue() instanceof Boolean) {
            cacheSettings.setAggregateBlocksUploadedEnabled((Boolean) clusterPropertyEntry.getValue());
          }
          break;
        case "isCacheEncryptionEnabled":
          if (clusterPropertyEntry.getValue() instanceof Boolean) {
            cacheSettings.setCacheEncryptionEnabled((Boolean) clusterPropertyEntry.getValue());
          }
          break;
        case "isDataPrefetchingEnabled":
          if (clusterPropertyEntry.getValue() instanceof Boolean) {
            cacheSettings.setDataPrefetchingEnabled((Boolean) clusterPropertyEntry.getValue());
          }
          break;
        case "isS3DebugEnabled":
          if (clusterPropertyEntry.getValue() instanceof Boolean) {
            cacheSettings.setS3DebugEnabled((Boolean) clusterPropertyEntry.getValue());
          }
          break;
        case "isSystemDebugEnabled":
          if (clusterPropertyEntry.getValue() instanceof Boolean) {
            cacheSettings.setSystemDebugEnabled((Boolean) clusterPropertyEntry.getValue());
          }
          break;
        case "maxAggregableBlockSize":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            cacheSettings.setMaxAggregableBlockSize(((Number) clusterPropertyEntry.getValue()).intValue());
          }
          break;
        case "maxDBTotalSize":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            cacheSettings.setMaxDBTotalSize(((Number) clusterPropertyEntry.getValue()).longValue());
          }
          break;
        case "maxLatenciesLogSize":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            cacheSettings.setMaxLatenciesLogSize(((Number) clusterPropertyEntry.getValue()).longValue());
          }
          break;
        case "minimumRetentionTime":
          // Only a JSON string is taken; a number such as 7 leaves minimumRetentionTime unchanged.
          if (clusterPropertyEntry.getValue() instanceof String) {
            cacheSettings.setMinimumRetentionTime((String) clusterPropertyEntry.getValue());
          }
          break;
        case "numOfAggregationsInFragment":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            // Narrowed with intValue, which keeps the low 32 bits, so 4294967297 is stored as 1.
            cacheSettings.setNumOfAggregationsInFragment(((Number) clusterPropertyEntry.getValue()).intValue());
          }
          break;
        case "numOfCacheFolderLevels":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            cacheSettings.setNumOfCacheFolderLevels(((Number) clusterPropertyEntry.getValue()).intValue());
          }
          break;
        case "openAggregationWaitTimeMillis":
          // Read from openAggregationWaitTimeMillis, which differs from the
          // openAggregationTimeMillis key that CacheConfigConverter reads.
          if (clusterPropertyEntry.getValue() instanceof Number) {
            cacheSettings.setOpenAggregationWaitTimeMillis(((Number) clusterPropertyEntry.getValue()).intValue());
          }
          break;
        case "uploadThrottlingSchedule":
          if (clusterPropertyEntry.getValue() instanceof JsonArray) {
            ArrayList<ThrottleSchedule> uploadThrottlingScheduleList = new ArrayList<>();
            ((Iterable<Object>) clusterPropertyEntry.getValue()).forEach(item -> {
              if (item instanceof JsonObject) {
                uploadThrottlingScheduleList.add(new ThrottleSchedule((JsonObject) item));
              }
            });
            cacheSettings.setUploadThrottlingSchedule(uploadThrottlingScheduleList);
          }
          break;
        // Unrecognised keys fall through and are ignored.
        default:
        }
    }
  }

  /**
   * Writes through the JsonObject's backing map. Keys already in json that this converter does not
   * produce are kept, and produced keys overwrite earlier values.
   */
  public static void toJson(CacheSettings cacheSettings, JsonObject json) {
    toMap(cacheSettings, json.getMap());
  }

  /**
   * Every field is guarded by a null check, so an unset setting leaves no key at all. For example,
   * the default-limit constructor called with 100 and 200 yields only defaultUploadThrottling 100
   * and defaultDownloadThrottling 200.
   */
  public static void toMap(CacheSettings cacheSettings, Map<String, Object> map) {
    if (cacheSettings.getDefaultDownloadThrottling() != null) {
      map.put("defaultDownloadThrottling", cacheSettings.getDefaultDownloadThrottling());
    }
    if (cacheSettings.getDefaultUploadThrottling() != null) {
      map.put("defaultUploadThrottling", cacheSettings.getDefaultUploadThrottling());
    }
    if (cacheSettings.getDownloadThrottlingSchedule() != null) {
      JsonArray downloadThrottlingScheduleJsonArray = new JsonArray();
      // Each schedule becomes a nested object via ThrottleSchedule.toJson, matching the
      // ThrottleSchedule(JsonObject) constructor that readEntries uses.
      cacheSettings.getDownloadThrottlingSchedule().forEach(item -> downloadThrottlingScheduleJsonArray.add(item.toJson()));
      map.put("downloadThrottlingSchedule", downloadThrottlingScheduleJsonArray);
    }
    if (cacheSettings.getIdealAggregationSize() != null) {
      map.put("idealAggregationSize", cacheSettings.getIdealAggregationSize());
    }
    if (cacheSettings.getAggregateBlocksUploadedEnabled() != null) {
      // Boolean fields are written back under their is-prefixed keys, so readEntries can read them
      // again.
      map.put("isAggregateBlocksUploadedEnabled", cacheSettings.getAggregateBlocksUploadedEnabled());
    }
    if (cacheSettings.getCacheEncryptionEnabled() != null) {
      map.put("isCacheEncryptionEnabled", cacheSettings.getCacheEncryptionEnabled());
    }
    if (cacheSettings.getDataPrefetchingEnabled() != null) {
      map.put("isDataPrefetchingEnabled", cacheSettings.getDataPrefetchingEnabled());
    }
    if (cacheSettings.getS3DebugEnabled() != null) {
      map.put("isS3DebugEnabled", cacheSettings.getS3DebugEnabled());
    }
    if (cacheSettings.getSystemDebugEnabled() != null) {
      map.put("isSystemDebugEnabled", cacheSettings.getSystemDebugEnabled());
    }
    if (cacheSettings.getMaxAggregableBlockSize() != null) {
      map.put("maxAggregableBlockSize", cacheSettings.getMaxAggregableBlockSize());
    }
    if (cacheSettings.getMaxDBTotalSize() != null) {
      map.put("maxDBTotalSize", cacheSettings.getMaxDBTotalSize());
    }
    if (cacheSettings.getMaxLatenciesLogSize() != null) {
      map.put("maxLatenciesLogSize", cacheSettings.getMaxLatenciesLogSize());
    }
    if (cacheSettings.getMinimumRetentionTime() != null) {
      map.put("minimumRetentionTime", cacheSettings.getMinimumRetentionTime());
    }
    if (cacheSettings.getNumOfAggregationsInFragment() != null) {
      map.put("numOfAggregationsInFragment", cacheSettings.getNumOfAggregationsInFragment());
    }
    if (cacheSettings.getNumOfCacheFolderLevels() != null) {
      map.put("numOfCacheFolderLevels", cacheSettings.getNumOfCacheFolderLevels());
    }
    if (cacheSettings.getOpenAggregationWaitTimeMillis() != null) {
      map.put("openAggregationWaitTimeMillis", cacheSettings.getOpenAggregationWaitTimeMillis());
    }
    if (cacheSettings.getUploadThrottlingSchedule() != null) {
      JsonArray uploadThrottlingScheduleJsonArray = new JsonArray();
      cacheSettings.getUploadThrottlingSchedule().forEach(item -> uploadThrottlingScheduleJsonArray.add(item.toJson()));
      map.put("uploadThrottlingSchedule", uploadThrottlingScheduleJsonArray);
    }
  }

}
