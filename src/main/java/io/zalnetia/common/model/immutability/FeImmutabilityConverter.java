/*
 * Copies FeImmutability fields between a JSON key/value iterable and the object. populate skips
 * unknown keys and values of the wrong type, which leaves that field unchanged. toMap always
 * writes both booleans, and writes modifyMode only when it is set, using its wire value.
 */
package io.zalnetia.common.model.immutability;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class FeImmutabilityConverter {
  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void populate(
      Iterable<Map.Entry<String, Object>> json, FeImmutability immutability) {
    for (var member : json) {
      switch (member.getKey()) {
        case "canDelete":
          if (member.getValue() instanceof Boolean) {
            immutability.setCanDelete((Boolean) member.getValue());
          }
          break;
        case "canRename":
          if (member.getValue() instanceof Boolean) {
            immutability.setCanRename((Boolean) member.getValue());
          }
          break;
        // An unrecognised string makes deserialize return null, and setModifyMode rejects null
        // with NullPointerException. So one bad modifyMode value fails the whole populate call.
        case "modifyMode":
          if (member.getValue() instanceof String) {
            immutability.setModifyMode(
                FeImmutabilityModifyMode.deserialize((String) member.getValue()));
          }
          break;
      }
    }
  }

  public static void toJson(FeImmutability obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  public static void toMap(FeImmutability obj, Map<String, Object> json) {
    json.put("canDelete", obj.getCanDelete());
    json.put("canRename", obj.getCanRename());
    if (obj.getModifyMode() != null) {
      json.put("modifyMode", FeImmutabilityModifyMode.serialize(obj.getModifyMode()));
    }
  }
}
