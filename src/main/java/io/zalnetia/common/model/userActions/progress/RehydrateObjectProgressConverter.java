/*
 * Maps a RehydrateObjectProgress to and from JSON, covering the keys shared with
 * UserActionProgress as well as error and expectedDate. readEntries dispatches on each key and
 * calls the setter only when the value has the expected JSON type. writeMap, reached through
 * writeJson, puts a key only when its field is non-null, so an object with nothing set becomes an
 * empty JSON object. Instants travel as ISO_INSTANT strings in both directions.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.userActions.progress.RehydrateObjectProgress}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.userActions.progress.RehydrateObjectProgress} original class using Vert.x codegen.
 */
public class RehydrateObjectProgressConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Entries are handled one at a time, so key order is irrelevant and a key with no case, such as
   * filesMoved, is skipped.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> json, RehydrateObjectProgress obj) {
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "error":
          if (member.getValue() instanceof String) {
            obj.setError((String)member.getValue());
          }
          break;
        // A malformed date string makes ISO_INSTANT.parse throw, which ends the loop with the
        // earlier entries already applied.
        case "expectedDate":
          if (member.getValue() instanceof String) {
            obj.setExpectedDate(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "finishTime":
          if (member.getValue() instanceof String) {
            obj.setFinishTime(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "id":
          if (member.getValue() instanceof String) {
            obj.setId((String)member.getValue());
          }
          break;
        case "progressId":
          if (member.getValue() instanceof String) {
            obj.setProgressId((String)member.getValue());
          }
          break;
        case "startTime":
          if (member.getValue() instanceof String) {
            obj.setStartTime(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        // The type is taken from the JSON rather than fixed, so on this path it may differ from
        // REHYDRATE_OBJECT if the input names another type.
        case "type":
          if (member.getValue() instanceof String) {
            obj.setType(FeUserActionProgressType.deserialize((String)member.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(RehydrateObjectProgress obj, JsonObject json) {
    // Fills the JsonObject's backing map, so the entries appear in the caller's object.
    writeMap(obj, json.getMap());
  }

  public static void writeMap(RehydrateObjectProgress obj, Map<String, Object> json) {
    if (obj.getError() != null) {
      json.put("error", obj.getError());
    }
    // A missing expectedDate is left out, so reading the JSON back leaves it null and describe
    // then answers In progress.
    if (obj.getExpectedDate() != null) {
      json.put("expectedDate", DateTimeFormatter.ISO_INSTANT.format(obj.getExpectedDate()));
    }
    if (obj.getFinishTime() != null) {
      json.put("finishTime", DateTimeFormatter.ISO_INSTANT.format(obj.getFinishTime()));
    }
    if (obj.getId() != null) {
      json.put("id", obj.getId());
    }
    if (obj.getProgressId() != null) {
      json.put("progressId", obj.getProgressId());
    }
    if (obj.getStartTime() != null) {
      json.put("startTime", DateTimeFormatter.ISO_INSTANT.format(obj.getStartTime()));
    }
    if (obj.getType() != null) {
      json.put("type", FeUserActionProgressType.serialize(obj.getType()));
    }
  }
}
