/*
 * Copies the three string fields of a Label between JSON entries and the object. Reading sets only
 * matching keys that have string values, and writing emits only non-null fields, so a null field
 * comes back as an absent key.
 */
package io.zalnetia.common.model.volume;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link Label}.
 *
 *  NOTE: This class has been automatically generated from the {@link Label} original class using Vert.x codegen.
 */
public class LabelConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Each entry is applied in iteration order, so if the iterable yields the same key twice, the
   * later string value wins.
   */
  public static void fromEntries(Iterable<Map.Entry<String, Object>> json, Label obj) {
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "color":
          if (member.getValue() instanceof String) {
            obj.setColor((String)member.getValue());
          }
          break;
        case "id":
          if (member.getValue() instanceof String) {
            obj.setId((String)member.getValue());
          }
          break;
        case "name":
          if (member.getValue() instanceof String) {
            obj.setName((String)member.getValue());
          }
          break;
      }
    }
  }

  public static void toJson(Label obj, JsonObject json) {
    // Puts the values into the JsonObject's own backing map. Keys with the same names are
    // overwritten, and other keys already in json stay.
    toMap(obj, json.getMap());
  }

  public static void toMap(Label obj, java.util.Map<String, Object> map) {
    if (obj.getColor() != null) {
      map.put("color", obj.getColor());
    }
    if (obj.getId() != null) {
      map.put("id", obj.getId());
    }
    if (obj.getName() != null) {
      map.put("name", obj.getName());
    }
  }
}
