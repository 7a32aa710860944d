/*
 * Copies the port and scope type of a BucketSettings to and from JSON under the keys "port" and
 * "type". BucketSettings calls readEntries from its JSON constructor and writeJson from toJson, so
 * an object written here reads back to the same values.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class BucketSettingsConverter
{

  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

   /**
    * Walks each key of the JSON once; unknown keys and values of the wrong type are skipped and
    * leave the field as it was. A port given as 8080.7 is truncated to 8080 by intValue.
    */
   public static void readEntries(Iterable<Map.Entry<String, Object>> jsonObject, BucketSettings obj) {
    for (Map.Entry<String, Object> member : jsonObject) {
      switch (member.getKey()) {
        case "port":
          if (member.getValue() instanceof Number) {
            obj.setPort(((Number)member.getValue()).intValue());
          }
          break;
        case "type":
          if (member.getValue() instanceof String) {
            obj.setScopeType(FeS3ScopeType.deserialize((String)member.getValue()));
          }
          break;
      }
    }
  }

   public static void writeJson(BucketSettings obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

   public static void writeMap(BucketSettings obj, Map<String, Object> map) {
    // A null port or scope type writes no key at all, so reading the result back leaves that field
    // unset rather than zero.
    if (obj.getPort() != null) {
      map.put("port", obj.getPort());
    }
    if (obj.getScopeType() != null) {
      map.put("type", FeS3ScopeType.serialize(obj.getScopeType()));
    }
  }
}
