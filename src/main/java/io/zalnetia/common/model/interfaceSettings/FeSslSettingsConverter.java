/*
 * Copies FeSslSettings fields between JSON and the object, storing enabled under "isEnabled". Its
 * methods are package-private, matching publicConverter = false, so only code in this package,
 * such as FeSslSettings, can call them.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class FeSslSettingsConverter {
  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  static void populate(
      Iterable<Map.Entry<String, Object>> json, FeSslSettings sslSettingsInternal) {
    for (var member : json) {
      switch (member.getKey()) {
        case "certificate":
          if (member.getValue() instanceof String) {
            sslSettingsInternal.setCertificate((String) member.getValue());
          }
          break;
        // A non-Boolean value such as "yes" is skipped, leaving enabled unchanged.
        case "isEnabled":
          if (member.getValue() instanceof Boolean) {
            sslSettingsInternal.setEnabled((Boolean) member.getValue());
          }
          break;
        case "privateKey":
          if (member.getValue() instanceof String) {
            sslSettingsInternal.setPrivateKey((String) member.getValue());
          }
          break;
      }
    }
  }

  static void toJson(FeSslSettings obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  /**
   * isEnabled is always written, while certificate and privateKey are omitted when null. So new
   * FeSslSettings(false, null, null) gives {"isEnabled":false}.
   */
  static void toMap(FeSslSettings obj, Map<String, Object> json) {
    if (obj.getCertificate() != null) {
      json.put("certificate", obj.getCertificate());
    }
    json.put("isEnabled", obj.getEnabled());
    if (obj.getPrivateKey() != null) {
      json.put("privateKey", obj.getPrivateKey());
    }
  }
}
