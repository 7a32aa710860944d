/*
 * Maps FeMessage's message and type to JSON keys of the same names, reading only string values and
 * writing only non-null ones.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link io.zalnetia.common.model.FeMessage}.
 *
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.FeMessage} original class using Vert.x codegen.
 */
public class FeMessageConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Unknown keys are ignored, and a non-string value, such as a number under type, leaves that
   * field unchanged.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, FeMessage obj) {
    for (java.util.Map.Entry<String, Object> member : jsonEntries) {
      switch (member.getKey()) {
        case "message":
          if (member.getValue() instanceof String) {
            obj.setMessage((String)member.getValue());
          }
          break;
        case "type":
          if (member.getValue() instanceof String) {
            obj.setType((String)member.getValue());
          }
          break;
      }
    }
  }

  public static void writeJson(FeMessage obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  /**
   * Writes into the given map directly: an existing message or type key is replaced, while a null
   * field leaves any existing key in map untouched.
   */
  public static void writeMap(FeMessage obj, Map<String, Object> map) {
    if (obj.getMessage() != null) {
      map.put("message", obj.getMessage());
    }
    if (obj.getType() != null) {
      map.put("type", obj.getType());
    }
  }
}
