/*
 * Copies FeInterfaceSettings fields between JSON and the object. The two flags are stored under
 * "isEnabled" and "isAllowOtherUsers" rather than under their field names. On read, unknown keys
 * and values of the wrong type are skipped, and the field keeps its prior value.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class FeInterfaceSettingsConverter {
  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void populate(
      Iterable<Map.Entry<String, Object>> json, FeInterfaceSettings interfaceSettings) {
    for (var member : json) {
      switch (member.getKey()) {
        case "isAllowOtherUsers":
          if (member.getValue() instanceof Boolean) {
            interfaceSettings.setAllowOtherUsers((Boolean) member.getValue());
          }
          break;
        case "isEnabled":
          if (member.getValue() instanceof Boolean) {
            interfaceSettings.setEnabled((Boolean) member.getValue());
          }
          break;
        case "mountPointPath":
          if (member.getValue() instanceof String) {
            interfaceSettings.setMountPointPath((String) member.getValue());
          }
          break;
      }
    }
  }

  public static void toJson(FeInterfaceSettings obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  /**
   * Both booleans are always written because they are primitives, and mountPointPath is left out
   * when null. A default object therefore gives {"isAllowOtherUsers":false,"isEnabled":false}.
   */
  public static void toMap(FeInterfaceSettings obj, Map<String, Object> json) {
    json.put("isAllowOtherUsers", obj.getAllowOtherUsers());
    json.put("isEnabled", obj.getEnabled());
    if (obj.getMountPointPath() != null) {
      json.put("mountPointPath", obj.getMountPointPath());
    }
  }
}
