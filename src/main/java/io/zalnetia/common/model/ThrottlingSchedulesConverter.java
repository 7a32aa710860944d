/*
 * Reads and writes the two throttle schedule lists of a ThrottlingSchedules under the keys
 * downloadThrottlingSchedule and uploadThrottlingSchedule. It uses the same keys and element
 * handling that CacheSettingsConverter applies to its schedules.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

public class ThrottlingSchedulesConverter {

  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

  /**
   * Every other key in the input is ignored, so a full settings object can be passed and only its
   * two schedule arrays are taken.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> clusterPropertyEntries, ThrottlingSchedules throttlingSchedules) {

    for (Map.Entry<String, Object> clusterPropertyEntry : clusterPropertyEntries) {
      switch (clusterPropertyEntry.getKey()) {
        case "downloadThrottlingSchedule":
          // The value must be a JsonArray. Each JsonObject item becomes a ThrottleSchedule and
          // other items are skipped, so [{...}, null, {...}] yields two entries. The new list
          // replaces any earlier one.
          if (clusterPropertyEntry.getValue() instanceof JsonArray) {
            ArrayList<ThrottleSchedule> downloadThrottlingScheduleList = new ArrayList<>();
            ((Iterable<Object>) clusterPropertyEntry.getValue()).forEach(item -> {
              if (item instanceof JsonObject) {
                downloadThrottlingScheduleList.add(new ThrottleSchedule((JsonObject) item));
              }
            });
            throttlingSchedules.setDownloadThrottlingSchedule(downloadThrottlingScheduleList);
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
            throttlingSchedules.setUploadThrottlingSchedule(uploadThrottlingScheduleList);
          }
          break;
        default:
        }
    }
  }

  /**
   * Writes into json's backing map, leaving unrelated keys in place.
   */
  public static void toJson(ThrottlingSchedules throttlingSchedules, JsonObject json) {
    toMap(throttlingSchedules, json.getMap());
  }

  /**
   * A null list writes no key, while an empty list writes an empty array, so the two stay
   * distinguishable after a round trip.
   */
  public static void toMap(ThrottlingSchedules throttlingSchedules, Map<String, Object> map) {
    if (throttlingSchedules.getDownloadThrottlingSchedule() != null) {
      JsonArray downloadThrottlingScheduleJsonArray = new JsonArray();
      throttlingSchedules.getDownloadThrottlingSchedule().forEach(item -> downloadThrottlingScheduleJsonArray.add(item.toJson()));
      map.put("downloadThrottlingSchedule", downloadThrottlingScheduleJsonArray);
    }
    if (throttlingSchedules.getUploadThrottlingSchedule() != null) {
      JsonArray uploadThrottlingScheduleJsonArray = new JsonArray();
      throttlingSchedules.getUploadThrottlingSchedule().forEach(item -> uploadThrottlingScheduleJsonArray.add(item.toJson()));
      map.put("uploadThrottlingSchedule", uploadThrottlingScheduleJsonArray);
    }
  }

}
