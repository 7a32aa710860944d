/*
 * Maps InterfaceSettings to and from JSON under "bucketPort", "endpointPorts" and "type".
 * InterfaceSettings calls readEntries from its JSON constructor and writeJson from toJson.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class InterfaceSettingsConverter
{

  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

   public static void readEntries(Iterable<Map.Entry<String, Object>> jsonObject, InterfaceSettings obj) {
    for (Map.Entry<String, Object> member : jsonObject) {
      switch (member.getKey()) {
        case "bucketPort":
          // Non-numeric values are ignored; fractional numbers are truncated by intValue, so 443.9
          // becomes 443.
          if (member.getValue() instanceof Number) {
            obj.setBucketPort(((Number)member.getValue()).intValue());
          }
          break;
        case "endpointPorts":
          if (member.getValue() instanceof JsonArray) {
            // Builds a new FeInterfacePort list from the array's object items only. Other item
            // types are skipped, and the new list replaces any earlier one.
            java.util.ArrayList<io.zalnetia.common.model.interfaceSettings.FeInterfacePort> list =  new java.util.ArrayList<>();
            ((Iterable<Object>)member.getValue()).forEach( item -> {
              if (item instanceof JsonObject)
                list.add(new FeInterfacePort((JsonObject)item));
            });
            obj.setEndpointPorts(list);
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

   public static void writeJson(InterfaceSettings obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

   public static void writeMap(InterfaceSettings obj, Map<String, Object> map) {
    // The bucket port is a primitive int, so it is always written, as 0 when never set and even
    // under endpoint scope. The other two keys appear only when non-null.
    map.put("bucketPort", obj.getBucketPort());
    if (obj.getEndpointPorts() != null) {
      JsonArray array = new JsonArray();
      obj.getEndpointPorts().forEach(item -> array.add(item.toJson()));
      map.put("endpointPorts", array);
    }
    if (obj.getScopeType() != null) {
      map.put("type", FeS3ScopeType.serialize(obj.getScopeType()));
    }
  }
}
