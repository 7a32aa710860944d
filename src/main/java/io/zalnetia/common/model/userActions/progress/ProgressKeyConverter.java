/*
 * Converts a ProgressKey to and from JSON with two keys, id and type. readEntries copies each
 * string-valued entry into the matching setter, and writeMap, reached through writeJson, puts each
 * non-null field into the map.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.userActions.progress.ProgressKey}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.userActions.progress.ProgressKey} original class using Vert.x codegen.
 */
public class ProgressKeyConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Ignores unknown keys and non-string values, so an id given as a number stays unset.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> json, ProgressKey obj) {
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "id":
          if (member.getValue() instanceof String) {
            obj.setId((String)member.getValue());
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

  public static void writeJson(ProgressKey obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  public static void writeMap(ProgressKey obj, Map<String, Object> json) {
    if (obj.getId() != null) {
      json.put("id", obj.getId());
    }
    // The type is written through FeUserActionProgressType.serialize and read back through
    // deserialize, and readEntries accepts it only as a string.
    if (obj.getType() != null) {
      json.put("type", FeUserActionProgressType.serialize(obj.getType()));
    }
  }
}
