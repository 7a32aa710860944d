/*
 * Maps the two base fields to and from JSON: readEntries copies recognised keys onto an existing
 * schedule, and writeJson and writeMap put them back under the same keys.
 */
package io.zalnetia.common.model.jobScheduling;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link FeJobSchedule}.
 *
 * NOTE: This class has been automatically generated from the {@link FeJobSchedule} original class using Vert.x codegen.
 */
public class FeJobScheduleConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Keys other than isEnabled and type are ignored, as are values of the wrong JSON type, which
   * leave the field unchanged; a type string that matches no kind, such as "daily", sets type to
   * null.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> entries, FeJobSchedule obj) {
      for (java.util.Map.Entry<String, Object> entry : entries) {
        switch (entry.getKey()) {
          case "isEnabled":
            if (entry.getValue() instanceof Boolean) {
              obj.setEnabled((Boolean)entry.getValue());
            }
            break;
          case "type":
            if (entry.getValue() instanceof String) {
              obj.setType(FeJobSchedulingType.deserialize((String)entry.getValue()));
            }
            break;
        }
      }
  }

  public static void writeJson(FeJobSchedule obj, JsonObject md) {
    writeMap(obj, md.getMap());
  }

  /**
   * isEnabled is always written; type is left out when null, since serialize would throw on a null
   * kind.
   */
  public static void writeMap(FeJobSchedule obj, Map<String, Object> md) {
    md.put("isEnabled", obj.isEnabled());
    if (obj.getType() != null) {
      md.put("type", FeJobSchedulingType.serialize(obj.getType()));
    }
  }
}
