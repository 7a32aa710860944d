/*
 * Reads and writes a recurrent schedule's JSON: the inherited isEnabled and type keys plus
 * runHours, runMinutes and a weekDays array of serialized day strings.
 */
package io.zalnetia.common.model.jobScheduling;

import io.zalnetia.common.model.FeWeekDay;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link RecurrentJobSchedule}.
 *
 * NOTE: This class has been automatically generated from the {@link RecurrentJobSchedule} original class using Vert.x codegen.
 */
public class RecurrentJobScheduleConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Only recognised keys with the expected JSON value type change the object; everything else is
   * skipped without error.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> entries, RecurrentJobSchedule obj) {
      for (java.util.Map.Entry<String, Object> entry : entries) {
        switch (entry.getKey()) {
          case "isEnabled":
            if (entry.getValue() instanceof Boolean) {
              obj.setEnabled((Boolean)entry.getValue());
            }
            break;
          case "runHours":
            if (entry.getValue() instanceof Number) {
              // intValue drops any fraction, so 7.8 sets 7 hours; runMinutes is read the same way.
              obj.setRunHours(((Number)entry.getValue()).intValue());
            }
            break;
          case "runMinutes":
            if (entry.getValue() instanceof Number) {
              obj.setRunMinutes(((Number)entry.getValue()).intValue());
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
              // Builds a new list that replaces the old one, keeping only string items, each
              // passed through FeWeekDay.deserialize.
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

  public static void writeJson(RecurrentJobSchedule obj, JsonObject md) {
    writeMap(obj, md.getMap());
  }

  /**
   * runHours and runMinutes are always written, because their getters box primitive fields and so
   * are never null; type and weekDays are left out when null.
   */
  public static void writeMap(RecurrentJobSchedule obj, Map<String, Object> md) {
      md.put("isEnabled", obj.isEnabled());
    if (obj.getRunHours() != null) {
      md.put("runHours", obj.getRunHours());
    }
    if (obj.getRunMinutes() != null) {
      md.put("runMinutes", obj.getRunMinutes());
    }
    if (obj.getType() != null) {
      md.put("type", FeJobSchedulingType.serialize(obj.getType()));
    }
    if (obj.getWeekDays() != null) {
      JsonArray array = new JsonArray();
      // Serializes each day so that readEntries can turn the strings back into FeWeekDay values.
      obj.getWeekDays().forEach(item -> array.add(FeWeekDay.serialize(item)));
      md.put("weekDays", array);
    }
  }
}
