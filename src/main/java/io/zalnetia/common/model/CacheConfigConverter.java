/*
 * Copies settings between a JSON object and a ThrottlingConfig, in both directions. readEntries
 * walks every key/value pair of the input and matches the key against a fixed set of names. It
 * calls the matching setter only when the value has the expected JSON type, so unknown keys and
 * mistyped values are skipped and leave the target untouched. toJson and toMap write the same key
 * names back, so output from toMap can be fed to readEntries again. Several JSON keys differ from
 * the setter names: maxDBTotalSize feeds setMaxMetadataSize, and defaultDownloadThrottling feeds
 * setDownloadLimit.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class CacheConfigConverter {

  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

  /**
   * Fills throttlingConfig in place from the entries. A JsonObject can be passed directly because
   * it iterates as Map.Entry pairs. Fields whose keys are absent keep whatever value the config
   * already had, so this merges the input over the config rather than resetting it.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> clusterPropertyEntries, ThrottlingConfig throttlingConfig) {

    for (Map.Entry<String, Object> clusterPropertyEntry : clusterPropertyEntries) {
      switch (clusterPropertyEntry.getKey()) {
        case "defaultDownloadThrottling":
          // Any Number is accepted and narrowed with longValue, so 1500.7 becomes 1500 and an
          // integral value is kept as is.
          if (clusterPropertyEntry.getValue() instanceof Number) {
            throttlingConfig.setDownloadLimit(((Number) clusterPropertyEntry.getValue()).longValue());
          }
          break;
        case "defaultUploadThrottling":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            throttlingConfig.setUploadLimit(((Number) clusterPropertyEntry.getValue()).longValue());
          }
          break;
        case "downloadThrottlingSchedule":
          // The whole list is rebuilt and replaces any previous schedule. Array items that are not
          // JSON objects are dropped, so [{...}, 5, {...}] yields two ThrottleSchedule entries and
          // an empty array yields an empty list.
          if (clusterPropertyEntry.getValue() instanceof JsonArray) {
            ArrayList<ThrottleSchedule> downloadThrottlingScheduleList = new ArrayList<>();
            ((Iterable<Object>) clusterPropertyEntry.getValue()).forEach(item -> {
              if (item instanceof JsonObject) {
                downloadThrottlingScheduleList.add(new ThrottleSchedule((JsonObject) item));
              }
            });
            throttlingConfig.setDownloadThrottles(downloadThrottlingScheduleList);
          }
          break;
        case "idealAggregationSize":
          // Here the value must be a JSON object of name-to-number pairs, and a bare number under
          // this key is ignored. The LinkedHashMap keeps keys in the order the object yields them,
          // and non-numeric values are skipped, so {"a": 4, "b": "x"} gives the map {a=4}.
          if (clusterPropertyEntry.getValue() instanceof JsonObject) {
            LinkedHashMap<String, Integer> idealAggregationSizeMap = new LinkedHashMap<>();
            ((Iterable<Map.Entry<String, Object>>) clusterPropertyEntry.getValue()).forEach(mapEntry -> {
              if (mapEntry.getValue() instanceof Number) {
                idealAggregationSizeMap.put(mapEntry.getKey(), ((Number) mapEntry.getValue()).intValue());
              }
            });
            throttlingConfig.setIdealAggregationSize(idealAggregationSizeMap);
          }
          break;
        case "isAggregateBlocksUploadedEnabled":
          // Only a real JSON boolean is taken; the string "true" fails instanceof Boolean and
          // leaves the flag unchanged.
          if (clusterPropertyEntry.getValue() instanceof Boolean) {
            throttlingConfig.setAggregateBlocksUploadEnabled((Boolean) clusterPropertyEntry.getValue());
          }
          break;
        case "isCacheEncryptionEnabled":
          if (clusterPropertyEntry.getValue() instanceof Boolean) {
            throttlingConfig.setCacheEncryption((Boolean) clusterPropertyEntry.getValue());
          }
          break;
        case "isDataPrefetchingEnabled":
          if (clusterPropertyEntry.getValue() instanceof Boolean) {
            throttlingConfig.setDataPrefetching((Boolean) clusterPropertyEntry.getValue());
          }
          break;
        case "isS3DebugEnabled":
          if (clusterPropertyEntry.getValue() instanceof Boolean) {
            throttlingConfig.setS3Debug((Boolean) clusterPropertyEntry.getValue());
          }
          break;
        case "isSystemDebugEnabled":
          if (clusterPropertyEntry.getValue() instanceof Boolean) {
            throttlingConfig.setSystemDebug((Boolean) clusterPropertyEntry.getValue());
          }
          break;
        case "maxAggregableBlockSize":
          if (clusterPropertyEntry.getValue() instanceof JsonObject) {
            // Parsed the same way as idealAggregationSize: object entries with Number values
            // become int map entries, and the rest are dropped.
            LinkedHashMap<String, Integer> maxAggregableBlockSizeMap = new LinkedHashMap<>();
            ((Iterable<Map.Entry<String, Object>>) clusterPropertyEntry.getValue()).forEach(mapEntry -> {
              if (mapEntry.getValue() instanceof Number) {
                maxAggregableBlockSizeMap.put(mapEntry.getKey(), ((Number) mapEntry.getValue()).intValue());
              }
            });
            throttlingConfig.setMaxAggregableBlockSize(maxAggregableBlockSizeMap);
          }
          break;
        case "maxDBTotalSize":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            throttlingConfig.setMaxMetadataSize(((Number) clusterPropertyEntry.getValue()).longValue());
          }
          break;
        case "numOfAggregationsInFragment":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            // intValue keeps only the low 32 bits, so a value beyond the int range such as
            // 4294967297 turns into 1.
            throttlingConfig.setNumOfAggregationsInFragment(((Number) clusterPropertyEntry.getValue()).intValue());
          }
          break;
        case "numOfCacheFolderLevels":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            throttlingConfig.setNumOfCacheFolderLevels(((Number) clusterPropertyEntry.getValue()).intValue());
          }
          break;
        case "openAggregationTimeMillis":
          if (clusterPropertyEntry.getValue() instanceof Number) {
            // The key read here is openAggregationTimeMillis, not the
            // openAggregationWaitTimeMillis key that CacheSettings uses.
            throttlingConfig.setOpenAggregationTimeMillis(((Number) clusterPropertyEntry.getValue()).intValue());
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
            throttlingConfig.setUploadThrottles(uploadThrottlingScheduleList);
          }
          break;
        // Keys not listed above fall through here and are ignored.
        default:
        }
    }
  }

  /**
   * Writes straight into json through its backing map, so keys already present that toMap does not
   * produce stay in the object.
   */
  public static void toJson(ThrottlingConfig throttlingConfig, JsonObject json) {
    toMap(throttlingConfig, json.getMap());
  }

  /**
   * The two limits, the five flags and maxDBTotalSize are put without a null check, so those keys
   * always appear in the output. Schedules, the two aggregation-size maps and the three Integer
   * settings are written only when non-null.
   */
  public static void toMap(ThrottlingConfig throttlingConfig, Map<String, Object> map) {
    map.put("defaultDownloadThrottling", throttlingConfig.getDownloadLimit());
    map.put("defaultUploadThrottling", throttlingConfig.getUploadLimit());
    if (throttlingConfig.getDownloadThrottles() != null) {
      JsonArray downloadThrottlesJsonArray = new JsonArray();
      // Each schedule becomes its own JsonObject through ThrottleSchedule.toJson, mirroring the
      // ThrottleSchedule(JsonObject) constructor used when reading.
      throttlingConfig.getDownloadThrottles().forEach(item -> downloadThrottlesJsonArray.add(item.toJson()));
      map.put("downloadThrottlingSchedule", downloadThrottlesJsonArray);
    }
    if (throttlingConfig.getIdealAggregationSize() != null) {
      JsonObject idealAggregationSizeJObj = new JsonObject();
      // Copied entry by entry into a fresh JsonObject, so the output has the object shape that
      // readEntries requires for this key.
      throttlingConfig.getIdealAggregationSize().forEach((key, value) -> idealAggregationSizeJObj.put(key, value));
      map.put("idealAggregationSize", idealAggregationSizeJObj);
    }
    map.put("isAggregateBlocksUploadedEnabled", throttlingConfig.isAggregateBlocksUploadEnabled());
    map.put("isCacheEncryptionEnabled", throttlingConfig.isCacheEncryption());
    map.put("isDataPrefetchingEnabled", throttlingConfig.isDataPrefetching());
    map.put("isS3DebugEnabled", throttlingConfig.isS3Debug());
    map.put("isSystemDebugEnabled", throttlingConfig.isSystemDebug());
    if (throttlingConfig.getMaxAggregableBlockSize() != null) {
      JsonObject maxAggregableBlockSizeJObj = new JsonObject();
      throttlingConfig.getMaxAggregableBlockSize().forEach((key, value) -> maxAggregableBlockSizeJObj.put(key, value));
      map.put("maxAggregableBlockSize", maxAggregableBlockSizeJObj);
    }
    map.put("maxDBTotalSize", throttlingConfig.getMaxMetadataSize());
    // Written only when set, so a config read from JSON that lacks this key does not gain it on
    // the way back out.
    if (throttlingConfig.getNumOfAggregationsInFragment() != null) {
      map.put("numOfAggregationsInFragment", throttlingConfig.getNumOfAggregationsInFragment());
    }
    if (throttlingConfig.getNumOfCacheFolderLevels() != null) {
      map.put("numOfCacheFolderLevels", throttlingConfig.getNumOfCacheFolderLevels());
    }
    if (throttlingConfig.getOpenAggregationTimeMillis() != null) {
      map.put("openAggregationTimeMillis", throttlingConfig.getOpenAggregationTimeMillis());
    }
    if (throttlingConfig.getUploadThrottles() != null) {
      JsonArray uploadThrottlesJsonArray = new JsonArray();
      throttlingConfig.getUploadThrottles().forEach(item -> uploadThrottlesJsonArray.add(item.toJson()));
      map.put("uploadThrottlingSchedule", uploadThrottlesJsonArray);
    }
  }

}
