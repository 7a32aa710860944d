/*
 * Maps StoredObject to and from Vert.x JSON with one fixed key per field. readEntries walks the
 * JSON entries and, for each known key whose value has the expected JSON type, converts it (ISO
 * instant strings, nested objects, state strings via deserialize, arrays of TrashEntry) and stores
 * it through the matching setter. writeToJson delegates to writeToMap on the JsonObject's backing
 * map, which writes each set field back in the same formats.
 */
package io.zalnetia.common.model.object;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Converter and Codegen for {@link StoredObject}
 * <p>
 * NOTE: This class has been automatically generated from the {@link StoredObject} original class using Vert.x codegen.
 * </p>
 */
public class StoredObjectConverter {


  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Convert from JSON
   *
   * @param json the JSON
   * @param obj  the instance
   */
  static void readEntries(Iterable<java.util.Map.Entry<String, Object>> json, StoredObject obj) {
    // Unknown keys are ignored and a value of the wrong JSON type is skipped silently, leaving the
    // field as it was; keys are compared exactly, so case matters.
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "cachedState":
          if (member.getValue() instanceof String) {
            obj.setCachedState(FeObjectCachedState.deserialize((String)member.getValue()));
          }
          break;
        case "creationTime":
          if (member.getValue() instanceof String) {
            // Parsed with ISO_INSTANT, so the value must be an ISO-8601 instant string; a
            // malformed one throws DateTimeParseException out of readEntries rather than being
            // skipped.
            obj.setCreationTime(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "deleteActionState":
          if (member.getValue() instanceof JsonObject) {
            obj.setDeleteActionState(new OwnerStatus((JsonObject)member.getValue()));
          }
          break;
        case "downloadActionState":
          if (member.getValue() instanceof JsonObject) {
            obj.setDownloadActionState(new OwnerStatus((JsonObject)member.getValue()));
          }
          break;
        case "fileVersions":
          // Items that are not JSON objects are dropped, so [{...}, 5, {...}] yields a list of two
          // entries; an empty array yields an empty list, not null.
          if (member.getValue() instanceof JsonArray) {
            java.util.ArrayList<TrashEntry> list =  new java.util.ArrayList<>();
            ((Iterable<Object>)member.getValue()).forEach( item -> {
              if (item instanceof JsonObject)
                list.add(new TrashEntry((JsonObject)item));
            });
            obj.setFileVersions(list);
          }
          break;
        case "id":
          if (member.getValue() instanceof String) {
            obj.setId((String)member.getValue());
          }
          break;
        case "immutability":
          if (member.getValue() instanceof JsonObject) {
            // Nested values such as immutability and the action states are rebuilt through their
            // own JsonObject constructors.
            obj.setImmutability(new FeObjectImmutability((JsonObject)member.getValue()));
          }
          break;
        case "isTrashed":
          if (member.getValue() instanceof Boolean) {
            obj.setTrashed((Boolean)member.getValue());
          }
          break;
        case "lastTime":
          if (member.getValue() instanceof String) {
            obj.setLastTime(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "name":
          if (member.getValue() instanceof String) {
            obj.setName((String)member.getValue());
          }
          break;
        case "rehydrationActionState":
          if (member.getValue() instanceof JsonObject) {
            obj.setRehydrationActionState(new OwnerStatus((JsonObject)member.getValue()));
          }
          break;
        case "rehydrationState":
          if (member.getValue() instanceof String) {
            obj.setRehydrationState(FeObjectRehydrationState.deserialize((String) member.getValue()));
          }
          break;
        case "size":
          // Any JSON number is accepted and narrowed with longValue, so 3.7 becomes 3.
          if (member.getValue() instanceof Number) {
            obj.setSize(((Number)member.getValue()).longValue());
          }
          break;
        case "supportsRehydration":
          if (member.getValue() instanceof Boolean) {
            obj.setSupportsRehydration((Boolean)member.getValue());
          }
          break;
        case "transitState":
          if (member.getValue() instanceof String) {
            obj.setTransitState(FeObjectTransitState.deserialize((String) member.getValue()));
          }
          break;
        case "type":
          if (member.getValue() instanceof String) {
            obj.setType(FeObjectType.deserialize((String)member.getValue()));
          }
          break;
        case "volumeId":
          if (member.getValue() instanceof String) {
            obj.setVolumeId((String)member.getValue());
          }
          break;
      }
    }
  }

  /**
   * Convert to JSON (using "writeToMap" with jsonObject.getMap())
   *
   * @param obj  the instance
   * @param jsonObject the JSON
   */
  static void writeToJson(StoredObject obj, JsonObject jsonObject) {
    // Writes straight into the JsonObject's backing map, so existing keys not written here are
    // kept and keys written here are replaced.
    writeToMap(obj, jsonObject.getMap());
  }

  /**
   * Convert to JSON object
   *
   * @param obj  the instance
   * @param map joMap
   */
  static void writeToMap(StoredObject obj, Map<String, Object> map) {
    // Null references are omitted rather than written as JSON null, while isTrashed, size and
    // supportsRehydration are written every time; reading this output back leaves omitted fields
    // at their defaults.
    if (obj.getCachedState() != null) {
      // State values are written with the matching static serialize and read back with
      // deserialize.
      map.put("cachedState", FeObjectCachedState.serialize(obj.getCachedState()));
    }
    if (obj.getCreationTime() != null) {
      // Formatted with ISO_INSTANT, the same formatter readEntries parses with, so the instant
      // reads back unchanged.
      map.put("creationTime", DateTimeFormatter.ISO_INSTANT.format(obj.getCreationTime()));
    }
    if (obj.getDeleteActionState() != null) {
      map.put("deleteActionState", obj.getDeleteActionState().toJson());
    }
    if (obj.getDownloadActionState() != null) {
      map.put("downloadActionState", obj.getDownloadActionState().toJson());
    }
    if (obj.getFileVersions() != null) {
      JsonArray array = new JsonArray();
      // Each TrashEntry is written with toJsonObject and read back in readEntries through new
      // TrashEntry(JsonObject).
      obj.getFileVersions().forEach(item -> array.add(item.toJsonObject()));
      map.put("fileVersions", array);
    }
    if (obj.getId() != null) {
      map.put("id", obj.getId());
    }
    if (obj.getImmutability() != null) {
      map.put("immutability", obj.getImmutability().toJson());
    }
    map.put("isTrashed", obj.getTrashed());
    if (obj.getLastTime() != null) {
      map.put("lastTime", DateTimeFormatter.ISO_INSTANT.format(obj.getLastTime()));
    }
    if (obj.getName() != null) {
      map.put("name", obj.getName());
    }
    if (obj.getRehydrationActionState() != null) {
      map.put("rehydrationActionState", obj.getRehydrationActionState().toJson());
    }
    if (obj.getRehydrationState() != null) {
      map.put("rehydrationState", FeObjectRehydrationState.serialize(obj.getRehydrationState()));
    }
    map.put("size", obj.getSize());
    map.put("supportsRehydration", obj.getSupportsRehydration());
    if (obj.getTransitState() != null) {
      map.put("transitState", FeObjectTransitState.serialize(obj.getTransitState()));
    }
    if (obj.getType() != null) {
      map.put("type", FeObjectType.serialize(obj.getType()));
    }
    if (obj.getVolumeId() != null) {
      map.put("volumeId", obj.getVolumeId());
    }
  }
}
