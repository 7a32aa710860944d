/*
 * Maps a DownloadObjectProgress to and from JSON under key names that differ from some property
 * names: doneBytes and doneFiles feed bytesDone and filesDone, errorReportFile feeds target, and
 * isFolder feeds showFileProgress. readEntries handles each entry on its own, so key order doesn't
 * matter and a later entry with the same key overwrites an earlier one. writeMap, reached through
 * writeJson, writes the four counters and the folder flag on every call, and the object-valued
 * fields only when they are non-null.
 */
package io.zalnetia.common.model.userActions.progress;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Converter and mapper for {@link io.zalnetia.common.model.userActions.progress.DownloadObjectProgress}.
 * NOTE: This class has been automatically generated from the {@link io.zalnetia.common.model.userActions.progress.DownloadObjectProgress} original class using Vert.x codegen.
 */
public class ProgressInfoConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * Entries with unknown keys, or with values that are not of the expected JSON type, are skipped
   * and leave the field as it was.
   */
  public static void readEntries(Iterable<Map.Entry<String, Object>> json, DownloadObjectProgress obj) {
    for (java.util.Map.Entry<String, Object> member : json) {
      switch (member.getKey()) {
        case "doneBytes":
          if (member.getValue() instanceof Number) {
            obj.setBytesDone(((Number)member.getValue()).longValue());
          }
          break;
        case "doneFiles":
          if (member.getValue() instanceof Number) {
            obj.setFilesDone(((Number)member.getValue()).longValue());
          }
          break;
        case "error":
          if (member.getValue() instanceof String) {
            obj.setError((String)member.getValue());
          }
          break;
        case "errorReportFile":
          if (member.getValue() instanceof String) {
            obj.setTarget((String)member.getValue());
          }
          break;
        // Timestamps must be in ISO_INSTANT form, a UTC instant ending in Z; a malformed string
        // makes parse throw a DateTimeParseException, which stops the loop and leaves the fields
        // read so far set.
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
        case "isFolder":
          if (member.getValue() instanceof Boolean) {
            obj.setShowFileProgress((Boolean)member.getValue());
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
        // Any JSON number is accepted and truncated by longValue, so 1024.7 becomes 1024.
        case "totalBytes":
          if (member.getValue() instanceof Number) {
            obj.setTotalBytes(((Number)member.getValue()).longValue());
          }
          break;
        case "totalFiles":
          if (member.getValue() instanceof Number) {
            obj.setTotalFiles(((Number)member.getValue()).longValue());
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

  public static void writeJson(DownloadObjectProgress obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  public static void writeMap(DownloadObjectProgress obj, Map<String, Object> json) {
    // These two keys, like totalBytes, totalFiles and isFolder below, are written with no null
    // check, so readers always find them.
    json.put("doneBytes", obj.getBytesDone());
    json.put("doneFiles", obj.getFilesDone());
    if (obj.getError() != null) {
      json.put("error", obj.getError());
    }
    if (obj.getTarget() != null) {
      json.put("errorReportFile", obj.getTarget());
    }
    if (obj.getFinishTime() != null) {
      // Formats with ISO_INSTANT so that readEntries can parse the value back into the same
      // Instant.
      json.put("finishTime", DateTimeFormatter.ISO_INSTANT.format(obj.getFinishTime()));
    }
    if (obj.getId() != null) {
      json.put("id", obj.getId());
    }
    // isFolder carries the showFileProgress flag, the same pairing that readEntries uses.
    json.put("isFolder", obj.isShowFileProgress());
    if (obj.getProgressId() != null) {
      json.put("progressId", obj.getProgressId());
    }
    if (obj.getStartTime() != null) {
      json.put("startTime", DateTimeFormatter.ISO_INSTANT.format(obj.getStartTime()));
    }
    json.put("totalBytes", obj.getTotalBytes());
    json.put("totalFiles", obj.getTotalFiles());
    if (obj.getType() != null) {
      json.put("type", FeUserActionProgressType.serialize(obj.getType()));
    }
  }
}
