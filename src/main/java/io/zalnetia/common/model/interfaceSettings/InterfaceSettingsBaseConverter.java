/*
 * Reads and writes the single "type" key of InterfaceSettingsBase, mapping the string through
 * FeS3ScopeType.deserialize and serialize.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class InterfaceSettingsBaseConverter
{

  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

   /**
    * Every other key, and a "type" value that is not a string, is ignored and leaves the scope
    * type unchanged.
    */
   public static void readEntries(Iterable<Map.Entry<String, Object>> jsonObject, InterfaceSettingsBase obj) {
    for (Map.Entry<String, Object> member : jsonObject) {
      switch (member.getKey()) {
        case "type":
          if (member.getValue() instanceof String) {
            obj.setScopeType(FeS3ScopeType.deserialize((String)member.getValue()));
          }
          break;
      }
    }
  }

   public static void writeJson(InterfaceSettingsBase obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

   public static void writeMap(InterfaceSettingsBase obj, Map<String, Object> map) {
    // A null scope type writes nothing, so the resulting JSON can be empty.
    if (obj.getScopeType() != null) {
      map.put("type", FeS3ScopeType.serialize(obj.getScopeType()));
    }
  }
}
