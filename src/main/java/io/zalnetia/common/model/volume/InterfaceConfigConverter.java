/*
 * Maps an InterfaceConfig to and from JSON under the keys "interfaceId" and "isEnabled".
 * fromEntries sets a member only when its value has the expected type, and toJson and toMap write
 * the object's state back into a map.
 */
package io.zalnetia.common.model.volume;

import io.zalnetia.common.model.FeInterfaceId;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link InterfaceConfig}.
 *
 *  NOTE: This class has been automatically generated from the {@link InterfaceConfig} original class using Vert.x codegen.
 */
public class InterfaceConfigConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * A key that is missing keeps the current value, and unknown keys are skipped. A value of the
   * wrong type is also skipped silently, so a string "true" under "isEnabled" leaves the flag
   * unchanged.
   */
  public static void fromEntries(Iterable<Map.Entry<String, Object>> json, InterfaceConfig obj) {
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "interfaceId":
          if (member.getValue() instanceof String) {
            obj.setInterfaceId(FeInterfaceId.deserialize((String)member.getValue()));
          }
          break;
        case "isEnabled":
          if (member.getValue() instanceof Boolean) {
            obj.setEnabled((Boolean)member.getValue());
          }
          break;
      }
    }
  }

  public static void toJson(InterfaceConfig obj, JsonObject json) {
    // Writes straight into the map behind the JsonObject, so the caller's json gains the keys.
    toMap(obj, json.getMap());
  }

  public static void toMap(InterfaceConfig obj, java.util.Map<String, Object> map) {
    // A null id is left out instead of being written as null, but the enabled flag is always
    // written.
    if (obj.getInterfaceId() != null) {
      map.put("interfaceId", FeInterfaceId.serialize(obj.getInterfaceId()));
    }
    map.put("isEnabled", obj.isEnabled());
  }
}
