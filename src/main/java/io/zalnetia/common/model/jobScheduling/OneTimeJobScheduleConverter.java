/*
 * Reads and writes a one-time schedule's JSON, covering the inherited isEnabled and type keys plus
 * runAt as an ISO-8601 UTC instant string.
 */
package io.zalnetia.common.model.jobScheduling;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link OneTimeJobSchedule}.
 *
 * NOTE: This class has been automatically generated from the {@link OneTimeJobSchedule} original class using Vert.x codegen.
 */
public class OneTimeJobScheduleConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Only the three known keys with the expected value types are applied; anything else leaves the
   * field as it was.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> entries, OneTimeJobSchedule obj) {
      for (java.util.Map.Entry<String, Object> entry : entries) {
        switch (entry.getKey()) {
          case "isEnabled":
            if (entry.getValue() instanceof Boolean) {
              obj.setEnabled((Boolean)entry.getValue());
            }
            break;
          case "runAt":
            if (entry.getValue() instanceof String) {
              // Text that ISO_INSTANT cannot parse throws DateTimeParseException, which escapes
              // from the JSON constructor.
              obj.setRunAt(DateTimeFormatter.ISO_INSTANT.parse((String)entry.getValue(), Instant::from));
            }
            break;
          case "type":
            if (entry.getValue() instanceof String) {
              // Without a recognised type string, a JSON-built object keeps a null type, because
              // the JSON constructor never sets ONE_TIME itself.
              obj.setType(FeJobSchedulingType.deserialize((String)entry.getValue()));
            }
            break;
        }
      }
  }

  public static void writeJson(OneTimeJobSchedule obj, JsonObject md) {
    writeMap(obj, md.getMap());
  }

  /**
   * isEnabled is always written; runAt and type only when non-null, with runAt formatted by
   * ISO_INSTANT so readEntries can parse it back.
   */
  public static void writeMap(OneTimeJobSchedule obj, Map<String, Object> md) {
      md.put("isEnabled", obj.isEnabled());
    if (obj.getRunAt() != null) {
      md.put("runAt", DateTimeFormatter.ISO_INSTANT.format(obj.getRunAt()));
    }
    if (obj.getType() != null) {
      md.put("type", FeJobSchedulingType.serialize(obj.getType()));
    }
  }
}
