/*
 * Maps JobDetail to and from JSON. fromEntries walks the entries, sets each recognized field, and
 * builds nested JobRun, FeSourceDetails and ExclusionRule objects from their JSON objects. fillMap
 * writes the fields back under the same keys. Instants travel as ISO-8601 text, and enums go
 * through their serialize and deserialize methods. Booleans use keys with an "is" prefix that the
 * field names lack.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.location.FeSourceDetails;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

public class JobDetailConverter {
  private static final Base64.Decoder BASE64_DECODER = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder BASE64_ENCODER = JsonUtil.BASE64_ENCODER;

  public static void fromEntries(Iterable<Map.Entry<String, Object>> entries, JobDetail obj) {
    // Unknown keys, including "scheduling" and "sourceConfig", fall through the switch untouched.
    // A value of the wrong JSON type is skipped, so the field keeps its prior value, and boolean
    // fields with no key stay false.
    for (java.util.Map.Entry<String, Object> member : entries) {
      switch (member.getKey()) {
        case "activeFirstCopyRanAt":
          if (member.getValue() instanceof String) {
            obj.setActiveFirstCopyRanAt(
                Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String) member.getValue())));
          }
          break;
        case "destination":
          if (member.getValue() instanceof String) {
            obj.setDestination((String) member.getValue());
          }
          break;
        case "id":
          if (member.getValue() instanceof String) {
            obj.setId((String) member.getValue());
          }
          break;
        case "isConcludeOnCloud":
          if (member.getValue() instanceof Boolean) {
            obj.setConcludeOnCloud((Boolean) member.getValue());
          }
          break;
        case "isDeleteOnDestination":
          if (member.getValue() instanceof Boolean) {
            obj.setDeleteOnDestination((Boolean) member.getValue());
          }
          break;
        case "isRunnable":
          if (member.getValue() instanceof Boolean) {
            obj.setRunnable((Boolean) member.getValue());
          }
          break;
        case "isSendEmailOnFinish":
          if (member.getValue() instanceof Boolean) {
            obj.setSendEmailOnFinish((Boolean) member.getValue());
          }
          break;
        case "isSyncSecurityInfo":
          if (member.getValue() instanceof Boolean) {
            obj.setSyncSecurityInfo((Boolean) member.getValue());
          }
          break;
        case "jobReportId":
          if (member.getValue() instanceof String) {
            obj.setJobReportId((String) member.getValue());
          }
          break;
        case "latestRun":
          if (member.getValue() instanceof JsonObject) {
            obj.setLatestRun(new JobRun(((JsonObject) member.getValue())));
          }
          break;
        case "name":
          if (member.getValue() instanceof String) {
            obj.setName((String) member.getValue());
          }
          break;
        case "nextRunAt":
          if (member.getValue() instanceof String) {
            obj.setNextRunAt(
                Instant.from(DateTimeFormatter.ISO_INSTANT.parse((String) member.getValue())));
          }
          break;
        case "rules":
          if (member.getValue() instanceof JsonArray) {
            // A fresh list replaces any existing rules. Array items that are not JSON objects are
            // dropped, so [{...}, "x"] yields one rule. The cast relies on JsonArray being an
            // Iterable of Object.
            java.util.ArrayList<ExclusionRule> list = new java.util.ArrayList<>();
            ((Iterable<Object>) member.getValue())
                .forEach(
                    item -> {
                      if (item instanceof JsonObject)
                        list.add(new ExclusionRule(((JsonObject) item)));
                    });
            obj.setRules(list);
          }
          break;
        case "source":
          if (member.getValue() instanceof JsonObject) {
            // The nested object is handed to the FeSourceDetails constructor as is, the same way
            // latestRun is handed to JobRun.
            obj.setSource(new FeSourceDetails(((JsonObject) member.getValue())));
          }
          break;
        case "state":
          if (member.getValue() instanceof String) {
            obj.setState(FeJobState.deserialize((String) member.getValue()));
          }
          break;
      }
    }
  }

  public static void fillJson(JobDetail obj, JsonObject json) {
    // Writes straight into the JsonObject's backing map, so keys with the same names are
    // overwritten and all other keys are kept.
    fillMap(obj, json.getMap());
  }

  public static void fillMap(JobDetail obj, Map<String, Object> json) {
    // Nullable fields are written only when set, so reading the JSON back leaves them null rather
    // than storing JSON null.
    if (obj.getActiveFirstCopyRanAt() != null) {
      json.put(
          "activeFirstCopyRanAt",
          DateTimeFormatter.ISO_INSTANT.format(obj.getActiveFirstCopyRanAt()));
    }
    if (obj.getDestination() != null) {
      json.put("destination", obj.getDestination());
    }
    if (obj.getId() != null) {
      json.put("id", obj.getId());
    }
    // The five booleans are always written, so false values appear explicitly in the JSON instead
    // of relying on defaults.
    json.put("isConcludeOnCloud", obj.isConcludeOnCloud());
    json.put("isDeleteOnDestination", obj.isDeleteOnDestination());
    json.put("isRunnable", obj.isRunnable());
    json.put("isSendEmailOnFinish", obj.isSendEmailOnFinish());
    json.put("isSyncSecurityInfo", obj.isSyncSecurityInfo());
    if (obj.getJobReportId() != null) {
      json.put("jobReportId", obj.getJobReportId());
    }
    if (obj.getLatestRun() != null) {
      json.put("latestRun", obj.getLatestRun().toJson());
    }
    if (obj.getName() != null) {
      json.put("name", obj.getName());
    }
    if (obj.getNextRunAt() != null) {
      json.put("nextRunAt", DateTimeFormatter.ISO_INSTANT.format(obj.getNextRunAt()));
    }
    // An empty list is written as [] and reads back as an empty list, while a null list is omitted
    // and reads back as null.
    if (obj.getRules() != null) {
      JsonArray array = new JsonArray();
      obj.getRules().forEach(item -> array.add(item.toJson()));
      json.put("rules", array);
    }
    if (obj.getScheduling() != null) {
      // JobDetail(JsonObject) needs a "type" key in this object to rebuild the schedule. Without it,
      // scheduling comes back null.
      json.put("scheduling", obj.getScheduling().toJson());
    }
    if (obj.getSource() != null) {
      json.put("source", obj.getSource().toJson());
    }
    if (obj.getSourceConfig() != null) {
      // Written but never read back by fromEntries, so a JobDetail rebuilt from this JSON has a null
      // sourceConfig.
      json.put("sourceConfig", obj.getSourceConfig().toJson());
    }
    if (obj.getState() != null) {
      // Written as FeJobState.serialize text, which fromEntries turns back with
      // FeJobState.deserialize.
      json.put("state", FeJobState.serialize(obj.getState()));
    }
  }
}
