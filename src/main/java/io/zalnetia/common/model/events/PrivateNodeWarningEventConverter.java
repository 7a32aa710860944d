/*
 * Maps a PrivateNodeWarningEvent to and from JSON whose only entry is eventType. The type is
 * stored as the string from ServerEventType.serialize and read back through
 * ServerEventType.deserialize.
 */
package io.zalnetia.common.model.events;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.events.PrivateNodeWarningEvent}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.events.PrivateNodeWarningEvent} original class using Vert.x codegen.
 */
public class PrivateNodeWarningEventConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Every key other than eventType is ignored, and a non-string eventType leaves the event's type
   * unchanged.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, PrivateNodeWarningEvent ctr) {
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

  public static void writeJson(PrivateNodeWarningEvent in, JsonObject json) {
    writeMap(in, json.getMap());
  }

  /**
   * When the type is null nothing is written, so the result is an empty map.
   */
  public static void writeMap(PrivateNodeWarningEvent in, Map<String, Object> json) {
    if (in.getType() != null) {
      json.put("eventType", ServerEventType.serialize(in.getType()));
    }
      }
}
