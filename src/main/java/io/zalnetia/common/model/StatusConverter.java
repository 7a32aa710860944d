/*
 * Converts a BooleanFlag to and from JSON, storing its flag under the "isRunning" key.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

public class StatusConverter {

  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, BooleanFlag flag) {
    for (java.util.Map.Entry<String, Object> entry: in) {
      switch (entry.getKey()) {
        case "isRunning":
          // Only a Boolean value is accepted. A missing key, or a value of another type such as
          // the string "true", leaves the flag untouched.
          if (entry.getValue() instanceof Boolean) {
            flag.setFlag((Boolean)entry.getValue());
          }
          break;
      }
    }
  }

  public static void writeJson(BooleanFlag flag, JsonObject out) {
    writeMap(flag, out.getMap());
  }

  public static void writeMap(BooleanFlag flag, Map<String, Object> map) {
    // This is written with no null check, so every output has the key.
    map.put("isRunning", flag.isFlag());
  }
}
