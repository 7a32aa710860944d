/*
 * Maps a SyncJob to a flat JSON object and back. readEntries handles destination, name, source,
 * rules and the four switches. writeMap writes those and also scheduling and sourceConfig, each
 * through its own toJson. The output therefore carries two keys that readEntries ignores, and
 * SyncJob's constructor reads scheduling separately.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.location.FeSourceDetails;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.impl.JsonUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

public class SyncJobConverter {

  private static final Base64.Decoder decoder = JsonUtil.BASE64_DECODER;
  private static final Base64.Encoder encoder = JsonUtil.BASE64_ENCODER;

  public static void readEntries(Iterable<java.util.Map.Entry<String, Object>> in, SyncJob job) {
    // Iterates the JSON entries once. Keys are matched exactly and case-sensitively, so
    // "IsConcludeOnCloud" is ignored. Values of the wrong type are skipped and leave the field as
    // it was.
    for (java.util.Map.Entry<String, Object> entry: in) {
      switch (entry.getKey()) {
        case "destination":
          if (entry.getValue() instanceof String) {
            job.setDestination((String)entry.getValue());
          }
          break;
        case "isConcludeOnCloud":
          // Only a real Boolean counts: the string "false" or the number 0 is ignored. The same
          // holds for the other three switches.
          if (entry.getValue() instanceof Boolean) {
            job.setConcludeOnCloud((Boolean)entry.getValue());
          }
          break;
        case "isDeleteOnDestination":
          if (entry.getValue() instanceof Boolean) {
            job.setDeleteOnDestination((Boolean)entry.getValue());
          }
          break;
        case "isSendEmailOnFinish":
          if (entry.getValue() instanceof Boolean) {
            job.setSendEmailOnFinish((Boolean)entry.getValue());
          }
          break;
        case "isSyncSecurityInfo":
          if (entry.getValue() instanceof Boolean) {
            job.setSyncSecurityInfo((Boolean)entry.getValue());
          }
          break;
        case "name":
          if (entry.getValue() instanceof String) {
            job.setName((String)entry.getValue());
          }
          break;
        case "rules":
          // A new list replaces any existing rules. An empty array gives an empty list.
          if (entry.getValue() instanceof JsonArray) {
            final ArrayList<ExclusionRule> list = new ArrayList<>();
            ((Iterable<Object>)entry.getValue()).forEach(item -> {
              // Non-object items are dropped, so [{...}, null, "x"] gives one rule.
              if (item instanceof JsonObject) 
                list.add(new ExclusionRule((JsonObject)item));
            });
            job.setRules(list);
          }
          break;
        case "source":
          // The nested object is passed whole to the JSON constructor of FeSourceDetails.
          if (entry.getValue() instanceof JsonObject) {
            job.setSource(new FeSourceDetails((JsonObject)entry.getValue()));
          }
          break;
      }
    }
  }

  public static void writeJson(SyncJob job, JsonObject out) {
    writeMap(job, out.getMap());
  }

  /**
   * Each field is written only when it is non-null, so an unset Boolean switch produces no key
   * rather than false.
   */
  public static void writeMap(SyncJob job, Map<String, Object> map) {
    if (job.getDestination() != null) {
      map.put("destination", job.getDestination());
    }
    if (job.getConcludeOnCloud() != null) {
      map.put("isConcludeOnCloud", job.getConcludeOnCloud());
    }
    if (job.getDeleteOnDestination() != null) {
      map.put("isDeleteOnDestination", job.getDeleteOnDestination());
    }
    if (job.getSendEmailOnFinish() != null) {
      map.put("isSendEmailOnFinish", job.getSendEmailOnFinish());
    }
    if (job.getSyncSecurityInfo() != null) {
      map.put("isSyncSecurityInfo", job.getSyncSecurityInfo());
    }
    if (job.getName() != null) {
      map.put("name", job.getName());
    }
    if (job.getRules() != null) {
      final JsonArray array = new JsonArray();
      job.getRules().forEach(item -> array.add(item.toJson()));
      map.put("rules", array);
    }
    if (job.getScheduling() != null) {
      // scheduling is written through the concrete subclass's toJson. Reading it back depends on
      // that object carrying the "type" key that the SyncJob constructor switches on.
      map.put("scheduling", job.getScheduling().toJson());
    }
    if (job.getSource() != null) {
      map.put("source", job.getSource().toJson());
    }
    if (job.getSourceConfig() != null) {
      map.put("sourceConfig", job.getSourceConfig().toJson());
    }
  }
}
