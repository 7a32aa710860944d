/*
 * Maps an UnlockEvent's type to and from the eventType JSON key as a string; no other key is read
 * or written.
 */
package io.zalnetia.common.model.events;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.events.UnlockEvent}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.events.UnlockEvent} original class using Vert.x codegen.
 */
public class UnlockEventConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Any other key is skipped, and a non-string eventType, such as a number, leaves the type as it
   * was.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, UnlockEvent ctr) {
    for (java.util.Map.Entry<String, Object> entry : in) {
      switch (entry.getKey()) {
        case "eventType":
          if (entry.getValue() instanceof String) {
            ctr.setType(io.zalnetia.common.model.events.ServerEventType.deserialize((String)entry.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(UnlockEvent in, JsonObject json) {
    writeMap(in, json.getMap());
  }

  /**
   * With a null type the map is left unchanged, so toJson yields an empty object.
   */
  public static void writeMap(UnlockEvent in, Map<String, Object> json) {
    if (in.getType() != null) {
      json.put("eventType", ServerEventType.serialize(in.getType()));
    }
      }
}
