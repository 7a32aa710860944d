package io.zalnetia.common.model.object;

import io.zalnetia.common.model.immutability.FeImmutability;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Converter and Codegen for {@link ObjectPermissionEntry}
 * <p>
 * NOTE: This class has been automatically generated from the {@link ObjectPermissionEntry} original class using Vert.x codegen.
 * </p>
 */
public class ObjectPermissionEntryConverter {


  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Convert from JSON
   *
   * @param json the JSON
   * @param obj  the instance
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> json, ObjectPermissionEntry obj) {
    // "isRecursive" fills the recursive property, and every other key matches its property name.
    // Values of the wrong type are skipped without error.
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "expirationDate":
          if (member.getValue() instanceof String) {
            // ISO_INSTANT expects UTC text ending in Z. Malformed text throws
            // DateTimeParseException instead of being skipped, which aborts the read.
            obj.setExpirationDate(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "filePermissions":
          if (member.getValue() instanceof JsonObject) {
            obj.setFilePermissions(new FeImmutability((JsonObject)member.getValue()));
          }
          break;
        case "folderPermissions":
          if (member.getValue() instanceof JsonObject) {
            obj.setFolderPermissions(new FeImmutability((JsonObject)member.getValue()));
          }
          break;
        case "isRecursive":
          if (member.getValue() instanceof Boolean) {
            obj.setRecursive((Boolean)member.getValue());
          }
          break;
        case "objectId":
          if (member.getValue() instanceof String) {
            // The instanceof check excludes JSON null, so setObjectId never sees null from here.
            obj.setObjectId((String)member.getValue());
          }
          break;
        case "useDefaultPermissions":
          if (member.getValue() instanceof Boolean) {
            obj.setUseDefaultPermissions((Boolean)member.getValue());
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
  public static void writeToJson(ObjectPermissionEntry obj, JsonObject jsonObject) {
    writeToMap(obj, jsonObject.getMap());
  }

  /**
   * Convert to JSON object
   *
   * @param obj  the instance
   * @param map joMap
   */
  public static void writeToMap(ObjectPermissionEntry obj, Map<String, Object> map) {
    if (obj.getExpirationDate() != null) {
      // Written in the same ISO_INSTANT form the reader parses, so the value round-trips.
      map.put("expirationDate", DateTimeFormatter.ISO_INSTANT.format(obj.getExpirationDate()));
    }
    if (obj.getFilePermissions() != null) {
      map.put("filePermissions", obj.getFilePermissions().toJson());
    }
    if (obj.getFolderPermissions() != null) {
      map.put("folderPermissions", obj.getFolderPermissions().toJson());
    }
    // Primitives are always written, so output always has isRecursive and useDefaultPermissions.
    map.put("isRecursive", obj.getRecursive());
    // Only an instance built from JSON without "objectId" can reach this with null.
    if (obj.getObjectId() != null) {
      map.put("objectId", obj.getObjectId());
    }
    map.put("useDefaultPermissions", obj.getUseDefaultPermissions());
  }
}
