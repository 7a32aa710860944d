/*
 * Translates a VolumeUsage to and from JSON, using keys identical to its field names. Reading
 * accepts any JSON number for the ten counters, converts it to long, and rebuilds the
 * GhostSpaceEntry list from a JSON array. Writing emits every counter and turns each list entry
 * back into JSON through its own toJson.
 */
package io.zalnetia.common.model.volume;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link VolumeUsage}.
 *
 *  NOTE: This class has been automatically generated from the {@link VolumeUsage} original class using Vert.x codegen.
 */
public class VolumeUsageConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Works one entry at a time, so the order of keys in the input does not matter. Unknown keys are
   * ignored, and a value of the wrong type leaves the field unchanged instead of raising an error.
   */
  public static void fromEntries(Iterable<Map.Entry<String, Object>> json, VolumeUsage obj) {
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "dataSpace":
          if (member.getValue() instanceof Number) {
            // longValue drops any fraction, so 1536.7 is stored as 1536.
            obj.setDataSpace(((Number)member.getValue()).longValue());
          }
          break;
        case "downloads":
          if (member.getValue() instanceof Number) {
            obj.setDownloads(((Number)member.getValue()).longValue());
          }
          break;
        case "downloadsUsed":
          if (member.getValue() instanceof Number) {
            obj.setDownloadsUsed(((Number)member.getValue()).longValue());
          }
          break;
        case "extraDownloads":
          if (member.getValue() instanceof Number) {
            obj.setExtraDownloads(((Number)member.getValue()).longValue());
          }
          break;
        case "extraDownloadsUsed":
          if (member.getValue() instanceof Number) {
            obj.setExtraDownloadsUsed(((Number)member.getValue()).longValue());
          }
          break;
        case "ghostSpace":
          if (member.getValue() instanceof Number) {
            obj.setGhostSpace(((Number)member.getValue()).longValue());
          }
          break;
        case "ghostSpaceReleaseInfo":
          if (member.getValue() instanceof JsonArray) {
            // A fresh list is built on each read and replaces any list the object already held.
            java.util.ArrayList<io.zalnetia.common.model.GhostSpaceEntry> list =  new java.util.ArrayList<>();
            ((Iterable<Object>)member.getValue()).forEach( item -> {
              // Elements that are not JSON objects, such as nulls or numbers, are dropped without
              // error. An array of three items with one null yields a list of two entries.
              if (item instanceof JsonObject)
                list.add(new io.zalnetia.common.model.GhostSpaceEntry((JsonObject)item));
            });
            // An empty array still sets an empty list, not null.
            obj.setGhostSpaceReleaseInfo(list);
          }
          break;
        case "storage":
          if (member.getValue() instanceof Number) {
            obj.setStorage(((Number)member.getValue()).longValue());
          }
          break;
        case "totalStorageUsed":
          if (member.getValue() instanceof Number) {
            obj.setTotalStorageUsed(((Number)member.getValue()).longValue());
          }
          break;
        case "trashSpace":
          if (member.getValue() instanceof Number) {
            obj.setTrashSpace(((Number)member.getValue()).longValue());
          }
          break;
        case "versioningSpace":
          if (member.getValue() instanceof Number) {
            obj.setVersioningSpace(((Number)member.getValue()).longValue());
          }
          break;
      }
    }
  }

  /**
   * Writes into the JsonObject's backing map, so the values land directly in the caller's json.
   */
  public static void toJson(VolumeUsage obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  public static void toMap(VolumeUsage obj, java.util.Map<String, Object> map) {
    map.put("dataSpace", obj.getDataSpace());
    map.put("downloads", obj.getDownloads());
    map.put("downloadsUsed", obj.getDownloadsUsed());
    map.put("extraDownloads", obj.getExtraDownloads());
    map.put("extraDownloadsUsed", obj.getExtraDownloadsUsed());
    map.put("ghostSpace", obj.getGhostSpace());
    // A null list leaves the key out entirely, and reading that JSON back keeps the field null. An
    // empty list round-trips as an empty array.
    if (obj.getGhostSpaceReleaseInfo() != null) {
      JsonArray array = new JsonArray();
      // Each item's toJson is called in list order, and a null element in the list throws a
      // NullPointerException at this point.
      obj.getGhostSpaceReleaseInfo().forEach(item -> array.add(item.toJson()));
      map.put("ghostSpaceReleaseInfo", array);
    }
    map.put("storage", obj.getStorage());
    map.put("totalStorageUsed", obj.getTotalStorageUsed());
    map.put("trashSpace", obj.getTrashSpace());
    map.put("versioningSpace", obj.getVersioningSpace());
  }
}
