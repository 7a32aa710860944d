/*
 * Moves the objectId string of an ObjectRef between JSON entries and the object in both
 * directions. Reading goes through setObjectId, and writing goes through getObjectId.
 */
package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * JSON mapping for ObjectRef with the single key "objectId".
 */
public class ObjectRefConverter {
  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, ObjectRef obj) {
    java.util.Iterator<java.util.Map.Entry<String, Object>> iter = jsonEntries.iterator();
    while (iter.hasNext()) {
      Map.Entry<String, Object> member = iter.next();
      // Entries with other keys do nothing. A value under objectId that is not a String, including
      // JSON null, is skipped, so the ref keeps its previous id.
      switch (member.getKey()) {
        case "objectId":
          if (member.getValue() instanceof String) {
            obj.setObjectId((String)member.getValue());
          }
          break;
      }
    }
  }

  public static void writeJson(ObjectRef obj, JsonObject json) {
    // writeJson and writeMap share one implementation because getMap exposes the JsonObject's own
    // map.
    writeMap(obj, json.getMap());
  }

  public static void writeMap(ObjectRef obj, Map<String, Object> json) {
    // A null id is left out of the output entirely rather than written as JSON null.
    if (obj.getObjectId() != null) {
      json.put("objectId", obj.getObjectId());
    }
  }
}
