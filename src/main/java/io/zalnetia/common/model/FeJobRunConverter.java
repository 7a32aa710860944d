/*
 * Maps a JobRun to and from JSON, using wire keys that differ from the field names: stats under
 * details, end and start under endAt and startAt, readPerformance under performance and
 * writePerformance under performanceSummary. Nested objects go through their own JsonObject
 * constructors and toJson, enum-like values through the static serialize and deserialize methods
 * of their types, and instants through ISO_INSTANT text. readEntries and writeMap use the same
 * keys, so a written JobRun reads back into the same fields.
 */
package io.zalnetia.common.model;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

/**
 * Converter for {@link io.zalnetia.common.model.JobRun}.
 */
public class FeJobRunConverter {

  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  /**
   * The JobRun is filled in place, not replaced; a field whose key is absent, unknown or holds a
   * value of the wrong type is left as it was.
   */
  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> jsonEntries, JobRun obj) {
    for (java.util.Map.Entry<String, Object> member : jsonEntries) {
      switch (member.getKey()) {
        case "details":
          if (member.getValue() instanceof JsonObject) {
            obj.setStats(new io.zalnetia.common.model.FeJobRunDetails((JsonObject)member.getValue()));
          }
          break;
        case "endAt":
          // ISO_INSTANT expects UTC instant text ending in Z; malformed text makes parse throw
          // DateTimeParseException, which ends the loop, so entries iterated after it are not
          // applied.
          if (member.getValue() instanceof String) {
            obj.setEnd(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "feedback":
          if (member.getValue() instanceof String) {
            obj.setFeedback(io.zalnetia.common.model.FeJobRunFeedback.deserialize((String)member.getValue()));
          }
          break;
        case "performance":
          if (member.getValue() instanceof JsonObject) {
            obj.setReadPerformance(new io.zalnetia.common.model.TransferPerformance((JsonObject)member.getValue()));
          }
          break;
        case "performanceSummary":
          if (member.getValue() instanceof JsonObject) {
            obj.setWritePerformance(new io.zalnetia.common.model.TransferPerformance((JsonObject)member.getValue()));
          }
          break;
        case "progress":
          // Any Number is accepted and widened, so an integer 1 reads back as progress 1.0.
          if (member.getValue() instanceof Number) {
            obj.setProgress(((Number)member.getValue()).doubleValue());
          }
          break;
        case "runType":
          if (member.getValue() instanceof String) {
            obj.setRunType(io.zalnetia.common.model.FeJobRunType.deserialize((String)member.getValue()));
          }
          break;
        case "startAt":
          if (member.getValue() instanceof String) {
            obj.setStart(Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String)member.getValue())));
          }
          break;
        case "startReason":
          if (member.getValue() instanceof String) {
            obj.setStartReason(io.zalnetia.common.model.FeJobStartReason.deserialize((String)member.getValue()));
          }
          break;
        case "state":
          if (member.getValue() instanceof String) {
            obj.setState(io.zalnetia.common.model.FeJobRunState.deserialize((String)member.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(JobRun obj, JsonObject json) {
    writeMap(obj, json.getMap());
  }

  /**
   * Each field is written only when non-null; progress is also compared to null, so it is held as
   * a boxed value, and an unset progress produces no key.
   */
  public static void writeMap(JobRun obj, Map<String, Object> map) {
    if (obj.getStats() != null) {
      map.put("details", obj.getStats().toJson());
    }
    if (obj.getEnd() != null) {
      // ISO_INSTANT always formats in UTC with a trailing Z, which the endAt and startAt branches
      // of readEntries parse back.
      map.put("endAt", DateTimeFormatter.ISO_INSTANT.format(obj.getEnd()));
    }
    if (obj.getFeedback() != null) {
      map.put("feedback", FeJobRunFeedback.serialize(obj.getFeedback()));
    }
    if (obj.getReadPerformance() != null) {
      map.put("performance", obj.getReadPerformance().toJson());
    }
    if (obj.getWritePerformance() != null) {
      map.put("performanceSummary", obj.getWritePerformance().toJson());
    }
    if (obj.getProgress() != null) {
      map.put("progress", obj.getProgress());
    }
    if (obj.getRunType() != null) {
      map.put("runType", FeJobRunType.serialize(obj.getRunType()));
    }
    if (obj.getStart() != null) {
      map.put("startAt", DateTimeFormatter.ISO_INSTANT.format(obj.getStart()));
    }
    if (obj.getStartReason() != null) {
      map.put("startReason", FeJobStartReason.serialize(obj.getStartReason()));
    }
    if (obj.getState() != null) {
      map.put("state", FeJobRunState.serialize(obj.getState()));
    }
  }
}
