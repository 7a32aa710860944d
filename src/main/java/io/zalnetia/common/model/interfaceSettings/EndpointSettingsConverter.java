/*
 * Converts EndpointSettings to and from JSON: the "ports" array holds one JSON object per
 * FeInterfacePortPatch, and "type" holds the serialized scope type. EndpointSettings calls
 * readEntries in its JSON constructor, after the base constructor has run, and writeJson in
 * toJson.
 */
package io.zalnetia.common.model.interfaceSettings;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class EndpointSettingsConverter
{

  private static final Base64.Decoder base64Decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder base64Encoder = JsonUtil.BASE64_ENCODER;

   public static void readEntries(Iterable<Map.Entry<String, Object>> jsonObject, EndpointSettings obj) {
    for (Map.Entry<String, Object> member : jsonObject) {
      switch (member.getKey()) {
        case "ports":
          if (member.getValue() instanceof JsonArray) {
            // A fresh list replaces any earlier ports; array items that are not JSON objects are
            // dropped, so an array of an object, the number 5 and another object yields two
            // entries.
            java.util.ArrayList<io.zalnetia.common.model.interfaceSettings.FeInterfacePortPatch> list =  new java.util.ArrayList<>();
            ((Iterable<Object>)member.getValue()).forEach( item -> {
              if (item instanceof JsonObject)
                list.add(new FeInterfacePortPatch((JsonObject)item));
            });
            obj.setPorts(list);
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

   public static void writeJson(EndpointSettings obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

   public static void writeMap(EndpointSettings obj, Map<String, Object> map) {
    // Each port is written through its own toJson. A null list writes no "ports" key, while an
    // empty list writes an empty array.
    if (obj.getPorts() != null) {
      JsonArray array = new JsonArray();
      obj.getPorts().forEach(item -> array.add(item.toJson()));
      map.put("ports", array);
    }
    if (obj.getScopeType() != null) {
      map.put("type", FeS3ScopeType.serialize(obj.getScopeType()));
    }
  }
}
