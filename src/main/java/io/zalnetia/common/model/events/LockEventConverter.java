/*
 * Reads and writes the single eventType key of a LockEvent. It translates between the
 * ServerEventType constant and its string value, such as "lock".
 */
package io.zalnetia.common.model.events;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.events.LockEvent}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.events.LockEvent} original class using Vert.x codegen.
 */
public class LockEventConverter {

   private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
   private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * An eventType string that matches no constant sets the type to null. A non-string value leaves
   * the type untouched.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> entries, LockEvent obj) {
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

  public static void writeJson(LockEvent obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  /**
   * A null type produces no key, leaving the map unchanged, because serialize cannot take null.
   */
  public static void writeMap(LockEvent obj, Map<String, Object> map) {
    if (obj.getType() != null) {
      map.put("eventType", ServerEventType.serialize(obj.getType()));
    }
  }
}
