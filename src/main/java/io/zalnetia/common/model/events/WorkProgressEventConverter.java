/*
 * Maps a WorkProgressEvent's eventType, max and workDone to and from JSON. readEntries sets the
 * counts from any numeric entry and the type from a string entry. writeMap, reached through
 * writeJson, writes the type only when it is non-null but always writes both counts.
 */
package io.zalnetia.common.model.events;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.events.WorkProgressEvent}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.events.WorkProgressEvent} original class using Vert.x codegen.
 */
public class WorkProgressEventConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Keys other than the three listed are ignored, and a value of the wrong kind, such as "5" given
   * as a string for max, leaves that count unchanged.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, WorkProgressEvent ctr) {
    for (java.util.Map.Entry<String, Object> entry : in) {
      switch (entry.getKey()) {
        case "eventType":
          if (entry.getValue() instanceof String) {
            ctr.setType(io.zalnetia.common.model.events.ServerEventType.deserialize((String)entry.getValue()));
          }
          break;
        case "max":
          // Any Number is narrowed with longValue, so a JSON 2.9 becomes 2, and a value beyond the
          // long range is not rejected.
          if (entry.getValue() instanceof Number) {
            ctr.setMax(((Number)entry.getValue()).longValue());
          }
          break;
        case "workDone":
          if (entry.getValue() instanceof Number) {
            ctr.setWorkDone(((Number)entry.getValue()).longValue());
          }
          break;
      }
    }
  }

  public static void writeJson(WorkProgressEvent in, JsonObject json) {
    writeMap(in, json.getMap());
  }

  public static void writeMap(WorkProgressEvent in, Map<String, Object> json) {
    if (in.getType() != null) {
      json.put("eventType", ServerEventType.serialize(in.getType()));
    }
    // The counts are primitives with no null state, so 0 is written as 0 rather than left out, and
    // a round trip keeps it.
    json.put("max", in.getMax());
    json.put("workDone", in.getWorkDone());
      }
}
