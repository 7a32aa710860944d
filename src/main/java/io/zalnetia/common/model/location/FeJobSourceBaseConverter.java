/*
 * Maps FeJobSourceBase fields to JSON keys and back. fromEntries reads any iterable of key/value
 * pairs, such as a JsonObject, and calls the matching setter. toJson and toMap write the fields
 * into a map and leave out the null ones.
 */
package io.zalnetia.common.model.location;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class FeJobSourceBaseConverter {

  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  /**
   * Ignores unknown keys and skips a value of the wrong type without raising an error. If a key
   * repeats in the iterable, the last one applied wins.
   */
  public static void fromEntries(Iterable<Map.Entry<String, Object>> entries, FeJobSourceBase obj) {
    for (Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "connectionError":
          if (entry.getValue() instanceof String) {
            obj.setConnectionError((String)entry.getValue());
          }
          break;
        case "connectionState":
          if (entry.getValue() instanceof String) {
            // Enum fields arrive as their serialized string and are turned back into constants by
            // the enum's deserialize.
            obj.setConnectionState(FeJobSourceConnectionState.deserialize((String)entry.getValue()));
          }
          break;
        case "description":
          if (entry.getValue() instanceof String) {
            obj.setDescription((String)entry.getValue());
          }
          break;
        case "id":
          if (entry.getValue() instanceof String) {
            obj.setId((String)entry.getValue());
          }
          break;
        case "name":
          if (entry.getValue() instanceof String) {
            obj.setName((String)entry.getValue());
          }
          break;
        case "type":
          if (entry.getValue() instanceof String) {
            obj.setType(FeJobSourceType.deserialize((String)entry.getValue()));
          }
          break;
        case "usage":
          // Accepts any JSON number and narrows it with intValue, so 2.9 becomes 2.
          if (entry.getValue() instanceof Number) {
            obj.setUsage(((Number)entry.getValue()).intValue());
          }
          break;
      }
    }
  }

  public static void toJson(FeJobSourceBase obj, JsonObject json) {
    // Writes straight into the JsonObject's backing map, so keys already in json are replaced and
    // the others are kept.
    toMap(obj, json.getMap());
  }

  /**
   * A null field produces no key at all, but usage is always written, so a source holding only
   * defaults still yields {"usage":0}.
   */
  public static void toMap(FeJobSourceBase obj, Map<String, Object> json) {
    if (obj.getConnectionError() != null) {
      json.put("connectionError", obj.getConnectionError());
    }
    if (obj.getConnectionState() != null) {
      json.put("connectionState", FeJobSourceConnectionState.serialize(obj.getConnectionState()));
    }
    if (obj.getDescription() != null) {
      json.put("description", obj.getDescription());
    }
    if (obj.getId() != null) {
      json.put("id", obj.getId());
    }
    if (obj.getName() != null) {
      json.put("name", obj.getName());
    }
    if (obj.getType() != null) {
      json.put("type", FeJobSourceType.serialize(obj.getType()));
    }
    json.put("usage", obj.getUsage());
  }
}
