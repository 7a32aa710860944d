/*
 * Copies FeInterfacePort fields between JSON and the object, skipping unknown keys and mistyped
 * values on read. port is always written; volumeId is written only when set.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class FeInterfacePortConverter {
  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void populate(
      Iterable<Map.Entry<String, Object>> json, FeInterfacePort interfacePort) {
    for (var member : json) {
      switch (member.getKey()) {
        case "port":
          // Any JSON number is accepted and narrowed with intValue, so 8080.7 becomes 8080. A long
          // beyond int range keeps only its low 32 bits.
          if (member.getValue() instanceof Number) {
            interfacePort.setPort(((Number) member.getValue()).intValue());
          }
          break;
        case "volumeId":
          if (member.getValue() instanceof String) {
            interfacePort.setVolumeId((String) member.getValue());
          }
          break;
      }
    }
  }

  public static void toJson(FeInterfacePort obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  public static void toMap(FeInterfacePort obj, Map<String, Object> json) {
    json.put("port", obj.getPort());
    if (obj.getVolumeId() != null) {
      json.put("volumeId", obj.getVolumeId());
    }
  }
}
