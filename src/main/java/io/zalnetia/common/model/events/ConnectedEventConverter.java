/*
 * Converts a ConnectedEvent to JSON under the keys clientBus and eventType, and reads the
 * eventType key back into the event's type. Writing goes into the JsonObject's backing map and
 * omits null fields.
 */
package io.zalnetia.common.model.events;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.events.ConnectedEvent}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.events.ConnectedEvent} original class using Vert.x codegen.
 */
public class ConnectedEventConverter {

   private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
   private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Keys with no case here are skipped. An eventType value that is not a String leaves the type
   * unchanged.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> entries, ConnectedEvent obj) {
    for (Map.Entry<String, Object> member : entries) {
      switch (member.getKey()) {
        case "clientBus":
          break;
        case "eventType":
          if (member.getValue() instanceof String) {
            // An unknown string maps to null and replaces any type already set.
            obj.setType(ServerEventType.deserialize((String)member.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(ConnectedEvent obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  /**
   * clientBus is written as is. The type is written through ServerEventType.serialize, so
   * CONNECTED becomes "connected".
   */
  public static void writeMap(ConnectedEvent obj, Map<String, Object> map) {
    if (obj.getClientBus() != null) {
      map.put("clientBus", obj.getClientBus());
    }
    if (obj.getType() != null) {
      map.put("eventType", ServerEventType.serialize(obj.getType()));
    }
  }
}
