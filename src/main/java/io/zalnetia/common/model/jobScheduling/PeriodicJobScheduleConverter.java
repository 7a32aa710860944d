/*
 * Reads and writes a periodic schedule's JSON: the inherited isEnabled and type keys plus
 * frequency, fromTime, toTime and a weekDays array of serialized day strings.
 */
package io.zalnetia.common.model.jobScheduling;

import io.zalnetia.common.model.FeWeekDay;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link PeriodicJobSchedule}.
 *
 * NOTE: This class has been automatically generated from the {@link PeriodicJobSchedule} original class using Vert.x codegen.
 */
public class PeriodicJobScheduleConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Recognised keys whose values have the expected JSON type are applied in whatever order the
   * entries arrive; other keys and mistyped values are skipped.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> entries, PeriodicJobSchedule obj) {
      for (java.util.Map.Entry<String, Object> entry : entries) {
        switch (entry.getKey()) {
          case "frequency":
            if (entry.getValue() instanceof Number) {
              // Any Number is truncated by intValue, so 3600.9 becomes 3600.
              obj.setFrequency(((Number)entry.getValue()).intValue());
            }
            break;
          case "fromTime":
            if (entry.getValue() instanceof String) {
              obj.setFromTime((String)entry.getValue());
            }
            break;
          case "isEnabled":
            if (entry.getValue() instanceof Boolean) {
              obj.setEnabled((Boolean)entry.getValue());
            }
            break;
          case "toTime":
            if (entry.getValue() instanceof String) {
              obj.setToTime((String)entry.getValue());
            }
            break;
          case "type":
            if (entry.getValue() instanceof String) {
              // Text matching no kind sets type to null.
              obj.setType(FeJobSchedulingType.deserialize((String)entry.getValue()));
            }
            break;
          case "weekDays":
            if (entry.getValue() instanceof JsonArray) {
              // A fresh list replaces any previous weekDays, and non-string items are skipped, so
              // an array of two strings and one number yields two entries.
              java.util.ArrayList<FeWeekDay> list =  new java.util.ArrayList<>();
              ((Iterable<Object>)entry.getValue()).forEach( item -> {
                if (item instanceof String)
                  list.add(FeWeekDay.deserialize((String)item));
              });
              obj.setWeekDays(list);
            }
            break;
        }
      }
  }

  public static void writeJson(PeriodicJobSchedule obj, JsonObject md) {
    writeMap(obj, md.getMap());
  }

  /**
   * frequency and isEnabled are always written, with frequency defaulting to 0; the remaining keys
   * are left out when null.
   */
  public static void writeMap(PeriodicJobSchedule obj, Map<String, Object> md) {
    md.put("frequency", obj.getFrequency());
    if (obj.getFromTime() != null) {
      md.put("fromTime", obj.getFromTime());
    }
      md.put("isEnabled", obj.isEnabled());
    if (obj.getToTime() != null) {
      md.put("toTime", obj.getToTime());
    }
    if (obj.getType() != null) {
      md.put("type", FeJobSchedulingType.serialize(obj.getType()));
    }
    if (obj.getWeekDays() != null) {
      // Each day goes through FeWeekDay.serialize, the counterpart of the deserialize call used
      // when reading.
      JsonArray array = new JsonArray();
      obj.getWeekDays().forEach(item -> array.add(FeWeekDay.serialize(item)));
      md.put("weekDays", array);
    }
  }
}
