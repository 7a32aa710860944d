/*
 * Converts SslSettings to and from JSON. The enabled flag travels under the key "isEnabled" rather
 * than "enabled", while the private key and certificate use their field names. These methods are
 * package-private, so their callers live in this package.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class SslSettingsConverter
{

  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

   /**
    * Keys that are absent or hold a value of the wrong type leave the field untouched, so a JSON
    * with only a certificate yields a null enabled flag and a null private key.
    */
   static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonObject, SslSettings obj) {
    for (java.util.Map.Entry<String, Object> member : jsonObject) {
      switch (member.getKey()) {
        case "certificate":
          if (member.getValue() instanceof String) {
            obj.setCertificate((String)member.getValue());
          }
          break;
        case "isEnabled":
          if (member.getValue() instanceof Boolean) {
            obj.setEnabled((Boolean)member.getValue());
          }
          break;
        case "privateKey":
          if (member.getValue() instanceof String) {
            obj.setPrivateKey((String)member.getValue());
          }
          break;
      }
    }
  }

   static void writeJson(SslSettings obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

   static void writeMap(SslSettings obj, Map<String, Object> map) {
    // Each field is written only when non-null, so a round trip keeps unset fields unset.
    if (obj.getCertificate() != null) {
      map.put("certificate", obj.getCertificate());
    }
    if (obj.getEnabled() != null) {
      map.put("isEnabled", obj.getEnabled());
    }
    if (obj.getPrivateKey() != null) {
      map.put("privateKey", obj.getPrivateKey());
    }
  }
}
