/*
 * Maps the one field of the ServerEvent base, its type, to and from the eventType key. It uses the
 * enum's string value, such as "metrics".
 */
package io.zalnetia.common.model.events;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.events.ServerEvent}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.events.ServerEvent} original class using Vert.x codegen.
 */
public class ServerEventConverter {

   private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
   private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Loops over every entry and ignores all keys but eventType. A String that matches no constant
   * sets the type to null.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> entries, ServerEvent obj) {
    for (Map.Entry<String, Object> member : entries) {
      switch (member.getKey()) {
        case "eventType":
          if (member.getValue() instanceof String) {
            obj.setType(ServerEventType.deserialize((String)member.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(ServerEvent obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  /**
   * Skipping a null type avoids serialize calling toString on null.
   */
  public static void writeMap(ServerEvent obj, Map<String, Object> map) {
    if (obj.getType() != null) {
      map.put("eventType", ServerEventType.serialize(obj.getType()));
    }
  }
}
