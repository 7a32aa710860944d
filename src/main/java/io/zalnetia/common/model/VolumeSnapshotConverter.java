/*
 * Converts VolumeSnapshot to and from flat JSON. Both Instant fields, createdAt and rollbackDate,
 * are written with ISO_INSTANT formatting and parsed back the same way, while id and volumeId are
 * copied as strings. toJsonObject routes through toMap onto the JsonObject's backing map.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.VolumeSnapshot}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.VolumeSnapshot} original class using Vert.x codegen.
 */
public class VolumeSnapshotConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Handles keys in whatever order they arrive; unknown keys and non-string values are skipped,
   * leaving the field as it was.
   */
  public static void fromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, VolumeSnapshot obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "createdAt":
          if (entry.getValue() instanceof String) {
              // Parsing goes through ISO_INSTANT and Instant.from. Text it cannot read throws
              // DateTimeParseException and ends the loop, so keys that come later are not applied.
              obj.setCreatedAt(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String) entry.getValue())));
          }
          break;
        case "id":
          if (entry.getValue() instanceof String) {
            obj.setId((String)entry.getValue());
          }
          break;
        case "rollbackDate":
          if (entry.getValue() instanceof String) {
              obj.setRollbackDate(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String) entry.getValue())));
          }
          break;
        case "volumeId":
          if (entry.getValue() instanceof String) {
            obj.setVolumeId((String)entry.getValue());
          }
          break;
      }
    }
  }

  public static void toJsonObject(VolumeSnapshot obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  /**
   * Writes only non-null fields, so a snapshot without a rollback date has no rollbackDate key,
   * and reading it back leaves that field null.
   */
  public static void toMap(VolumeSnapshot obj, java.util.Map<String, Object> map) {
    if (obj.getCreatedAt() != null) {
      map.put("createdAt", DateTimeFormatter.ISO_INSTANT.format(obj.getCreatedAt()));
    }
    if (obj.getId() != null) {
      map.put("id", obj.getId());
    }
    if (obj.getRollbackDate() != null) {
      map.put("rollbackDate", DateTimeFormatter.ISO_INSTANT.format(obj.getRollbackDate()));
    }
    if (obj.getVolumeId() != null) {
      map.put("volumeId", obj.getVolumeId());
    }
  }
}
