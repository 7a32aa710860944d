package io.zalnetia.common.model.object;

import io.zalnetia.common.model.immutability.FeImmutability;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and Codegen for {@link RecursionSettings}
 * <p>
 * NOTE: This class has been automatically generated from the {@link RecursionSettings} original class using Vert.x codegen.
 * </p>
 */
public class RecursionSettingsConverter {


  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Convert from JSON
   *
   * @param json the JSON
   * @param obj  the instance
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> json, RecursionSettings obj) {
    // Keys are matched exactly. "recursionFilePermissions" fills filePermissions, and the other
    // keys match their property names. Values of the wrong type are skipped silently.
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "recursionFilePermissions":
          if (member.getValue() instanceof JsonObject) {
            // Each read builds a fresh FeImmutability from the nested object, replacing any
            // earlier one.
            obj.setFilePermissions(new FeImmutability((JsonObject)member.getValue()));
          }
          break;
        case "recursionOwnerPath":
          if (member.getValue() instanceof String) {
            obj.setRecursionOwnerPath((String)member.getValue());
          }
          break;
        case "recursionState":
          if (member.getValue() instanceof String) {
            // The result goes through setRecursionState, which throws NullPointerException if
            // deserialize yields null. That aborts the rest of the read.
            obj.setRecursionState(FeObjectImmutabilityRecursionState.deserialize((String) member.getValue()));
          }
          break;
        case "usingDefaultPermissions":
          if (member.getValue() instanceof Boolean) {
            // Unboxed into the primitive. If the key is absent, a JSON-built instance keeps false.
            obj.setUsingDefaultPermissions((Boolean)member.getValue());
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
  public static void writeToJson(RecursionSettings obj, JsonObject jsonObject) {
    writeToMap(obj, jsonObject.getMap());
  }

  /**
   * Convert to JSON object
   *
   * @param obj  the instance
   * @param map joMap
   */
  public static void writeToMap(RecursionSettings obj, Map<String, Object> map) {
    // Null references are omitted rather than written as JSON null, matching the reader, which
    // skips non-object values.
    if (obj.getFilePermissions() != null) {
      map.put("recursionFilePermissions", obj.getFilePermissions().toJson());
    }
    if (obj.getRecursionOwnerPath() != null) {
      map.put("recursionOwnerPath", obj.getRecursionOwnerPath());
    }
    if (obj.getRecursionState() != null) {
      map.put("recursionState", FeObjectImmutabilityRecursionState.serialize(obj.getRecursionState()));
    }
    // Written unconditionally because it is a primitive, so output always carries this key.
    map.put("usingDefaultPermissions", obj.getUsingDefaultPermissions());
  }
}
