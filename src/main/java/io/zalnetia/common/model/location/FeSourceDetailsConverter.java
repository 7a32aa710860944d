/*
 * Maps FeSourceDetails fields to JSON keys and back. fromEntries applies each recognised key to
 * the object through its setter. toJson and toMap write every non-null field into a map, and both
 * directions use the same six key names.
 */
package io.zalnetia.common.model.location;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class FeSourceDetailsConverter {

  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  /**
   * Ignores unknown keys and skips values of the wrong type without error, leaving that field as
   * it was.
   */
  public static void fromEntries(Iterable<Map.Entry<String, Object>> entries, FeSourceDetails obj) {
    for (Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "path":
          if (entry.getValue() instanceof String) {
            obj.setPath((String)entry.getValue());
          }
          break;
        case "sourceConnectionState":
          if (entry.getValue() instanceof String) {
            // Enum-valued keys are stored as their serialized strings and turned back into
            // constants by each enum's deserialize.
            obj.setSourceConnectionState(FeJobSourceConnectionState.deserialize((String)entry.getValue()));
          }
          break;
        case "sourceId":
          if (entry.getValue() instanceof String) {
            obj.setSourceId((String)entry.getValue());
          }
          break;
        case "type":
          if (entry.getValue() instanceof String) {
            obj.setType(FeJobSourceType.deserialize((String)entry.getValue()));
          }
          break;
        case "url":
          if (entry.getValue() instanceof String) {
            obj.setUrl((String)entry.getValue());
          }
          break;
        case "urlValidationError":
          if (entry.getValue() instanceof String) {
            obj.setUrlValidationError((String)entry.getValue());
          }
          break;
      }
    }
  }

  public static void toJson(FeSourceDetails obj, JsonObject json) {
    // Writes into the JsonObject's backing map, so existing keys with these names are overwritten
    // and the others remain.
    toMap(obj, json.getMap());
  }

  /**
   * No field here is primitive, so an object whose fields are all null produces no keys at all.
   */
  public static void toMap(FeSourceDetails obj, Map<String, Object> json) {
    if (obj.getPath() != null) {
      json.put("path", obj.getPath());
    }
    if (obj.getSourceConnectionState() != null) {
      json.put("sourceConnectionState", FeJobSourceConnectionState.serialize(obj.getSourceConnectionState()));
    }
    if (obj.getSourceId() != null) {
      json.put("sourceId", obj.getSourceId());
    }
    if (obj.getType() != null) {
      json.put("type", FeJobSourceType.serialize(obj.getType()));
    }
    if (obj.getUrl() != null) {
      json.put("url", obj.getUrl());
    }
    if (obj.getUrlValidationError() != null) {
      json.put("urlValidationError", obj.getUrlValidationError());
    }
  }
}
