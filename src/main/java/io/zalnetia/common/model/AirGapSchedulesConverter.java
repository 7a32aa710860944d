/*
 * Maps the schedules list of AirGapSchedules to and from a JSON array under the key
 * "airGapScheduleList". Each element is a nested object handled by WeekDaySchedule.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.volume.WeekDaySchedule;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

public class AirGapSchedulesConverter {

  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, AirGapSchedules schedules) {
    for (java.util.Map.Entry<String, Object> entry: in) {
      switch (entry.getKey()) {
        case "airGapScheduleList":
          // Any other value type, including null, leaves schedules unchanged.
          if (entry.getValue() instanceof JsonArray) {
            // A fresh list replaces the old one rather than adding to it. An empty array gives an
            // empty list, not null.
            final ArrayList<WeekDaySchedule> list = new ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach(item -> {
              // Items that are not JSON objects are dropped without notice, so [{...}, 5, {...}]
              // yields two schedules.
              if (item instanceof JsonObject) 
                list.add(new WeekDaySchedule((JsonObject)item));
            });
            schedules.setSchedules(list);
          }
          break;
      }
    }
  }

  public static void writeJson(AirGapSchedules schedules, JsonObject out) {
    writeMap(schedules, out.getMap());
  }

  public static void writeMap(AirGapSchedules schedules, Map<String, Object> map) {
    // A null list omits the key, while an empty list is written as [].
    if (schedules.getSchedules() != null) {
      final JsonArray array = new JsonArray();
      schedules.getSchedules().forEach(item -> array.add(item.toJson()));
      map.put("airGapScheduleList", array);
    }
  }
}
