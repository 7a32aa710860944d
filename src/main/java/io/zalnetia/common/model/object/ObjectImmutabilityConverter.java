package io.zalnetia.common.model.object;

import io.zalnetia.common.model.immutability.FeImmutability;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Converter and Codegen for {@link io.zalnetia.common.model.object.FeObjectImmutability}
 * <p>
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.object.FeObjectImmutability} original class using Vert.x codegen.
 * </p>
 */
public class ObjectImmutabilityConverter {


  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Convert from JSON
   *
   * @param json the JSON
   * @param obj  the instance
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> json, io.zalnetia.common.model.object.FeObjectImmutability obj) {
    // JSON names differ from property names: byActionProperties to recursion, expirationDate to
    // until, permissions to settings, startDate to becomesImmutableAt. Renaming a key breaks
    // reading JSON written earlier.
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "byActionProperties":
          if (member.getValue() instanceof JsonObject) {
            // The nested object is parsed by RecursionSettings' JSON constructor, which can leave
            // its recursionState null.
            obj.setRecursion(new RecursionSettings((JsonObject)member.getValue()));
          }
          break;
        case "expirationDate":
          if (member.getValue() instanceof String) {
            // Malformed text throws DateTimeParseException. Fields set from entries iterated
            // earlier stay applied on obj.
            obj.setUntil(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "permissions":
          if (member.getValue() instanceof JsonObject) {
            obj.setSettings(new FeImmutability((JsonObject)member.getValue()));
          }
          break;
        case "startDate":
          if (member.getValue() instanceof String) {
            obj.setBecomesImmutableAt(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "state":
          if (member.getValue() instanceof String) {
            // Any problem with an unrecognised state string is left to
            // FeObjectImmutabilityState.deserialize.
            obj.setState(FeObjectImmutabilityState.deserialize((String) member.getValue()));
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
  public static void writeToJson(io.zalnetia.common.model.object.FeObjectImmutability obj, JsonObject jsonObject) {
    writeToMap(obj, jsonObject.getMap());
  }

  /**
   * Convert to JSON object
   *
   * @param obj  the instance
   * @param map joMap
   */
  public static void writeToMap(io.zalnetia.common.model.object.FeObjectImmutability obj, Map<String, Object> map) {
    // Every field is a reference and null ones are skipped, so an instance with nothing set writes
    // an empty object.
    if (obj.getRecursion() != null) {
      map.put("byActionProperties", obj.getRecursion().toJson());
    }
    if (obj.getUntil() != null) {
      map.put("expirationDate", DateTimeFormatter.ISO_INSTANT.format(obj.getUntil()));
    }
    if (obj.getSettings() != null) {
      map.put("permissions", obj.getSettings().toJson());
    }
    if (obj.getBecomesImmutableAt() != null) {
      map.put("startDate", DateTimeFormatter.ISO_INSTANT.format(obj.getBecomesImmutableAt()));
    }
    if (obj.getState() != null) {
      map.put("state", FeObjectImmutabilityState.serialize(obj.getState()));
    }
  }
}
