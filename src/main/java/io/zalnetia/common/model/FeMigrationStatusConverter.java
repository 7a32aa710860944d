/*
 * Maps FeMigrationStatus to JSON, with message as a plain string and state as the string from
 * FeMigrationState.serialize, read back through FeMigrationState.deserialize.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link io.zalnetia.common.model.FeMigrationStatus}.
 *
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.FeMigrationStatus} original class using Vert.x codegen.
 */
public class FeMigrationStatusConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Unknown keys and non-string values are skipped; a string under state is passed to deserialize,
   * and whatever that returns becomes the state.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, FeMigrationStatus obj) {
    for (java.util.Map.Entry<String, Object> member : jsonEntries) {
      switch (member.getKey()) {
        case "message":
          if (member.getValue() instanceof String) {
            obj.setMessage((String)member.getValue());
          }
          break;
        case "state":
          if (member.getValue() instanceof String) {
            obj.setState(io.zalnetia.common.model.FeMigrationState.deserialize((String)member.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(FeMigrationStatus obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  /**
   * Null fields produce no key, so a status with a null state reads back with a null state, and
   * its toString then throws.
   */
  public static void writeMap(FeMigrationStatus obj, Map<String, Object> map) {
    if (obj.getMessage() != null) {
      map.put("message", obj.getMessage());
    }
    if (obj.getState() != null) {
      map.put("state", FeMigrationState.serialize(obj.getState()));
    }
  }
}
