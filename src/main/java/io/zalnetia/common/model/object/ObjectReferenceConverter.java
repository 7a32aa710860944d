package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and Codegen for {@link io.zalnetia.common.model.object.ObjectReference}
 * <p>
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.object.ObjectReference} original class using Vert.x codegen.
 * </p>
 */
public class ObjectReferenceConverter {


  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Convert from JSON
   *
   * @param json the JSON
   * @param obj  the instance
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> json, ObjectReference obj) {
    // Unknown keys are ignored, and a value of the wrong type is skipped, leaving the field as it
    // was. If "objectId" appears more than once, the last string value wins.
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "objectId":
          if (member.getValue() instanceof String) {
            // The JSON key is "objectId", but it fills the value property, so renaming either side
            // breaks round-tripping.
            obj.setValue((String) member.getValue());
          }
          break;
      }
    }
  }

  /**
   * Convert to JSON (using "writeToMap" with jsonObject.getMap())
   *
   * @param obj  the instance
   * @param jsonObject the JSON
   */
  public static void writeToJson(ObjectReference obj, JsonObject jsonObject) {
    writeToMap(obj, jsonObject.getMap());
  }

  /**
   * Convert to JSON object
   *
   * @param obj  the instance
   * @param map joMap
   */
  public static void writeToMap(ObjectReference obj, Map<String, Object> map) {
    // A null value writes no key at all rather than a JSON null, so reading it back leaves the
    // value untouched.
    if (obj.getValue() != null) {
      map.put("objectId", obj.getValue());
    }
  }
}
