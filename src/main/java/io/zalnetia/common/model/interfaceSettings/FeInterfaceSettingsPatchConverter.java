/*
 * Copies FeInterfaceSettingsPatch fields between JSON and the object, using the keys
 * isAllowOtherUsers, isEnabled, mountPointPath and smbMoveShares. Reading skips unknown keys and
 * values of the wrong type, so those fields keep their prior values. Writing omits every null
 * field.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class FeInterfaceSettingsPatchConverter {
  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void populate(
      Iterable<Map.Entry<String, Object>> json, FeInterfaceSettingsPatch interfaceSettings) {
    for (var member : json) {
      switch (member.getKey()) {
        // A JSON null or a string such as "true" is not a Boolean. Either one leaves the field as
        // it was rather than clearing it.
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
        case "smbMoveShares":
          if (member.getValue() instanceof Boolean) {
            interfaceSettings.setSmbMoveShares((Boolean) member.getValue());
          }
          break;
      }
    }
  }

  public static void toJson(FeInterfaceSettingsPatch obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  /**
   * The output holds only the fields that are set. A patch with only enabled=true serialises to
   * {"isEnabled":true}, and an empty patch serialises to {}.
   */
  public static void toMap(FeInterfaceSettingsPatch obj, Map<String, Object> json) {
    if (obj.getAllowOtherUsers() != null) {
      json.put("isAllowOtherUsers", obj.getAllowOtherUsers());
    }
    if (obj.getEnabled() != null) {
      json.put("isEnabled", obj.getEnabled());
    }
    if (obj.getMountPointPath() != null) {
      json.put("mountPointPath", obj.getMountPointPath());
    }
    if (obj.getSmbMoveShares() != null) {
      json.put("smbMoveShares", obj.getSmbMoveShares());
    }
  }
}
