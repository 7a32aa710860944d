/*
 * Maps VolumeRollback to JSON and back. The Instant is turned into an ISO_INSTANT string on write
 * and parsed back on read, and volumeId passes through unchanged.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.VolumeRollback}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.VolumeRollback} original class using Vert.x codegen.
 */
public class VolumeRollbackConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Ignores unknown keys and non-string values, leaving the field untouched.
   */
  public static void fromEntries(Iterable<java.util.Map.Entry<String, Object>> entries, VolumeRollback obj) {
    for (java.util.Map.Entry<String, Object> entry : entries) {
      switch (entry.getKey()) {
        case "rollbackDate":
          if (entry.getValue() instanceof String) {
              // Text that ISO_INSTANT cannot parse throws DateTimeParseException, which propagates
              // out of the JSON constructor.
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

  public static void toJsonObject(VolumeRollback obj, JsonObject json) {
    toMap(obj, json.getMap());
  }

  public static void toMap(VolumeRollback obj, java.util.Map<String, Object> map) {
    if (obj.getRollbackDate() != null) {
      // Formats in UTC with a trailing Z; null fields are omitted rather than written as null.
      map.put("rollbackDate", DateTimeFormatter.ISO_INSTANT.format(obj.getRollbackDate()));
    }
    if (obj.getVolumeId() != null) {
      map.put("volumeId", obj.getVolumeId());
    }
  }
}
