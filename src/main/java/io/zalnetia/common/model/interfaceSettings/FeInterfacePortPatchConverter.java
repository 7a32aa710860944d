/*
 * Copies FeInterfacePortPatch fields between JSON and the object. Unknown keys and mistyped values
 * are skipped on read, and null fields are skipped on write, so only the values meant to change
 * appear.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class FeInterfacePortPatchConverter {
  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void populate(
      Iterable<Map.Entry<String, Object>> json, FeInterfacePortPatch interfacePort) {
    for (var member : json) {
      switch (member.getKey()) {
        case "port":
          // Numbers are narrowed with intValue, so 443.9 becomes 443; a non-number port leaves the
          // field null.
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

  public static void toJson(FeInterfacePortPatch obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  public static void toMap(FeInterfacePortPatch obj, Map<String, Object> json) {
    // A patch with neither field set gives an empty JSON object.
    if (obj.getPort() != null) {
      json.put("port", obj.getPort());
    }
    if (obj.getVolumeId() != null) {
      json.put("volumeId", obj.getVolumeId());
    }
  }
}
