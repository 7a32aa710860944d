/*
 * Maps an InternetStateEvent to and from JSON under eventType and state. The type goes through
 * ServerEventType's string form and is skipped when null, while the state flag has no null case.
 */
package io.zalnetia.common.model.events;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.events.InternetStateEvent}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.events.InternetStateEvent} original class using Vert.x codegen.
 */
public class InternetStateEventConverter {

   private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
   private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<Map.Entry<String, Object>> entries, InternetStateEvent obj) {
    for (Map.Entry<String, Object> member : entries) {
      switch (member.getKey()) {
        case "eventType":
          if (member.getValue() instanceof String) {
            obj.setType(ServerEventType.deserialize((String)member.getValue()));
          }
          break;
        case "state":
          // Only a real JSON boolean is accepted. A string such as "true" or the number 1 is
          // ignored, and the flag keeps its current value.
          if (member.getValue() instanceof Boolean) {
            obj.setState((Boolean)member.getValue());
          }
          break;
      }
    }
  }

  public static void writeJson(InternetStateEvent obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  public static void writeMap(InternetStateEvent obj, Map<String, Object> map) {
    if (obj.getType() != null) {
      map.put("eventType", ServerEventType.serialize(obj.getType()));
    }
    // No null check is needed because getState returns a primitive, which is boxed to Boolean on
    // the put. Every output therefore contains state.
    map.put("state", obj.getState());
  }
}
