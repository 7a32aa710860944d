/*
 * Copies a MountVolumeEvent's eventType, id, name and phase between the event and a JSON map, in
 * both directions. readEntries walks the entries and sets only known keys whose value is a string.
 * writeJson hands off to writeMap, which puts each non-null property under the same key, so id and
 * name read back unchanged.
 */
package io.zalnetia.common.model.events;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.events.MountVolumeEvent}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.events.MountVolumeEvent} original class using Vert.x codegen.
 */
public class MountVolumeEventConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Unknown keys are ignored. A known key with a non-string value, such as {"id": 7}, leaves the
   * current property untouched rather than failing.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, MountVolumeEvent ctr) {
    for (java.util.Map.Entry<String, Object> entry : in) {
      switch (entry.getKey()) {
        case "eventType":
          if (entry.getValue() instanceof String) {
            ctr.setType(io.zalnetia.common.model.events.ServerEventType.deserialize((String)entry.getValue()));
          }
          break;
        case "id":
          if (entry.getValue() instanceof String) {
            ctr.setId((String)entry.getValue());
          }
          break;
        case "name":
          if (entry.getValue() instanceof String) {
            ctr.setName((String)entry.getValue());
          }
          break;
        case "phase":
          if (entry.getValue() instanceof String) {
            ctr.setPhase(io.zalnetia.common.model.events.ServerEventMountPhase.deserialize((String)entry.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(MountVolumeEvent in, JsonObject json) {
    // Writing into the JsonObject's backing map makes the entries appear in json itself.
    writeMap(in, json.getMap());
  }

  public static void writeMap(MountVolumeEvent in, Map<String, Object> json) {
    // Null properties are left out rather than written as JSON null, so a later readEntries leaves
    // them at their earlier value.
    if (in.getType() != null) {
      json.put("eventType", ServerEventType.serialize(in.getType()));
    }
    if (in.getId() != null) {
      json.put("id", in.getId());
    }
    if (in.getName() != null) {
      json.put("name", in.getName());
    }
    if (in.getPhase() != null) {
      json.put("phase", ServerEventMountPhase.serialize(in.getPhase()));
    }
      }
}
