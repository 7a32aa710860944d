package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * JSON mapping for OwnerStatus. Null properties are left out.
 */
public class OwnerStatusConverter {

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, OwnerStatus obj) {
    for (Map.Entry<String, Object> member : jsonEntries) {
      switch (member.getKey()) {
        case "activeOwnerPath":
          if (member.getValue() instanceof String) {
            obj.setActiveOwnerPath((String)member.getValue());
          }
          break;
        case "ownedByOtherPath":
          if (member.getValue() instanceof Boolean) {
            obj.setOwnedByOtherPath((Boolean)member.getValue());
          }
          break;
        case "lastFinishTime":
          if (member.getValue() instanceof String) {
            obj.setLastFinishTime(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
      }
    }
  }

  public static void writeJson(OwnerStatus obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  public static void writeMap(OwnerStatus obj, Map<String, Object> json) {
    if (obj.getActiveOwnerPath() != null) {
      json.put("activeOwnerPath", obj.getActiveOwnerPath());
    }
    json.put("ownedByOtherPath", obj.isOwnedByOtherPath());
    if (obj.getLastFinishTime() != null) {
      json.put("lastFinishTime", DateTimeFormatter.ISO_INSTANT.format(obj.getLastFinishTime()));
    }
  }
}
