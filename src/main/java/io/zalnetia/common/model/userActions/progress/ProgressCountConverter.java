/*
 * Maps a ProgressCount to and from JSON. readEntries walks the entries and sets only the fields
 * whose key and value type match, while writeJson and writeMap put each non-null field into the
 * target map.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.userActions.progress.ProgressCount}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.userActions.progress.ProgressCount} original class using Vert.x codegen.
 */
public class ProgressCountConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Unknown keys are skipped and a value of the wrong type is ignored; a numeric count such as 4.9
   * is truncated by longValue to 4.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> json, ProgressCount obj) {
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "count":
          if (member.getValue() instanceof Number) {
            obj.setCount(((Number)member.getValue()).longValue());
          }
          break;
        case "type":
          if (member.getValue() instanceof String) {
            obj.setType(FeUserActionProgressType.deserialize((String)member.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(ProgressCount obj, JsonObject json) {
    // Writes straight into the JsonObject's backing map, so the entries land in the given object.
    writeMap(obj, json.getMap());
  }

  public static void writeMap(ProgressCount obj, Map<String, Object> json) {
    if (obj.getCount() != null) {
      json.put("count", obj.getCount());
    }
    if (obj.getType() != null) {
      json.put("type", FeUserActionProgressType.serialize(obj.getType()));
    }
  }
}
