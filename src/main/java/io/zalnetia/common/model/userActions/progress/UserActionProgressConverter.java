/*
 * Maps the fields shared by all UserActionProgress subclasses to and from JSON. readEntries, used
 * by the base JSON constructor, sets each field whose key is known and whose value has the
 * expected type. writeMap, reached through writeJson, puts each non-null field into the map. The
 * error field goes through the abstract getError and setError, so the subclass decides where it is
 * stored.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.userActions.progress.UserActionProgress}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.userActions.progress.UserActionProgress} original class using Vert.x codegen.
 */
public class UserActionProgressConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  // Called via deserialization
  public static void readEntries(Iterable<Map.Entry<String, Object>> json, UserActionProgress obj) {
    // A JSON error value of another type, such as a number, is skipped, and a later entry with the
    // same key overwrites an earlier one.
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "error":
          if (member.getValue() instanceof String) {
            obj.setError((String)member.getValue());
          }
          break;
        // Timestamps must be ISO_INSTANT strings; a malformed one throws out of the loop, and so
        // out of the constructor that called it.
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
        case "type":
          if (member.getValue() instanceof String) {
            obj.setType(FeUserActionProgressType.deserialize((String)member.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(UserActionProgress obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  public static void writeMap(UserActionProgress obj, Map<String, Object> json) {
    // Every field here may be null, so each is guarded and an object with nothing set yields an
    // empty JSON object.
    if (obj.getError() != null) {
      json.put("error", obj.getError());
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
