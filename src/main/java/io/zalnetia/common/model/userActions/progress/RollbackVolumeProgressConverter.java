/*
 * Maps a RollbackVolumeProgress to and from JSON, covering both the keys shared with
 * UserActionProgress and the rollback-specific ones. readEntries walks the entries once,
 * dispatching on the key and calling the matching setter only when the value has the expected JSON
 * type, so unknown keys and mistyped values leave fields unchanged. writeMap, reached through
 * writeJson, writes the four counters on every call and each object-valued field only when it is
 * non-null. Instants are written and read as ISO_INSTANT strings, so written timestamps parse back
 * to the same Instant.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.userActions.progress.RollbackVolumeProgress}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.userActions.progress.RollbackVolumeProgress} original class using Vert.x codegen.
 */
public class RollbackVolumeProgressConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<Map.Entry<String, Object>> json, RollbackVolumeProgress obj) {
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "email":
          if (member.getValue() instanceof String) {
            obj.setEmail((String)member.getValue());
          }
          break;
        case "error":
          if (member.getValue() instanceof String) {
            obj.setError((String)member.getValue());
          }
          break;
        // Numbers of any JSON kind are accepted and truncated by longValue, so 12.9 becomes 12; a
        // count given as a string is ignored and keeps its previous value.
        case "filesFromTrash":
          if (member.getValue() instanceof Number) {
            obj.setFilesFromTrash(((Number)member.getValue()).longValue());
          }
          break;
        case "filesMoved":
          if (member.getValue() instanceof Number) {
            obj.setFilesMoved(((Number)member.getValue()).longValue());
          }
          break;
        case "filesToTrash":
          if (member.getValue() instanceof Number) {
            obj.setFilesToTrash(((Number)member.getValue()).longValue());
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
        case "restoredVersions":
          if (member.getValue() instanceof Number) {
            obj.setRestoredVersions(((Number)member.getValue()).longValue());
          }
          break;
        // rollbackDate, like the other timestamps, must be an ISO_INSTANT string; a malformed one
        // makes parse throw and stops the loop with the earlier fields already set.
        case "rollbackDate":
          if (member.getValue() instanceof String) {
            obj.setRollbackDate(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "startTime":
          if (member.getValue() instanceof String) {
            obj.setStartTime(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        // The type comes from the JSON here, so this path can set any type the input names instead
        // of the ROLLBACK_VOLUME of the direct constructor.
        case "type":
          if (member.getValue() instanceof String) {
            obj.setType(FeUserActionProgressType.deserialize((String)member.getValue()));
          }
          break;
        case "volumeName":
          if (member.getValue() instanceof String) {
            obj.setVolumeName((String)member.getValue());
          }
          break;
      }
    }
  }

  public static void writeJson(RollbackVolumeProgress obj, JsonObject json) {
    // Delegates to writeMap on the JsonObject's own backing map, so the given object receives the
    // entries.
    writeMap(obj, json.getMap());
  }

  public static void writeMap(RollbackVolumeProgress obj, Map<String, Object> json) {
    if (obj.getEmail() != null) {
      json.put("email", obj.getEmail());
    }
    if (obj.getError() != null) {
      json.put("error", obj.getError());
    }
    // The counters are written with no condition, so a zero count still appears as 0 in the
    // output.
    json.put("filesFromTrash", obj.getFilesFromTrash());
    json.put("filesMoved", obj.getFilesMoved());
    json.put("filesToTrash", obj.getFilesToTrash());
    if (obj.getFinishTime() != null) {
      json.put("finishTime", DateTimeFormatter.ISO_INSTANT.format(obj.getFinishTime()));
    }
    if (obj.getId() != null) {
      json.put("id", obj.getId());
    }
    if (obj.getProgressId() != null) {
      json.put("progressId", obj.getProgressId());
    }
    json.put("restoredVersions", obj.getRestoredVersions());
    if (obj.getRollbackDate() != null) {
      json.put("rollbackDate", DateTimeFormatter.ISO_INSTANT.format(obj.getRollbackDate()));
    }
    if (obj.getStartTime() != null) {
      json.put("startTime", DateTimeFormatter.ISO_INSTANT.format(obj.getStartTime()));
    }
    // A null email, error, id, type or other object field is left out entirely rather than written
    // as JSON null.
    if (obj.getType() != null) {
      json.put("type", FeUserActionProgressType.serialize(obj.getType()));
    }
    if (obj.getVolumeName() != null) {
      json.put("volumeName", obj.getVolumeName());
    }
  }
}
